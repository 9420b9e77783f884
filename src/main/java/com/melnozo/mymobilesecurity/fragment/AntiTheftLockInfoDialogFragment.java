/*
 * Alert dialog with the lock demo title and text that passes its two buttons on to the hosting
 * activity through Callback.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.melnozo.mymobilesecurity.R;

/**
 * Explains the lock demo before it starts; OK and Cancel go to the activity.
 */
public class AntiTheftLockInfoDialogFragment extends DialogFragment {

    public interface Callback {
        void onInfoDialogOKButtonClick();

        void onInfoDialogCancelButtonClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is cast once, when the dialog is built. A host that does not implement
        // Callback therefore fails here with a ClassCastException.
        final Callback callback = (Callback) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lock_demo)
                .setMessage(R.string.lock_info_dialog_text)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onInfoDialogOKButtonClick())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onInfoDialogCancelButtonClick())
                .create();
    }
}
