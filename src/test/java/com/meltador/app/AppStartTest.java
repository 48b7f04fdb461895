/*
 * Builds LoginActivity under Robolectric and checks, once TestSupport.idle has let the splash
 * delay pass, when the login button and the terms dialog appear. It also checks what agreeing or
 * disagreeing stores, that leaving early shows no dialog, and that a saved user with no server to
 * reach is sent away with a toast. Robolectric starts each test with empty preferences, so the
 * terms are unagreed at first.
 */
package com.meltador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.meltador.app.activities.LoginActivity;
import com.meltador.app.dialogs.TermsAndConditionsDialog;
import com.meltador.app.preferences.AppPreference;

import static com.meltador.app.TestSupport.idle;
import static com.meltador.app.TestSupport.storeUser;
import static com.meltador.app.TestSupport.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash: the login button, the terms and entering the app for a saved user. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashShowsLoginButtonAndTermsUntilAgreed() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View loginLayout = activity.findViewById(R.id.layoutLoginBtn);
        assertEquals(View.INVISIBLE, loginLayout.getVisibility());
        // After 2600 ms the button is visible and, with the terms not yet agreed, the terms dialog
        // is the latest one shown.
        idle(2600);
        assertEquals(View.VISIBLE, loginLayout.getVisibility());
        TermsAndConditionsDialog dialog = (TermsAndConditionsDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnAgree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppPreference.getTCAgreed(app));

        // A second splash after agreeing must show no new dialog, so the count of shown dialogs
        // stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle(2600);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void disagreeClosesTheScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(2600);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDisagree).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(AppPreference.getTCAgreed(app));
    }

    @Test
    public void leavingAsTheLoginButtonSlidesInShowsNoTerms() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // Left as soon as the login button starts to slide in.
        View loginLayout = controller.get().findViewById(R.id.layoutLoginBtn);
        // Runs main-looper tasks one at a time until the slide-in animation is attached, capped at
        // 100 so the loop cannot spin if none starts.
        for (int i = 0; i < 100 && loginLayout.getAnimation() == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        controller.get().finish();
        // Pausing, stopping and destroying the finished activity before the delay passes must keep
        // the terms dialog from ever showing.
        controller.pause().stop().destroy();
        idle(2600);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedUserEntersAppAndNoServerClosesWithToast() throws Exception {
        // No server runs in this test, so the request for the saved user fails; the screen closes
        // with the server error toast and starts nothing.
        storeUser("1001");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(2100);
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
