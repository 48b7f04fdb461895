/*
 * Runs MainActivity's Discover deck and UserActivity against a StubServer bound to SERVER_URL, so
 * the app's own requests reach it. Each test first signs up the current user, aged 30 at 40.0,
 * -74.0, and saves that id and location; the test then signs up others and sets filters. Server
 * state is polled through waitForServer, and openDeck returns once the first load has ended either
 * as a filled deck or as the no-data text. One test swaps the stub for a plain server that answers
 * every path with an empty array.
 */
package com.meltador.app;

import static com.meltador.app.TestSupport.idle;
import static com.meltador.app.TestSupport.storeUser;
import static com.meltador.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.activities.UserActivity;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.server.StubServer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Discover deck against the server and a profile opened from a card. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // start returns the server itself, so it can be kept here and stopped in stopServer.
        server = new StubServer(app.getString(R.string.SERVER_URL)).start();
        signup("me", "Ann", "0", 30, "40.0");
        storeUser("me");
        AppPreference.setLatitude(app, "40.0");
        AppPreference.setLongitude(app, "-74.0");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs a user up on the server, aged years, at latitude lat (longitude -74). */
    void signup(String id, String firstName, String gender, int years, String lat) throws Exception {
        // Going back three extra days puts the birthday just past, so the age is exactly years;
        // for 28 the card shows "28 ".
        String birthday = LocalDate.now().minusYears(years).minusDays(3).toString();
        server.call("POST", "user/signup", "uID", id, "uFirstName", firstName, "uGender", gender,
                "uBirthday", birthday, "uLat", lat, "uLog", "-74.0");
    }

    private MainActivity openDeck() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View noData = main.findViewById(R.id.txtNoDataFound);
        SwipeFlingAdapterView deck = (SwipeFlingAdapterView) main.findViewById(R.id.flyingView);
        // Either condition ends the wait, since with no matches the deck stays empty and only the
        // no-data text changes.
        waitFor(() -> noData.getVisibility() == View.VISIBLE || deck.getAdapter().getCount() > 0);
        idle(100);
        return main;
    }

    /** Waits until the first object of the server's answer to GET path holds key = value. */
    private void waitForServer(String key, String value, String path, String... params) throws InterruptedException {
        // Any failure, such as an answer with no object 0, counts as not yet, so polling goes on.
        waitFor(() -> {
            try {
                return server.call("GET", path, params).getJSONObject(0).optString(key).equals(value);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static SwipeFlingAdapterView deck(MainActivity main) {
        return (SwipeFlingAdapterView) main.findViewById(R.id.flyingView);
    }

    @Test
    public void deckShowsMatchesAndSwipesRecordMeets() throws Exception {
        signup("bea", "Bea", "0", 28, "40.1");
        signup("cid", "Cid", "1", 28, "40.1");   // a man: filtered out
        signup("dot", "Dot", "0", 28, "42.0");   // 138 miles away
        signup("eve", "Eve", "0", 45, "40.05");  // too old
        signup("fay", "Fay", "0", 22, "40.05");
        server.call("POST", "user/category", "uID", "bea", "cCount", "2", "category0", "Running", "categoryID0", "6",
                "category1", "Golf", "categoryID1", "15");
        server.call("POST", "meet/add", "uID", "bea", "mUID", "me", "mType", "2", "uName", "Bea");
        AppPreference.setShowMeFlag(app, 0);
        AppPreference.setShowMeAgeMaxMin(app, 20, 40);
        AppPreference.setLimitSearch(app, 50);

        MainActivity main = openDeck();
        SwipeFlingAdapterView deck = deck(main);
        // Only two of the five stay with flag 0, ages 20 to 40 and 50 miles: the man is dropped by
        // the flag, the one at 42.0 by distance and the 45-year-old by age, while the 22-year-old
        // at 40.05 stays.
        assertEquals(2, deck.getAdapter().getCount());
        View card = deck.getAdapter().getView(0, null, deck);
        assertEquals("Bea", ((TextView) card.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("28 ", ((TextView) card.findViewById(R.id.txtAge)).getText().toString());
        // 0.1 degree of latitude is about 6.9 miles, shown rounded as 7 with a trailing space.
        assertEquals("7 miles away ", ((TextView) card.findViewById(R.id.txtDistance)).getText().toString());
        assertEquals("2", ((TextView) card.findViewById(R.id.txtActivities)).getText().toString());
        assertEquals("1", ((TextView) card.findViewById(R.id.txtShared)).getText().toString());

        // Interested takes the top card off and records the meet on the server; the other user's
        // mates then list the current user first.
        main.findViewById(R.id.btnInterested).performClick();
        waitFor(() -> deck.getAdapter().getCount() == 1);
        waitForServer("uID", "me", "meet/mates", "uID", "bea");

        main.findViewById(R.id.btnNotNow).performClick();
        // Not now takes the last card, which leaves the deck empty and the no-data text shown.
        waitFor(() -> deck.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtNoDataFound).getVisibility());
        // Both choices are stored: nobody is left to meet, even after a reload.
        waitForServer("flag", "2", "user/matching", "uID", "me", "uDistance", "50", "uShowAgeMin", "20", "uShowAgeMax", "40",
                "uShowMeFlag", "0", "uLat", "40.0", "uLog", "-74.0");
        // btnRight reloads from the server; the wait ends when the progress bar is gone, and the
        // deck must still be empty.
        main.findViewById(R.id.btnRight).performClick();
        waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(0, deck.getAdapter().getCount());
    }

    @Test
    public void cardOpensProfileWithPhotosAndSharedActivities() throws Exception {
        signup("gil", "Gil", "1", 33, "40.1");
        server.call("POST", "user/category", "uID", "gil", "cCount", "2", "category0", "Running", "categoryID0", "6",
                "category1", "Golf", "categoryID1", "15");
        server.call("POST", "user/update", "uID", "gil", "uAbout", "Trail runner", "uTag", "");

        // With default filters (both, 50 miles, ages 18 to 60) the man aged 33 at 40.1 is the only
        // card.
        MainActivity main = openDeck();
        main.findViewById(R.id.btnInfo).performClick();
        // Robolectric records the started intent instead of opening it, and the card's User rides
        // along as the serializable "user" extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("gil", ((User) intent.getSerializableExtra("user")).getId());

        // The profile is built from that recorded intent, as Android would start it.
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        assertEquals("Gil", text(profile, R.id.txtUserName));
        assertEquals("33 ", text(profile, R.id.txtAge));
        assertEquals("7 miles away", text(profile, R.id.txtDistance));
        assertEquals("Trail runner", text(profile, R.id.txtAboutMe));
        // One photo gives one page, and with it the page indicator is gone.
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, profile.findViewById(R.id.indicator).getVisibility());
        ViewGroup activities = (ViewGroup) profile.findViewById(R.id.layoutActivities);
        assertEquals(2, activities.getChildCount());
        assertTrue(activities.getChildAt(0).isSelected());   // Running: shared
        assertFalse(activities.getChildAt(1).isSelected());  // Golf
        profile.findViewById(R.id.btnBack).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileWithoutUserLoadsOwnFromServer() throws Exception {
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Without a "user" extra the profile fetches the current user from the server, hence the
        // poll; no distance is shown for one's own profile.
        waitFor(() -> text(profile, R.id.txtUserName).equals("Ann"));
        assertEquals("", text(profile, R.id.txtDistance));
    }

    @Test
    public void pageSelectedReloadsOnlyAfterFilterChange() throws Exception {
        MainActivity main = openDeck();
        assertEquals(0, deck(main).getAdapter().getCount());
        // Signed up after the first load, so only a reload can show him.
        signup("hal", "Hal", "1", 30, "40.0");
        main.findViewById(R.id.tabMates).performClick();
        main.findViewById(R.id.tabDiscover).performClick();
        // The sleep and idle give any reload started by the tab switch time to land, so an empty
        // deck here means none ran.
        Thread.sleep(300);
        idle(100);
        assertEquals(0, deck(main).getAdapter().getCount());

        // With the flag set, the same tab click reloads, finds the new user and clears the flag.
        AppPreference.setFilterChanged(app, true);
        main.findViewById(R.id.tabDiscover).performClick();
        waitFor(() -> deck(main).getAdapter().getCount() == 1);
        assertFalse(AppPreference.isFilterChanged(app));
    }

    @Test
    public void emptyAnswersShowNoMatchesAndNoMates() throws Exception {
        server.stop();
        // Binds to the port taken from SERVER_URL, freed just before by stopping the stub, so the
        // app's requests arrive here unchanged.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(app.getString(R.string.SERVER_URL)).getPort()), 0);
        empty.createContext("/", exchange -> {
            // 2 is the byte length of "[]", the body of every answer.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("[]".getBytes(StandardCharsets.UTF_8));
            }
        });
        empty.start();
        try {
            MainActivity main = openDeck();
            // The mates tab's fragment is found by its tag; its empty view must show once its
            // progress bar is gone.
            View mates = main.getSupportFragmentManager().findFragmentByTag("mates").getView();
            waitFor(() -> mates.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, mates.findViewById(R.id.layoutNoData).getVisibility());
        } finally {
            empty.stop(0);
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
