package com.meltador.app.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's wait dialog: a spinner with a message that the user can't dismiss.
 */
@SuppressWarnings("deprecation")
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
