/*
 * These Robolectric tests drive MainActivity against a StubServer listening at the app's
 * configured server URL, covering the mates list, the chat screen and the block list. Each test
 * first sets up server data with server.call, then builds the activity and works its views by
 * clicking. It asserts on both the widgets and the server's own answers. The fields server and
 * controller are created fresh for each test: setUp fills server, openMates fills controller, and
 * stopServer shuts the server down. Background loads finish on their own schedule, so every check
 * that depends on one first polls with waitFor.
 */
package com.meltador.app;

import static com.meltador.app.TestSupport.idle;
import static com.meltador.app.TestSupport.storeUser;
import static com.meltador.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.app.activities.MainActivity;
import com.meltador.app.models.ChatMessage;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.server.StubServer;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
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
import org.robolectric.util.ReflectionHelpers;

/** Mates, chat and the block list against the server. */
@RunWith(RobolectricTestRunner.class)
public class MatesChatTest {

    /**
     * Resolves strings and preferences in the same application the activity runs in, so values set
     * here are the ones the screens read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Set only by openMates; the chat test keeps it to pause, stop and restart the activity while
     * a send is in flight.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The stub binds to the same URL the app reads from resources, so the app's requests reach
        // it without any other setup.
        server = new StubServer(app.getString(R.string.SERVER_URL)).start();
        server.call("POST", "user/signup", "uID", "me", "uFirstName", "Ann");
        server.call("POST", "user/signup", "uID", "bo", "uFirstName", "Bo");
        // Both accounts exist on the server before the local user is stored as "me", so any screen
        // opened later can load Bo as the other party.
        storeUser("me");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Adds the meeting from each side, both with mType 2. It runs before any screen opens so that
     * the first mates load already sees the pair.
     */
    private void makeMates() throws Exception {
        server.call("POST", "meet/add", "uID", "me", "mUID", "bo", "mType", "2", "uName", "Ann");
        server.call("POST", "meet/add", "uID", "bo", "mUID", "me", "mType", "2", "uName", "Bo");
    }

    private MainActivity openMates() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The mates fragment hides its progress bar when its first load ends, so callers get a
        // list that is already filled. If the tag lookup fails, this throws a NullPointerException
        // instead of waiting.
        waitFor(() -> fragmentView(main, "mates").findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return main;
    }

    /**
     * Looks a fragment up by its tag and returns its root view. A missing tag throws a
     * NullPointerException rather than returning null.
     */
    private static View fragmentView(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static ListView list(View parent, int id) {
        return (ListView) parent.findViewById(id);
    }

    @Test
    public void matesListShowsMateWithUnreadMessageAndTabClearsBadge() throws Exception {
        makeMates();
        server.call("POST", "message/send", "uID", "bo", "touID", "me", "mText", "Run at 7?", "uName", "Bo");
        // The count is stored before the activity is built, so the badge view shows it from the
        // first draw.
        AppPreference.setBadgeCount(app, 2);

        MainActivity main = openMates();
        assertEquals("2", ((TextView) main.findViewById(R.id.txtBadge)).getText().toString());
        ListView mates = list(fragmentView(main, "mates"), R.id.lstMates);
        assertEquals(2, mates.getAdapter().getCount());  // Bo and the no-mates footer
        // Building the row straight from the adapter with no recycled view checks the bound text
        // without waiting for the list's layout.
        View row = mates.getAdapter().getView(0, null, mates);
        assertEquals("Bo", ((TextView) row.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtLastMessage).getVisibility());
        assertEquals("Run at 7?", ((TextView) row.findViewById(R.id.txtLastMessage)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtConnectTime)).getText().toString().startsWith("Connected "));

        // Opening the mates tab must clear the count at three points: in the stored preference, in
        // the visible badge, and in a broadcast carrying badge_count.
        main.findViewById(R.id.tabMates).performClick();
        assertEquals(0, AppPreference.getBadgeCount(app));
        assertEquals(View.GONE, main.findViewById(R.id.txtBadge).getVisibility());
        // Earlier broadcasts may already be recorded, so only the most recent one is checked.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(0, badge.getIntExtra("badge_count", -1));

        // The header's right button shares through a chooser, which wraps an ACTION_SEND intent as
        // its EXTRA_INTENT.
        fragmentView(main, "mates").findViewById(R.id.btnRight).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void noMatesShowsRowAndRefreshLoadsNewMate() throws Exception {
        MainActivity main = openMates();
        View mates = fragmentView(main, "mates");
        // With no mates on the server, the empty-state layout is shown.
        assertEquals(View.VISIBLE, mates.findViewById(R.id.layoutNoData).getVisibility());
        // A tap on the no-mates row opens nothing.
        main.findViewById(R.id.tabMates).performClick();
        // Lets the tab click and layout settle so that the list has a real child at position 0
        // with a size and a place on screen.
        idle(100);
        View row = list(mates, R.id.lstMates).getChildAt(0);
        // A down and an up are dispatched at the row's window position, 10 px in from the left and
        // at half its height. The list's own touch handling decides the click, instead of
        // performItemClick forcing one.
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 10, at[1] + row.getHeight() / 2f, 0));
        }
        // Gives any fragment transaction the tap might start time to commit before checking that
        // no chat appeared.
        idle(1000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("chat"));

        // The mates are added only after the first load, so the swipe refresh is the only thing
        // that can show them.
        makeMates();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mates.findViewById(R.id.swipe_container);
        // The refresh listener lives in a private field, so reflection stands in for the swipe
        // gesture. setRefreshing(true) first makes the waitFor below wait for the spinner to stop.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(View.GONE, mates.findViewById(R.id.layoutNoData).getVisibility());
        // Two entries means Bo plus the footer.
        assertEquals(2, list(mates, R.id.lstMates).getAdapter().getCount());
    }

    @Test
    public void chatLoadsHistorySendsAndRefusesEmptyText() throws Exception {
        makeMates();
        server.call("POST", "message/send", "uID", "bo", "touID", "me", "mText", "Hello", "uName", "Bo");
        server.call("POST", "message/send", "uID", "me", "touID", "bo", "mText", "Hi Bo", "uName", "Ann");
        MainActivity main = openMates();
        ListView mates = list(fragmentView(main, "mates"), R.id.lstMates);
        // Clicking the first mate opens a fragment tagged "chat". idle(10) lets that transaction
        // commit so the tag lookup below finds it.
        mates.performItemClick(mates.getChildAt(0), 0, 0);
        idle(10);
        View chat = fragmentView(main, "chat");
        ListView chats = list(chat, R.id.lstChats);
        waitFor(() -> chats.getAdapter().getCount() == 3);  // two messages and the footer
        List<ChatMessage> history = chatData(chats);
        assertEquals("Hello", history.get(0).getmText());
        // isMessageFrom is false for Bo's message and true for the one the local user sent.
        assertFalse(history.get(0).isMessageFrom());
        assertTrue(history.get(1).isMessageFrom());

        // With the input empty, the send button only shows the validation toast.
        chat.findViewById(R.id.btnSendMessage).performClick();
        assertEquals(app.getString(R.string.valid_msg_input_message), ShadowToast.getTextOfLatestToast());

        EditText input = (EditText) chat.findViewById(R.id.edtNewMessage);
        input.setText("See you there");
        chat.findViewById(R.id.btnSendMessage).performClick();
        // chatData counts messages without the footer. Three here means the two loaded messages
        // plus the one just sent.
        waitFor(() -> chatData(chats).size() == 3);
        assertEquals("See you there", chatData(chats).get(2).getmText());
        // After a successful send the input is emptied.
        assertEquals("", input.getText().toString());
        // Loading from Bo's side returns all three messages in order, with the newest last.
        JSONArray onServer = server.call("GET", "message/load", "uID", "bo", "touID", "me");
        assertEquals(3, onServer.length());
        assertEquals("See you there", onServer.getJSONObject(2).getString("mText"));

        // A send while the screen is stopped keeps the showing dialog, so the answers dismiss it.
        input.setText("On my way");
        // The first send leaves its progress dialog showing while the activity is stopped. The
        // second send happens while stopped.
        chat.findViewById(R.id.btnSendMessage).performClick();
        controller.pause().stop();
        input.setText("Here");
        chat.findViewById(R.id.btnSendMessage).performClick();
        controller.start().resume();
        // Five messages means both sends reached the list after resume, and the last dialog shown
        // has been dismissed.
        waitFor(() -> chatData(chats).size() == 5);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @SuppressWarnings("unchecked")
    private static List<ChatMessage> chatData(ListView chats) {
        // The footer makes the list wrap its adapter in a HeaderViewListAdapter. Unwrapping it
        // reaches the ChatListAdapter's data, which holds messages only.
        android.widget.HeaderViewListAdapter adapter = (android.widget.HeaderViewListAdapter) chats.getAdapter();
        return ((com.meltador.app.adapters.ChatListAdapter) adapter.getWrappedAdapter()).getListData();
    }

    @Test
    public void blockFromChatRemovesMateAndBlockListUnblocks() throws Exception {
        makeMates();
        // Bo's second signup gives Bo a latitude of 0.1 and a longitude of 0. That is about 6.9
        // statute miles of latitude, and the profile below expects "7 miles away".
        server.call("POST", "user/signup", "uID", "bo", "uLat", "0.1", "uLog", "0");
        MainActivity main = openMates();
        ListView mates = list(fragmentView(main, "mates"), R.id.lstMates);
        mates.performItemClick(mates.getChildAt(0), 0, 0);
        idle(10);
        Fragment chat = main.getSupportFragmentManager().findFragmentByTag("chat");
        // The new message is sent only after the chat's load ends, so it arrives unread and after
        // the history.
        waitFor(() -> chat.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        server.call("POST", "message/send", "uID", "bo", "touID", "me", "mText", "Still on?", "uName", "Bo");

        // The chat's right button asks for confirmation in an AlertDialog, and its positive button
        // blocks Bo.
        chat.getView().findViewById(R.id.btnRight).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Blocking closes the chat fragment, and the mates list then keeps only its footer.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("chat") == null);
        assertEquals(1, mates.getAdapter().getCount());  // only the footer is left
        // The server keeps the mates entry but with flag "2".
        assertEquals("2", server.call("GET", "meet/mates", "uID", "me").getJSONObject(0).getString("flag"));
        // The blocked chat's unread message no longer counts.
        assertEquals(0, server.call("GET", "user/checkbadge", "uID", "me").getJSONObject(0).getInt("message_badge"));

        // Reaches the block list through the profile tab and its settings button. Each idle(10)
        // lets a fragment transaction commit before the next tag lookup.
        main.findViewById(R.id.tabProfile).performClick();
        fragmentView(main, "profile").findViewById(R.id.btnLeft).performClick();
        idle(10);
        fragmentView(main, "settings").findViewById(R.id.btnBlockList).performClick();
        idle(10);
        View blockList = fragmentView(main, "blocklist");
        ListView blocked = list(blockList, R.id.lstBlockUsers);
        waitFor(() -> blocked.getAdapter().getCount() == 1);
        View row = blocked.getAdapter().getView(0, null, blocked);
        assertEquals("Bo", ((TextView) row.findViewById(R.id.txtUserName)).getText().toString());
        // Tapping the photo starts an activity whose "user" extra is the serialized User.
        row.findViewById(R.id.imgPhoto).performClick();
        User shown = (User) shadowOf(main).getNextStartedActivity().getSerializableExtra("user");
        assertEquals("7 miles away", shown.getDistanceString(app, false));
        // Unblocking empties the list, and the server's block list entry changes to flag "2".
        row.findViewById(R.id.btnUnblock).performClick();
        waitFor(() -> blocked.getAdapter().getCount() == 0);
        assertEquals("2", server.call("GET", "user/blocklist", "uID", "me").getJSONObject(0).getString("flag"));
    }

    @Test
    public void chatTimesAreShownInTheLocalZone() {
        // The default time zone is global to the JVM, so it is restored in finally even if an
        // assertion fails.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            ChatMessage message = new ChatMessage();
            message.setmTime("2026-01-05 15:30:00");
            // The stored 15:30 is read as UTC and shown in New York time, which is UTC-5 in
            // January: 15:30 minus 5 hours gives 10:30 AM, formatted as month-day and a 12-hour
            // time.
            assertEquals("01-05 10:30 AM", message.getMessageTime());
            message.setmTime("not a time");
            // Text that cannot be parsed gives an empty string instead of an exception.
            assertEquals("", message.getMessageTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
