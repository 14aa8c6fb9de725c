/*
 * Shows a dialog with no system title, a caller-supplied heading and two actions, cancel plan and
 * delete plan, and passes each tap to a listener along with the dialog itself. Set the title and
 * listener before the view is built, because onCreateView copies mTitle into the view only once.
 * The listener is dropped on detach, so taps after that do nothing.
 */
package com.acme.timebox.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.R;

public class PopMenuFragment extends DialogFragment implements
        View.OnClickListener {

    private OnPopMenuFragmentListener mListener;

    private String mTitle;

    public void setListener(OnPopMenuFragmentListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared SureDialog theme has the system title bar removed, so the layout's own
        // dialog_title view carries the heading.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SureDialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_pop_menu, container, false);
        TextView tv = (TextView) view.findViewById(R.id.dialog_title);
        tv.setText(mTitle);

        view.findViewById(R.id.action_cancel_plan).setOnClickListener(this);
        view.findViewById(R.id.action_delete_plan).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // A dialog attached again after this stays silent until setListener is called again.
        mListener = null;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    @Override
    public void onClick(View v) {
        // Taps are routed by view id, and any other id falls through with no effect.
        switch (v.getId()) {
        case R.id.action_cancel_plan:
            if (mListener != null)
                mListener.onCancelPlan(this);
            break;
        case R.id.action_delete_plan:
            if (mListener != null)
                mListener.onDeletePlan(this);
            break;
        default:
            break;
        }
    }

    public interface OnPopMenuFragmentListener {

        public void onCancelPlan(PopMenuFragment dialog);

        public void onDeletePlan(PopMenuFragment dialog);

    }
}
