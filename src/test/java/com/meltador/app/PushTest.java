/*
 * These Robolectric tests cover push handling, push registration and storing the device's place.
 * push() broadcasts a receive intent addressed to the app's package, checks that it started
 * GcmIntentService, and runs that service's handling at once. Only the place test starts a
 * StubServer, and it stops it in finally.
 */
package com.meltador.app;

import static com.meltador.app.TestSupport.idle;
import static com.meltador.app.TestSupport.locationManager;
import static com.meltador.app.TestSupport.place;
import static com.meltador.app.TestSupport.setPlace;
import static com.meltador.app.TestSupport.storeUser;
import static com.meltador.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meltador.app.activities.LoginActivity;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.globals.GcmIntentService;
import com.meltador.app.preferences.AppPreference;
import com.meltador.server.StubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications, push registration and the device's place. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String title, String description) {
        // The intent's category is the app's package name, and the payload travels as plain title
        // and description extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", title).putExtra("description", description);
        app.sendBroadcast(push);
        idle(10);
        // The receiver only starts the service, so the started intent is handed on to the service
        // for handling.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    @Test
    public void eachPushPostsItsOwnNotificationAndRaisesTheBadge() {
        // The count starts at 1 and each push adds one, so after two pushes it is 3.
        AppPreference.setBadgeCount(app, 1);
        push("Bo", "Run at 7?");
        push("Cy", "You have a new mate");

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two pushes give two separate notifications instead of one replaced notification.
        assertEquals(2, posted.size());
        assertEquals(3, AppPreference.getBadgeCount(app));
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(3, badge.getIntExtra("badge_count", -1));

        // Tapping the second notification opens LoginActivity, with the push extras bundled under
        // "push_data".
        Intent tap = shadowOf(posted.get(1).contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("You have a new mate", tap.getBundleExtra("push_data").getString("description"));
    }

    @Test
    public void registrationIdIsStoredOnce() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The first launch gets and stores an id in the background, so the test polls until the
        // stored id is non-empty.
        waitFor(() -> !AppPreference.getGCMRegId(app).isEmpty());
        String regId = AppPreference.getGCMRegId(app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Gives a second registration time to run if one were started, before checking that the
        // stored id is unchanged.
        Thread.sleep(200);
        idle(10);
        assertEquals(regId, AppPreference.getGCMRegId(app));
    }

    @Test
    public void placeIsStoredBeforeSignupAndSentWithDiscover() throws Exception {
        // No fix cached: the first new fix is stored when it arrives.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Before any location arrives, the stored latitude reads "0".
        assertEquals("0", AppPreference.getLatitude(app));
        shadowOf(locationManager()).simulateLocation(place(51.5, -0.12));
        idle(10);
        // Coordinates are stored as strings, so they are parsed back and compared with a small
        // tolerance.
        assertEquals(51.5, Double.parseDouble(AppPreference.getLatitude(app)), 1e-9);
        assertEquals(-0.12, Double.parseDouble(AppPreference.getLongitude(app)), 1e-9);

        StubServer server = new StubServer(app.getString(R.string.SERVER_URL)).start();
        try {
            server.call("POST", "user/signup", "uID", "me", "uFirstName", "Ann");
            storeUser("me");
            Robolectric.buildActivity(MainActivity.class).setup();
            // MainActivity sends the stored place to the server, which keeps it as the strings
            // "51.5" and "-0.12".
            waitFor(() -> server.getUser("me").optString("uLat").equals("51.5"));
            assertEquals("-0.12", server.getUser("me").optString("uLog"));
        } finally {
            server.stop();
        }

        // With a saved user the place is not read again.
        setPlace(10, 10);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(51.5, Double.parseDouble(AppPreference.getLatitude(app)), 1e-9);
    }
}
