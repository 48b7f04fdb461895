/*
 * Gives the app's screens a common base. onCreate builds the user, category and gallery handlers
 * over the application's shared helper and database. onStart and onStop keep a stopped flag, and
 * the toast and dialog helpers check it so nothing is shown on a stopped screen. Subclasses call
 * the protected helpers for analytics screens, Facebook logout, push registration and location.
 * Push registration and the location fix both write to AppPreference later, off the calling path,
 * so the stored values may not be there right after the call returns.
 */
package com.meltador.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meltador.app.MeltaDorApp;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.models.handlers.CategoryDataHandler;
import com.meltador.app.models.handlers.GalleryDataHandler;
import com.meltador.app.models.handlers.UserDataHandler;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.MyLocation;

/**
 * Base for the app's activities: the three data handlers on the app's shared database, dialogs and
 * toasts that are skipped while the activity is stopped, screen tracking, Facebook logout, push
 * registration and the device's place.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * These are set in onCreate, so they are null until super.onCreate has run. All three wrap the
     * same helper and database taken from the application object.
     */
    protected UserDataHandler userDataHandler;
    protected CategoryDataHandler categoryDataHandler;
    protected GalleryDataHandler galleryDataHandler;

    /**
     * True from onStop until the next onStart. showToast, showProgressDialog and
     * dismissProgressDialog read it, and other classes can read it through isActivityStopped.
     */
    private boolean activityStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MeltaDorApp app = MeltaDorApp.getInstance();
        userDataHandler = new UserDataHandler(app.getDbHelper(), app.getDatabase());
        categoryDataHandler = new CategoryDataHandler(app.getDbHelper(), app.getDatabase());
        galleryDataHandler = new GalleryDataHandler(app.getDbHelper(), app.getDatabase());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared after super.onStart, so toasts and dialogs are allowed again once the screen is
        // back.
        activityStopped = false;
    }

    @Override
    protected void onStop() {
        // Raised before super.onStop, so any helper called during or after the stop already sees
        // it.
        activityStopped = true;
        super.onStop();
    }

    public boolean isActivityStopped() {
        return activityStopped;
    }

    protected void showToast(String message, int duration) {
        if (activityStopped) return;
        Toast.makeText(this, message, duration).show();
    }

    /**
     * Reuses the given dialog and only updates its message; while stopped it shows nothing and
     * returns the given dialog.
     */
    protected CustomProgressDialog showProgressDialog(CustomProgressDialog progressDialog, String message) {
        // Also skipped while the activity is finishing. The caller gets back the dialog it passed,
        // which may still be null.
        if (activityStopped || isFinishing()) return progressDialog;

        if (progressDialog == null) progressDialog = new CustomProgressDialog(this, message);
        else progressDialog.setMessage(message);

        // A dialog already on screen is not shown again, so repeated calls only change its text.
        if (!progressDialog.isShowing()) progressDialog.show();
        return progressDialog;
    }

    protected void dismissProgressDialog(ProgressDialog progressDialog) {
        // While stopped the dismiss is skipped, so a dialog shown earlier stays up until a later
        // call dismisses it.
        if (progressDialog == null || activityStopped) return;
        progressDialog.dismiss();
    }

    protected void setGoogleAnalyticsScreen(String screenName) {
        // Any exception from getting the tracker or sending the hit is printed and dropped, so
        // analytics errors don't reach the calling screen.
        try {
            Tracker tracker = MeltaDorApp.getInstance().getDefaultTracker();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void doFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * With no stored registration id, registers for push off the main thread and stores the id.
     */
    protected void checkGCMRegistration() {
        // With an id already stored nothing is done, so registration runs only until one id has
        // been saved.
        if (!AppPreference.getGCMRegId(this).equals("")) return;

        // Fetched on the calling thread and made final so the background task can use it.
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // register blocks on the network, which is why it runs in doInBackground. Any
                    // failure is logged and turned into a null result.
                    return gcm.register(GlobalConstant.SENDER_ID);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "GCM registration failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                // A null id from a failed registration stores nothing, so the next call tries
                // again.
                if (regId != null) {
                    AppPreference.setGCMRegId(BaseActivity.this, regId);
                }
            }
        }.execute();
    }

    /**
     * Stores the device's last known latitude and longitude; with none, stores the first new fix
     * that a provider gives.
     */
    protected void initLocationManager() {
        final MyLocation myLocation = MeltaDorApp.getInstance().getMyLocation();
        // A cached fix is stored at once, and no listener is registered.
        Location location = myLocation.getLastLocation();
        if (location != null) {
            storeLocation(this, location);
            return;
        }
        // The listener keeps the application context rather than the activity, so a fix that
        // arrives after the activity is gone can still be stored.
        final Context appContext = getApplicationContext();
        myLocation.requestUpdates(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The listener removes itself on the first fix, so only one update is stored.
                myLocation.removeUpdates(this);
                storeLocation(appContext, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
    }

    /**
     * Both values are saved as decimal strings, e.g. a latitude of 51.5 is stored as "51.5".
     */
    private static void storeLocation(Context context, Location location) {
        AppPreference.setLatitude(context, String.valueOf(location.getLatitude()));
        AppPreference.setLongitude(context, String.valueOf(location.getLongitude()));
    }
}
