/*
 * Runs Facebook sign-in under Robolectric against an in-process StubServer that is built fresh
 * before each test and stopped after it, with terms agreement stored before any activity starts.
 * signIn puts a profile on the LoginManager singleton, builds LoginActivity, advances the main
 * looper, waits for a push registration id and clicks the Facebook button. Each test then runs the
 * looper through waitFor until a next activity is queued or the log-out count rises. It then
 * checks the server's stored user, the preferences, the local user rows and the screen that opens.
 * The four cases are a first signup, a repeat sign-in onto data already on the server, a saved
 * user entering with its badge count, and failing signups.
 */
package com.meltador.app;

import static com.meltador.app.TestSupport.idle;
import static com.meltador.app.TestSupport.setPlace;
import static com.meltador.app.TestSupport.storeUser;
import static com.meltador.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.meltador.app.activities.LoginActivity;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook sign-in, signup on the server, local rows, entering the app. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Robolectric's application for this test; the tests read resource strings and preferences
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // The server binds the port of the app's SERVER_URL, so the app's requests reach it, and a
        // new instance per test means no accounts carry over between tests.
        server = new StubServer(app.getString(R.string.SERVER_URL)).start();
        AppPreference.setTCAgreed(app, true);
    }

    @After
    public void stopServer() {
        // Frees the port for the next test; stop does nothing when the http server is already
        // gone, as after signupFailureShowsErrorAndLogsOutOfFacebook stops it itself.
        server.stop();
    }

    static JSONObject facebookProfile(String id, String firstName, String gender, String birthday) throws Exception {
        return new JSONObject().put("id", id).put("name", firstName + " Doe").put("first_name", firstName)
                .put("last_name", "Doe").put("email", firstName.toLowerCase() + "@example.com")
                .put("gender", gender).put("birthday", birthday);
    }

    /** Starts LoginActivity, waits for the button and the push registration, and signs in the stand-in account. */
    static LoginActivity signIn(JSONObject profile) throws Exception {
        // The account is set on the singleton before the click, and it stays set for later tests
        // until another call replaces it.
        LoginManager.getInstance().setAccount(profile);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 2600 ms of looper time goes past the two-second splash noted in
        // savedUserEntersWithBadgeCount.
        idle(2600);
        // The first test expects the signup to carry this id as uDevice, so the click waits until
        // the id is non-empty.
        waitFor(() -> !AppPreference.getGCMRegId(activity).isEmpty());
        // The server round trip finishes only while waitFor runs the looper, so this returns
        // before any result exists.
        activity.findViewById(R.id.btnFBLogin).performClick();
        return activity;
    }

    @Test
    public void signInSignsUpStoresRowsAndOpensMain() throws Exception {
        // The test later expects this last known fix back as the stored uLat.
        setPlace(40.7128, -74.006);

        LoginActivity activity = signIn(facebookProfile("fb-1", "Ann", "male", "04/12/1990"));
        // peek leaves the intent queued for getNextStartedActivity below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        JSONObject stored = server.getUser("fb-1");
        // The profile's 04/12/1990 is expected on the server as 1990-04-12, and male as gender 1.
        assertEquals("1990-04-12", stored.getString("uBirthday"));
        assertEquals(1, stored.getInt("uGender"));
        assertEquals(AppPreference.getGCMRegId(app), stored.getString("uDevice"));
        // Without this check, an empty stored id would pass the uDevice comparison above against
        // an empty uDevice.
        assertTrue(AppPreference.getGCMRegId(app).length() > 0);
        // uLat is stored as a string, so it is parsed and compared within 1e-9 of 40.7128.
        assertEquals(40.7128, Double.parseDouble(stored.getString("uLat")), 1e-9);
        assertEquals("fb-1", AppPreference.getUserId(app));
        assertEquals("Ann", MeltaDorApp.getInstance().getCurrentUser(true).getFirstName());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the recorded intent, so it gets whatever extras LoginActivity
        // put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.mates), ((TextView) main.findViewById(R.id.txtTabMates)).getText().toString());
    }

    @Test
    public void secondSignInKeepsWhatTheServerHolds() throws Exception {
        // Seeds the server over HTTP as another device would: first name Bob, the single category
        // Yoga with id 11, and an about text.
        server.call("POST", "user/signup", "uID", "fb-2", "uFirstName", "Bob", "uGender", "1", "uBirthday", "1985-01-02");
        server.call("POST", "user/category", "uID", "fb-2", "cCount", "1", "category0", "Yoga", "categoryID0", "11");
        server.call("POST", "user/update", "uID", "fb-2", "uAbout", "Early riser", "uTag", "");

        // The same id signs in with first name Bobby; the test expects the new name locally, while
        // the about text and categories come from the server.
        LoginActivity activity = signIn(facebookProfile("fb-2", "Bobby", "male", "01/02/1985"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        User local = MeltaDorApp.getInstance().getCurrentUser(true);
        assertEquals("Bobby", local.getFirstName());
        assertEquals("Early riser", local.getAbout());
        assertEquals(1, local.getCategoryList().size());
        assertEquals("Yoga", local.getCategoryList().get(0).getName());
    }

    @Test
    public void savedUserEntersWithBadgeCount() throws Exception {
        server.call("POST", "user/signup", "uID", "fb-3", "uFirstName", "Cat");
        server.call("POST", "user/signup", "uID", "fb-4", "uFirstName", "Dan");
        // Each account marks the other as type 2, so the second call makes them mates and raises
        // fb-3's mates badge to 1; Dan's message then leaves one unread for fb-3, and 1 plus 1
        // matches the badge count of 2 asserted below.
        server.call("POST", "meet/add", "uID", "fb-3", "mUID", "fb-4", "mType", "2", "uName", "Cat");
        server.call("POST", "meet/add", "uID", "fb-4", "mUID", "fb-3", "mType", "2", "uName", "Dan");
        server.call("POST", "message/send", "uID", "fb-4", "touID", "fb-3", "mText", "Hi", "uName", "Dan");
        // Stores fb-3 locally and as the preference user id, so this LoginActivity needs no button
        // click to enter.
        storeUser("fb-3");

        // A splash left within its two seconds enters nothing.
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        left.get().finish();
        left.pause().stop().destroy();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 2100 ms of looper time goes past the two-second splash.
        idle(2100);
        waitFor(activity::isFinishing);
        assertEquals(2, AppPreference.getBadgeCount(app));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second queued start would fail here, so exactly one MainActivity launch is expected.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signupFailureShowsErrorAndLogsOutOfFacebook() throws Exception {
        // With the server stopped, the signup request cannot connect.
        server.stop();
        // The LoginManager singleton keeps its count across tests, so log-outs are counted from
        // this value.
        int logOuts = LoginManager.getInstance().getLogOutCount();
        LoginActivity activity = signIn(facebookProfile("fb-5", "Eve", "female", "03/04/1995"));
        waitFor(() -> LoginManager.getInstance().getLogOutCount() == logOuts + 1);
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // A failed signup must leave no user id stored.
        assertEquals("", AppPreference.getUserId(app));

        // A profile request that gives no profile ends the same way, with the dialog closed.
        ShadowToast.reset();
        activity.findViewById(R.id.btnFBLogin).performClick();
        // The account is cleared after the click, and the profile request reads it only when the
        // looper runs inside waitFor, so that request finds no profile.
        LoginManager.getInstance().setAccount(null);
        waitFor(() -> LoginManager.getInstance().getLogOutCount() == logOuts + 2);
        // The latest dialog shown must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }
}
