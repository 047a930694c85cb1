/*
 * Each test starts its own portal process in a try-with-resources block, with a minimum version or
 * a failure flag, then logs in through the screen. The tests check the dialog, toast or started
 * intent that results, and the login requests the portal recorded. The version check runs before
 * the login, so a required update shows the update dialog and no GET /login is sent. Two tests
 * start no portal at all, so both the version file and the login are unreachable.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cyrotix.activity.MainActivity;
import com.cyrotix.service.AuthenticationCallback;
import com.cyrotix.service.ServiceRegistry;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The version check and the login where the portal stand-in refuses, serves no token, breaks the connection or is down. */
@RunWith(RobolectricTestRunner.class)
public class PortalFailureTest {

    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.cyrotix.mivo";

    /**
     * Waits up to 20 s for a dialog and checks that its title is the update dialog's exact text.
     */
    private static Dialog updateDialog() {
        assertTrue(App.runUntil(() -> App.showingDialog() != null, 20));
        Dialog dialog = App.showingDialog();
        assertEquals("App Update erforderlich", App.text(dialog, androidx.appcompat.R.id.alertTitle));
        return dialog;
    }

    @Test
    public void newerMinimumAsksForTheUpdateAndOpensTheStore() throws Exception {
        // 2.0.0 is above the app's own version, 1.3.0, and the first parts already decide it, 2 >
        // 1, so the app must ask for the update.
        try (Portal portal = Portal.start("2.0.0")) {
            MainActivity activity = App.login("anna@portal.example", "geheim123");
            ((androidx.appcompat.app.AlertDialog) updateDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Pressing the positive button must start a view intent for the store app's market
            // link; App.started waits up to 5 s for it.
            assertEquals(Uri.parse("market://details?id=com.cyrotix.mivo"), App.started(activity, 5).getData());
            assertEquals(0, portal.count("GET /login"));
        }
    }

    @Test
    public void malformedVersionFileAsksForTheUpdate() throws Exception {
        // A minimum that is not all numbers must also end in the update dialog, and no login may
        // be sent.
        try (Portal portal = Portal.start("1.x")) {
            App.login("anna@portal.example", "geheim123");
            updateDialog();
            assertEquals(0, portal.count("GET /login"));
        }
    }

    @Test
    public void unreachableVersionFileAsksForTheUpdateAndWithoutAStoreAppOpensTheStorePage() {
        // With checkActivities on, starting an intent that no activity resolves fails; only the
        // store web page gets a resolving activity, so the market intent cannot start and the web
        // page is expected instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);

        // No portal runs in this test, so the version file cannot be fetched.
        MainActivity activity = App.login("anna@portal.example", "geheim123");
        ((androidx.appcompat.app.AlertDialog) updateDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(Uri.parse(STORE_PAGE), App.started(activity, 5).getData());
    }

    @Test
    public void pageWithoutTokenOrCutShortIsAskedFourTimesThenTheLoginFails() throws Exception {
        // Both flags run in one test; resetting the toasts at each pass lets the count start from
        // zero again.
        for (String flag : new String[] {"--maintenance", "--cut-page"}) {
            ShadowToast.reset();
            try (Portal portal = Portal.start("1.3.0", flag)) {
                MainActivity activity = App.login("anna@portal.example", "geheim123");
                assertTrue(flag, App.runUntil(() -> ShadowToast.shownToastCount() > 0, 20));
                assertEquals(activity.getString(R.string.loginNotSuccess), ShadowToast.getTextOfLatestToast());
                // The login page is fetched four times without a usable token and never posted to,
                // then the login is reported as not successful.
                assertEquals(4, portal.count("GET /login"));
                assertEquals(0, portal.count("POST /login"));
            }
        }
    }

    @Test
    public void connectionLostOnTheLoginFormShowsLoginError() throws Exception {
        // With --drop-login the form is posted and the connection then breaks, which must give
        // loginError rather than loginNotSuccess.
        try (Portal portal = Portal.start("1.3.0", "--drop-login")) {
            MainActivity activity = App.login("anna@portal.example", "geheim123");
            assertTrue(App.runUntil(() -> ShadowToast.shownToastCount() > 0, 20));
            assertEquals(activity.getString(R.string.loginError), ShadowToast.getTextOfLatestToast());
            assertTrue(portal.count("POST /login") > 0);
        }
    }

    @Test
    public void portalDownFailsTheLogin() {
        // An AtomicReference because the callback may arrive on another thread while runUntil
        // polls it on this one.
        AtomicReference<String> outcome = new AtomicReference<>();
        // Calls the authentication service directly, without the screen, while no portal runs.
        ServiceRegistry.INSTANCE.authenticationService(RuntimeEnvironment.getApplication())
                .authenticate("anna@portal.example", "geheim123", new AuthenticationCallback() {
                    @Override public void loginSuccessful(List<String> cookies) { outcome.set("successful"); }
                    @Override public void loginFailed() { outcome.set("failed"); }
                    @Override public void loginError() { outcome.set("error"); }
                });
        assertTrue(App.runUntil(() -> outcome.get() != null, 20));
        // A portal that is down must give loginFailed, not loginError.
        assertEquals("failed", outcome.get());
    }
}
