/*
 * Alert dialog with one button and the no-memory-card title and text; OK has no listener, so it
 * only closes the dialog.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melnozo.mymobilesecurity.R;

/**
 * Tells the user that there is no storage with files to scan.
 */
public class NoMemoryCardDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_memory_card_title)
                .setMessage(R.string.no_memory_card_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
