/*
 * Shared base for the app's fragments. In onCreate it fetches the analytics tracker, measures the
 * screen width and builds three data handlers from the app's database helper and database, storing
 * all of them in protected fields for subclasses. Its helpers wire a toolbar inside a subclass's
 * inflated layout and show toasts or progress dialogs only while the host activity is attached
 * and, when that activity is a BaseActivity, not stopped. The tracker and the handlers exist only
 * after onCreate, and setupToolbar needs a view that already contains R.id.toolbar.
 */
package com.meltador.app.fragments;

import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.activities.BaseActivity;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.models.handlers.CategoryDataHandler;
import com.meltador.app.models.handlers.GalleryDataHandler;
import com.meltador.app.models.handlers.UserDataHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BaseFragment extends Fragment {
    /**
     * Width in pixels of the default display, measured once in onCreate.
     */
    protected int displayWidth;
    protected Tracker mTracker;
    protected UserDataHandler userDataHandler;
    protected CategoryDataHandler categoryDataHandler;
    protected GalleryDataHandler galleryDataHandler;

    protected LinearLayout toolbar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = MeltaDorApp.getInstance().getDefaultTracker();

        // By onCreate the fragment is attached, so getActivity() is used here without a null
        // check.
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        // Display.getSize only exists from API 13, so older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
        } else {
            displayWidth = display.getWidth();  // deprecated
        }

        // Each fragment gets its own handler objects, all built from the helper and database that
        // the app instance hands out.
        userDataHandler = new UserDataHandler(MeltaDorApp.getInstance().getDbHelper(), MeltaDorApp.getInstance().getDatabase());
        categoryDataHandler = new CategoryDataHandler(MeltaDorApp.getInstance().getDbHelper(), MeltaDorApp.getInstance().getDatabase());
        galleryDataHandler = new GalleryDataHandler(MeltaDorApp.getInstance().getDbHelper(), MeltaDorApp.getInstance().getDatabase());
    }
    /**
     * The parent must contain R.id.toolbar with txtTitle, btnLeft/imgLeft and btnRight/imgRight. A
     * resource id of 0 hides that button with INVISIBLE, so it keeps its space and the title does
     * not shift. Both buttons share one listener, which tells them apart by view id.
     */
    protected void setupToolbar(View parent, String title, int resLeft, int resRight, View.OnClickListener clickListener) {
        toolbar = (LinearLayout) parent.findViewById(R.id.toolbar);
        TextView txtTitle = (TextView)toolbar.findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        if (resLeft > 0) {
            toolbar.findViewById(R.id.btnLeft).setVisibility(View.VISIBLE);
            ((ImageView)toolbar.findViewById(R.id.imgLeft)).setImageResource(resLeft);
            toolbar.findViewById(R.id.btnLeft).setOnClickListener(clickListener);
        } else {
            toolbar.findViewById(R.id.btnLeft).setVisibility(View.INVISIBLE);
        }

        if (resRight > 0) {
            toolbar.findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
            ((ImageView)toolbar.findViewById(R.id.imgRight)).setImageResource(resRight);
            toolbar.findViewById(R.id.btnRight).setOnClickListener(clickListener);
        } else {
            toolbar.findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Drops the message silently while the fragment is detached or the BaseActivity host is
     * stopped.
     */
    protected void showToast(String message, int duration) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (activity instanceof BaseActivity && ((BaseActivity)activity).isActivityStopped()) return;
        Toast.makeText(activity, message, duration).show();
    }
    /**
     * Reuses the given dialog and only updates its message. While the activity is gone or stopped
     * it shows nothing and returns the given dialog, so a caller storing the result keeps it.
     */
    protected CustomProgressDialog showProgressDialog(CustomProgressDialog progressDialog, String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) return progressDialog;
        if (activity instanceof BaseActivity && ((BaseActivity)activity).isActivityStopped()) return progressDialog;

        // A new dialog is created only when none is passed in. Callers must store the return
        // value, as in progressDialog = showProgressDialog(progressDialog, ...), so the next call
        // reuses it.
        if (progressDialog == null) progressDialog = new CustomProgressDialog(getActivity(), message);
        else progressDialog.setMessage(message);

        // The isShowing check keeps a repeated call from calling show on a dialog that is already
        // visible.
        if (!progressDialog.isShowing()) progressDialog.show();
        return progressDialog;
    }
    /**
     * A null dialog, a detached fragment or a stopped BaseActivity host each cause an early return
     * that leaves the dialog as it is.
     */
    protected void dismissProgressDialog(ProgressDialog progressDialog) {
        FragmentActivity activity = getActivity();
        if (progressDialog == null || activity == null) return;
        if (activity instanceof BaseActivity && ((BaseActivity)activity).isActivityStopped()) return;

        progressDialog.dismiss();
    }
    /**
     * Returns true only when an activity is attached and, if it is a BaseActivity, it is not
     * stopped.
     */
    protected boolean isActivityActive() {
        FragmentActivity activity = getActivity();
        if (activity == null) return false;
        if (activity instanceof BaseActivity && ((BaseActivity)activity).isActivityStopped()) return false;
        return true;
    }
    /**
     * Any exception here is caught and printed, including one from a null tracker before onCreate,
     * so screen tracking never aborts the caller.
     */
    protected void setGoogleAnalyticsScreen(String screenName) {
        try {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
