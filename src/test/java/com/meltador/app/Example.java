/*
 * Runs the app end to end once and prints what it shows instead of asserting. A StubServer at
 * SERVER_URL holds one other user, the terms are marked agreed, and LoginManager is given the
 * account the Facebook button signs in. The intent the login starts is then used to build
 * MainActivity, and once the deck's first load ends the user, the tabs and the cards are printed.
 */
package com.meltador.app;

import static com.meltador.app.TestSupport.idle;
import static com.meltador.app.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.meltador.app.activities.LoginActivity;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the server stand-in, launches the app as Android does, signs in one
 * example Facebook profile and prints what MainActivity shows. Not a test of a rule.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        MeltaDorApp app = (MeltaDorApp) RuntimeEnvironment.getApplication();
        StubServer server = new StubServer(app.getString(R.string.SERVER_URL)).start();
        try {
            // The one other profile on the server, at 0, 0, so the deck has someone to offer.
            server.call("POST", "user/signup", "uID", "example-2", "uFirstName", "Ben", "uGender", "1",
                    "uBirthday", "1991-06-15", "uLat", "0", "uLog", "0");
            // Set before the splash is built so that no terms dialog covers the login button.
            AppPreference.setTCAgreed(app, true);
            LoginManager.getInstance().setAccount(new JSONObject().put("id", "example-1").put("name", "Ann Doe")
                    .put("first_name", "Ann").put("last_name", "Doe").put("gender", "female").put("birthday", "04/12/1992"));

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // 2600 ms is the delay after which the splash shows the login button, as AppStartTest
            // checks.
            idle(2600);
            login.findViewById(R.id.btnFBLogin).performClick();
            // The login ends by starting an activity; peek leaves the intent in place for the next
            // line to take.
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            View noData = main.findViewById(R.id.txtNoDataFound);
            SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.findViewById(R.id.flyingView);
            waitFor(() -> noData.getVisibility() == View.VISIBLE || deck.getAdapter().getCount() > 0);

            // Prints the signed-in first name beside the id that AppPreference saved during login.
            System.out.println("Signed in as " + app.getCurrentUser(false).getFirstName() + " (" + AppPreference.getUserId(app) + ")");
            System.out.println("Tabs: " + text(main, R.id.tabDiscover) + " | " + text(main, R.id.txtTabMates) + " | " + text(main, R.id.tabProfile));
            System.out.println("Discover: " + deck.getAdapter().getCount() + " card(s)"
                    + (noData.getVisibility() == View.VISIBLE ? ", " + text(main, R.id.txtNoDataFound) : ""));
            for (int i = 0; i < deck.getAdapter().getCount(); i++) {
                User user = (User) deck.getAdapter().getItem(i);
                System.out.println("  " + user.getFirstName() + ", " + user.getAge() + ", " + user.getDistanceString(main, false));
            }
        } finally {
            // Stopped in finally so the port is freed even when a wait fails.
            server.stop();
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
