package com.melnozo.mymobilesecurity.fragment;

/**
 * The app's message dialog: a title, a message and the buttons set on it.
 */
public class CommonDialogFragment extends CommonMenuDialogFragment {
}
