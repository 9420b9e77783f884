/*
 * Shows an alert dialog with a title, a message and up to two buttons, all stored by the setters
 * before the fragment is shown and read when the dialog is built. Once the dialog starts, the
 * platform title and both buttons are recolored grey.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melnozo.mymobilesecurity.R;

public class CommonMenuDialogFragment extends DialogFragment {

    public String title;
    public String message;
    public DialogInterface.OnClickListener positiveListener;
    public String positiveButtonText;
    public DialogInterface.OnClickListener negativeListener;
    public String negativeButtonText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // A button is added only when its listener is set; a text without a listener adds nothing.
        if (positiveListener != null) {
            builder.setPositiveButton(positiveButtonText, positiveListener);
        }
        if (negativeListener != null) {
            builder.setNegativeButton(negativeButtonText, negativeListener);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();


        // The platform's title view id is looked up by name; 0 means no such id, and the title
        // recolor is skipped.
        int titleId = ((AlertDialog) getDialog()).getContext().getResources().
                getIdentifier("android:id/alertTitle", null, null);
        if (titleId != 0) {
            TextView title = ((AlertDialog) getDialog()).findViewById(titleId);
            title.setTextColor(getResources().getColor(R.color.mms_grey));
        }

        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).
                setTextColor(getResources().getColor(R.color.mms_grey));
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).
                setTextColor(getResources().getColor(R.color.mms_grey));


    }

    /**
     * Fields are read only in onCreateDialog, so setters must be called before the dialog is
     * created.
     */
    public void setBody(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener negativeListener) {
        this.negativeButtonText = text;
        this.negativeListener = negativeListener;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener positiveListener) {
        this.positiveButtonText = text;
        this.positiveListener = positiveListener;
    }
}
