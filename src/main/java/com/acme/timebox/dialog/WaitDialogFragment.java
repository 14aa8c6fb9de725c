/*
 * Shows a title-less loading dialog in the SureDialog style, inflated from dialog_wait;
 * showWaitDialog first removes any fragment already tagged "wait_dialog" and shows this one in
 * that same transaction.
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

import com.acme.timebox.R;

/**
 * "Loading" dialog shown while a screen waits for its data; the caller dismisses it.
 */
public class WaitDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SureDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wait, container, false);
    }

    public final void showWaitDialog(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("wait_dialog");
        if (prev != null) {
            // Removing the earlier instance leaves only one wait dialog under the tag at a time.
            ft.remove(prev);
        }
        // The transaction is put on the back stack, so popping it takes the dialog away again.
        ft.addToBackStack(null);

        show(ft, "wait_dialog");
    }
}
