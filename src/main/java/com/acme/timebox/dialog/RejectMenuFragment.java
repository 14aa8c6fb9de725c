/*
 * Shows a dialog with no system title and a single reject-plan action, and reports a tap to a
 * listener that gets no argument naming the dialog. The title must be set before onCreateView
 * runs, since it is copied into the view only there.
 */
package com.acme.timebox.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.R;

public class RejectMenuFragment extends DialogFragment implements
        View.OnClickListener {

    /**
     * This class never clears the listener on detach, so it keeps whatever setListener gave it
     * until replaced.
     */
    private OnRejectMenuFragmentListener mListener;
    private String mTitle;

    public void setListener(OnRejectMenuFragmentListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SureDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reject_menu, container,
                false);
        view.findViewById(R.id.action_reject_plan).setOnClickListener(this);
        TextView tv = (TextView) view.findViewById(R.id.dialog_title);
        tv.setText(mTitle);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_reject_plan:
            if (mListener != null)
                mListener.onRejectPlan();
            break;
        default:
            break;
        }
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public interface OnRejectMenuFragmentListener {

        public void onRejectPlan();

    }
}
