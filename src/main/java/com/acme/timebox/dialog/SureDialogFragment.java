/*
 * Shows a confirmation dialog whose title, OK text and cancel text come from updateMessage, and
 * tells a listener which button was pressed, passing the dialog along. Call updateMessage before
 * the view is created, because onCreateView copies the three strings into their TextViews only
 * once. showSureDialog shows this instance under the tag sure_dialog and removes any fragment
 * already shown under that tag in the same transaction. The listener is cleared on detach.
 */
package com.acme.timebox.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.acme.timebox.R;

public class SureDialogFragment extends DialogFragment implements
        View.OnClickListener {
    private String cancel_messageString;
    private String ok_message;
    private String titleString;

    /**
     * A null argument leaves the matching TextView empty when the view is inflated. Calling this
     * after the view exists does not change what is shown.
     */
    public void updateMessage(String title, String oK_message, String cancel_message) {
        titleString = title;
        ok_message = oK_message;

        cancel_messageString = cancel_message;
    }

    private OnSureDialogFragmentListener mListener;
    private String mMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SureDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sure_dialog, container,
                false);
        TextView tv = (TextView) view.findViewById(R.id.cancel_message);
        TextView tvo = (TextView) view.findViewById(R.id.ok_message);
        TextView tt = (TextView) view.findViewById(R.id.sure_msg);
        tv.setText(cancel_messageString);
        tvo.setText(ok_message);
        tt.setText(titleString);

        TextView tv2 = (TextView) view.findViewById(R.id.sure_msg);
        view.findViewById(R.id.action_cancel).setOnClickListener(this);
        view.findViewById(R.id.action_ok).setOnClickListener(this);
        return view;
    }

    public final void showSureDialog(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        // An earlier sure_dialog is removed in the same transaction that shows this one, so the
        // two are not stacked on screen.
        Fragment prev = fm.findFragmentByTag("sure_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Because the transaction is on the back stack, Back reverses it: this dialog is dismissed
        // and any removed one is restored.
        ft.addToBackStack(null);

        SureDialogFragment newFragment = this;
        newFragment.show(ft, "sure_dialog");
    }

    public final void setMessage(String message) {
        this.mMessage = message;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setListener(OnSureDialogFragmentListener mListener) {
        this.mListener = mListener;
    }

    public interface OnSureDialogFragmentListener {
        public void onCancelClick(SureDialogFragment dialog);

        public void onOkClick(SureDialogFragment dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_cancel:
            if (mListener != null)
                mListener.onCancelClick(this);
            break;
        case R.id.action_ok:
            if (mListener != null)
                mListener.onOkClick(this);
            break;
        default:
            break;
        }

    }

}
