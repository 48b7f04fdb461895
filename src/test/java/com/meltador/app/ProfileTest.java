/*
 * These Robolectric tests cover the profile tab, filter settings, photo gallery, activity
 * categories, settings screens, logout and account deletion against a StubServer. Before each
 * test, setUp signs up "me", stores that user locally and records the terms as agreed, and
 * stopServer ends the server afterwards. The helpers give each test the same entry points:
 * openProfile opens the tab, view finds a fragment's view by tag, confirm presses a dialog's
 * positive button, chooseItem picks a dialog list entry, and answerCrop plays the crop app.
 * MediaProvider is registered only by the photo test to stand in for the media store. Results are
 * checked in preferences, in the current user held by MeltaDorApp, and on the server.
 */
package com.meltador.app;

import static com.meltador.app.TestSupport.idle;
import static com.meltador.app.TestSupport.storeUser;
import static com.meltador.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.facebook.login.LoginManager;
import com.meltador.app.activities.LoginActivity;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.activities.SelectCategoriesActivity;
import com.meltador.app.activities.UserActivity;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My profile, activities, settings, log out and delete account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(app.getString(R.string.SERVER_URL)).start();
        server.call("POST", "user/signup", "uID", "me", "uFirstName", "Ann");
        storeUser("me");
        // The terms flag starts true so the delete-account test can see it reset to false.
        AppPreference.setTCAgreed(app, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the profile tab without waiting; callers use its views straight away.
     */
    private MainActivity openProfile() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tabProfile).performClick();
        return main;
    }

    private static View view(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Presses OK on the most recent dialog, then idles so that the work it posts runs before the
     * caller checks results.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    @Test
    public void aboutTextIsSavedFiveSecondsAfterTheLastKeystroke() throws Exception {
        MainActivity main = openProfile();
        EditText about = (EditText) view(main, "profile").findViewById(R.id.edtAboutMe);
        // The quiet period is measured on the wall clock, so the test waits it out for real.
        about.setText("Run");
        Thread.sleep(3000);
        // Each idle follows a sleep so that main-looper tasks due by that wall-clock time actually
        // run.
        idle(3000);
        about.setText("Running daily");
        Thread.sleep(2100);
        idle(2100);
        Thread.sleep(300);
        assertEquals("", server.getUser("me").getString("uAbout"));
        Thread.sleep(3000);
        idle(3000);
        // The local user object is updated along with the server. Polling here covers the upload
        // finishing in the background.
        waitFor(() -> "Running daily".equals(MeltaDorApp.getInstance().getCurrentUser(true).getAbout()));
        assertEquals("Running daily", server.getUser("me").getString("uAbout"));

        // An edit just before leaving the screen does not crash the app when its period ends.
        about.setText("Running weekly");
        // The pending save is left to come due after the activity is destroyed. Sleeping and
        // idling past 5 s lets it run, and the test passes if nothing throws.
        main.finish();
        controller.pause().stop().destroy();
        Thread.sleep(5100);
        idle(5100);
    }

    @Test
    public void filtersAreStoredAndOneShowMeSwitchStaysOn() {
        MainActivity main = openProfile();
        View profile = view(main, "profile");
        SwitchCompat men = (SwitchCompat) profile.findViewById(R.id.swhMen);
        SwitchCompat women = (SwitchCompat) profile.findViewById(R.id.swhWomen);
        assertTrue(men.isChecked() && women.isChecked());
        // The stored defaults sit on the bars' ends and are shown without marking a change.
        assertEquals("50 miles", ((TextView) profile.findViewById(R.id.txtLimitMiles)).getText().toString());
        assertEquals("18 - 60", ((TextView) profile.findViewById(R.id.txtAgeRange)).getText().toString());
        assertEquals(42, ((RangeBar) profile.findViewById(R.id.seekAgeRange)).getRightIndex());
        assertFalse(AppPreference.isFilterChanged(app));

        // Turning men off stores show-me flag 0 and marks the filters as changed.
        men.performClick();
        assertEquals(0, AppPreference.getShowMeFlag(app));
        assertTrue(AppPreference.isFilterChanged(app));
        // Turning women off while men is off switches men back on and stores flag 1, so one of the
        // two stays on.
        women.performClick();
        assertTrue(men.isChecked());
        assertFalse(women.isChecked());
        assertEquals(1, AppPreference.getShowMeFlag(app));

        ((RangeBar) profile.findViewById(R.id.seekDistance)).setRangePinsByIndices(0, 30);
        assertEquals(30, AppPreference.getLimitSearch(app));
        assertEquals("30 miles", ((TextView) profile.findViewById(R.id.txtLimitMiles)).getText().toString());
        ((RangeBar) profile.findViewById(R.id.seekAgeRange)).setRangePinsByIndices(2, 12);
        assertEquals(20, AppPreference.getShowMeAgeMin(app));
        assertEquals(30, AppPreference.getShowMeAgeMax(app));
        assertEquals("20 - 30", ((TextView) profile.findViewById(R.id.txtAgeRange)).getText().toString());
    }

    private static void chooseItem(int which) {
        // Clicks an entry of the latest dialog's list by position. No row view is passed because
        // the dialog's listener only needs the position.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
    }

    /** Plays the crop app: writes the cropped image where the request asks and answers OK. */
    private static void answerCrop(MainActivity main) throws Exception {
        // Takes the next activity started for a result, which must be the crop request.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a few bytes to the file path the request gave. The upload later serves these same
        // bytes back.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // Answers OK with an empty intent; the app then reads the cropped file from its own output
        // path.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Android turns a camera request's file output into a media content uri through this provider. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider has loaded. The other overrides answer with
            // empty values because nothing reads from them.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photosAreAddedReplacedAndRemoved() throws Exception {
        // Registering under the media store's authority sends media store calls to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The crop output file is written inside this directory, and FileOutputStream cannot
        // create it if the directory is missing.
        new File(GlobalConstant.getTempDirpath()).mkdirs();
        MainActivity main = openProfile();
        ViewGroup photos = (ViewGroup) view(main, "profile").findViewById(R.id.layoutPhotos);
        // With no photos the strip has one child, and each gallery photo adds one more.
        assertEquals(1, photos.getChildCount());

        // The add button's first dialog entry picks from the gallery with ACTION_PICK. The picked
        // uri then goes through the crop step.
        view(main, "profile").findViewById(R.id.btnAddPhoto).performClick();
        chooseItem(0);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        answerCrop(main);
        waitFor(() -> photos.getChildCount() == 2);
        User me = MeltaDorApp.getInstance().getCurrentUser(true);
        assertEquals(1, me.getGalleryList().size());
        // The uploaded file is served from its gallery URL, and its first byte matches the first
        // byte answerCrop wrote.
        try (InputStream in = new URL(me.getGalleryList().get(0).getUrl()).openStream()) {
            assertEquals(0xFF, in.read());
        }

        // Tapping the first child offers a dialog whose second entry takes a camera picture. The
        // camera answers with no data because the result is read from the request's own output.
        photos.getChildAt(0).performClick();
        chooseItem(1);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        answerCrop(main);
        // The upload from the camera becomes the user's main photo. The local copy must match the
        // server's uPhoto.
        waitFor(() -> MeltaDorApp.getInstance().getCurrentUser(true).getPhoto().endsWith("/photos/p2.jpg"));
        assertEquals(server.getUser("me").getString("uPhoto"), MeltaDorApp.getInstance().getCurrentUser(true).getPhoto());

        // Removing the gallery photo takes its view out and empties the server's gallery.
        photos.getChildAt(1).findViewById(R.id.btnRemove).performClick();
        waitFor(() -> photos.getChildCount() == 1);
        assertEquals(0, server.getUser("me").getJSONArray("gallery").length());
    }

    @Test
    public void activitiesAccordionSaveAndBack() throws Exception {
        SelectCategoriesActivity select = Robolectric.buildActivity(SelectCategoriesActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.lstActivities);
        // The list acts as an accordion: expanding group 1 collapses group 0.
        list.expandGroup(0);
        list.expandGroup(1);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));

        int group = 0;
        while (!"SPORTS".equals(list.getExpandableListAdapter().getGroup(group))) group++;
        list.expandGroup(group);
        View golf = list.getExpandableListAdapter().getChildView(group, 3, false, null, list);
        // Item clicks on an ExpandableListView use flat positions. The child's packed position is
        // therefore turned into a flat index, and child 3 is expected to be Golf.
        list.performItemClick(golf, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 3)), 0);
        // The right button saves the choice to the server and then finishes the activity.
        select.findViewById(R.id.btnRight).performClick();
        waitFor(select::isFinishing);

        assertTrue(server.getUser("me").getString("uCategory").contains("Golf"));
        // After the save the current user lists two categories.
        assertEquals(2, MeltaDorApp.getInstance().getCurrentUser(true).getCategoryList().size());
        assertTrue(AppPreference.isFilterChanged(app));

        // The flag is cleared so the second run can show that leaving with the left button does
        // not set it.
        AppPreference.setFilterChanged(app, false);
        SelectCategoriesActivity again = Robolectric.buildActivity(SelectCategoriesActivity.class).setup().get();
        again.findViewById(R.id.btnLeft).performClick();
        assertTrue(again.isFinishing());
        assertFalse(AppPreference.isFilterChanged(app));
    }

    @Test
    public void settingsOpenProfileTermsAboutAndDeleteAccount() throws Exception {
        MainActivity main = openProfile();
        // The profile's left button opens settings. idle(10) lets the fragment commit before view
        // looks it up by tag.
        view(main, "profile").findViewById(R.id.btnLeft).performClick();
        idle(10);
        View settings = view(main, "settings");

        // The settings photo opens UserActivity with the local user's own record.
        settings.findViewById(R.id.imgPhoto).performClick();
        Intent own = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("me", ((User) own.getSerializableExtra("user")).getId());

        settings.findViewById(R.id.btnTermsOfService).performClick();
        idle(10);
        WebView terms = (WebView) view(main, "termsofservice").findViewById(R.id.webView);
        // The terms page is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/terms.html", shadowOf(terms).getLastLoadedUrl());
        view(main, "termsofservice").findViewById(R.id.btnLeft).performClick();
        idle(10);

        settings.findViewById(R.id.btnAboutUs).performClick();
        idle(10);
        assertEquals(GlobalConstant.URL_ABOUT_US, shadowOf((WebView) view(main, "aboutus").findViewById(R.id.webView)).getLastLoadedUrl());

        // After OK, deleting the account finishes the activity. It also removes the user from the
        // server, clears the terms flag and the stored user id, and starts no other screen.
        settings.findViewById(R.id.btnDeleteAccount).performClick();
        confirm();
        waitFor(main::isFinishing);
        assertEquals(null, server.getUser("me"));
        assertFalse(AppPreference.getTCAgreed(app));
        assertEquals("", AppPreference.getUserId(app));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logoutClearsSessionAndShowsLogin() {
        // The count is read before the test, so only this logout's increment is checked.
        int logOuts = LoginManager.getInstance().getLogOutCount();
        MainActivity main = openProfile();
        // The profile's right button logs out after confirmation. The activity finishes at once
        // and LoginActivity starts next.
        view(main, "profile").findViewById(R.id.btnRight).performClick();
        confirm();
        assertTrue(main.isFinishing());
        assertEquals("", AppPreference.getUserId(app));
        assertEquals(logOuts + 1, LoginManager.getInstance().getLogOutCount());
        MeltaDorApp meltaDor = MeltaDorApp.getInstance();
        // Logging out also empties the local categories table.
        assertEquals(0, new com.meltador.app.models.handlers.CategoryDataHandler(meltaDor.getDbHelper(), meltaDor.getDatabase()).getAll().size());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
