/*
 * A full-screen dialog with no title that loads the terms page from the app's assets into a
 * WebView. It can only be left through its two buttons, because cancel and outside taps are turned
 * off in the constructor. Agree records the agreement in AppPreference. Disagree dismisses the
 * dialog and, when it was built on an Activity, finishes that activity.
 */
package com.meltador.app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.meltador.app.R;
import com.meltador.app.preferences.AppPreference;

/**
 * Shows the terms (assets/terms.html) until the user answers: Agree stores the agreement,
 * Disagree closes the screen that asked.
 */
public class TermsAndConditionsDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept to write the preference and to finish the screen that asked; only an Activity context
     * can be finished.
     */
    private final Context context;

    public TermsAndConditionsDialog(Context context) {
        super(context);
        this.context = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_terms);
        // Set after setContentView so the window fills the screen instead of wrapping its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ((WebView) findViewById(R.id.webTerms)).loadUrl("file:///android_asset/terms.html");
        findViewById(R.id.btnAgree).setOnClickListener(this);
        findViewById(R.id.btnDisagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAgree:
                AppPreference.setTCAgreed(context, true);
                dismiss();
                break;
            case R.id.btnDisagree:
                // Dismissed before the host is finished, so the dialog's window is not left on a
                // closing activity.
                dismiss();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                break;
        }
    }
}
