/*
 * Shares one portal process across all tests as a class rule, with minimum version 1.3.0 so that
 * the version check passes. A good login is answered no to both the fingerprint and the auto-login
 * question, then the test checks that the portal activity opens, that the session cookie is kept,
 * and that the preferences are recorded without credentials being stored. A wrong password must
 * end in a toast with no question asked.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.cyrotix.activity.MainActivity;
import com.cyrotix.activity.WebViewActivity;
import com.cyrotix.service.ServiceRegistry;
import com.cyrotix.service.impl.AuthenticationServiceImpl;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The native login against the portal stand-in, whose lowest supported version is the app's own. */
@RunWith(RobolectricTestRunner.class)
public class PortalLoginTest {

    @ClassRule
    public static final Portal portal = new Portal("1.3.0");

    @Test
    public void goodLoginKeepsTheSessionAsksTheQuestionsAndOpensThePortal() {
        MainActivity activity = App.login("anna@portal.example", "geheim123");
        // Robolectric's biometric manager stands for a device with a fingerprint sensor.
        App.answer(App.answer(null, R.string.shouldUseFingerprint, R.string.no), R.string.shouldAutoLogin, R.string.no);

        Intent started = App.started(activity, 10);
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The stored cookie, such as "JSESSIONID=abc; Path=/", is cut at the first ';' to
        // "JSESSIONID=abc", which must also be set in the WebView's CookieManager for the portal
        // host.
        String cookie = activity.getSharedPreferences("session", Context.MODE_PRIVATE).getString("COOKIE", "");
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));
        String session = cookie.substring(0, cookie.indexOf(';'));
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").contains(session));

        AuthenticationServiceImpl auth = ServiceRegistry.INSTANCE.authenticationService(activity);
        // The has methods show that both questions were answered; the should methods being false
        // show that both answers were no.
        assertTrue(auth.hasBiometricPreference() && auth.hasAutoLoginPreference());
        assertFalse(auth.shouldBiometricLogin() || auth.shouldAutoLogin());
        assertFalse(ServiceRegistry.INSTANCE.keychainService(activity).hasCredentials());
    }

    @Test
    public void wrongPasswordShowsLoginNotSuccess() {
        MainActivity activity = App.login("anna@portal.example", "falsch");
        assertTrue(App.runUntil(() -> ShadowToast.shownToastCount() > 0, 20));
        assertEquals(activity.getString(R.string.loginNotSuccess), ShadowToast.getTextOfLatestToast());
        // No dialog, because the questions only come after a successful login.
        assertEquals(null, App.showingDialog());
        assertTrue(portal.count("POST /login") > 0);
    }
}
