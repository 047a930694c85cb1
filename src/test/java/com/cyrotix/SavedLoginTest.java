/*
 * Uses one shared portal process for all tests and reaches the app's saved state through the
 * registry's authentication and keychain services on the Robolectric application. Each test sets
 * preferences and stored credentials, launches MainActivity, and checks whether the app logs in by
 * itself, shows the biometric prompt first, or leaves the form empty. Because the portal is
 * shared, a test counts version-file requests before it launches and treats a rise in that count
 * as a login that started.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.widget.TextView;

import com.cyrotix.activity.MainActivity;
import com.cyrotix.activity.WebViewActivity;
import com.cyrotix.service.ServiceRegistry;
import com.cyrotix.service.impl.AuthenticationServiceImpl;
import com.cyrotix.service.impl.KeychainServiceImpl;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Auto-login and biometric login at start, with the credentials that an earlier login saved. */
@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {

    /**
     * The request line the portal prints when the app fetches the version file at the start of a
     * login.
     */
    private static final String VERSION_FILE = "GET /.well-known/latest-supported-version.json";

    @ClassRule
    public static final Portal portal = new Portal("1.3.0");

    private static AuthenticationServiceImpl auth() {
        return ServiceRegistry.INSTANCE.authenticationService(RuntimeEnvironment.getApplication());
    }

    private static KeychainServiceImpl keychain() {
        return ServiceRegistry.INSTANCE.keychainService(RuntimeEnvironment.getApplication());
    }

    private static String field(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 20 s for WebViewActivity and checks that no dialog shows, so no question was
     * asked on the way.
     */
    private static void assertOpensThePortalUnasked(MainActivity activity) {
        assertEquals(WebViewActivity.class.getName(), App.started(activity, 20).getComponent().getClassName());
        assertNull(App.showingDialog());
    }

    /**
     * The email field stays empty and the version file is not requested again within 2 s;
     * versionChecks is the count taken before the launch.
     */
    private static void assertSubmitsNothing(MainActivity activity, long versionChecks) {
        assertEquals("", field(activity, R.id.loginViewEmail));
        assertTrue(!App.runUntil(() -> portal.count(VERSION_FILE) > versionChecks, 2));
    }

    @Test
    public void autoLoginChosenAtTheFirstLoginLogsInByItselfAtTheNextStart() {
        // With no usable sensor the fingerprint question is skipped, so auto-login is the only
        // question after the first login.
        Shadow.<ShadowBiometricManager>extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.biometrics.BiometricManager.class)).setCanAuthenticate(false);
        MainActivity first = App.login("anna@portal.example", "geheim123");
        App.answer(null, R.string.shouldAutoLogin, R.string.yes);
        App.started(first, 20);
        // Choosing auto-login must store the password in the keychain, which the next launch
        // reads.
        assertEquals("geheim123", keychain().getPassword());

        MainActivity next = App.launch();
        assertEquals("anna@portal.example", field(next, R.id.loginViewEmail));
        assertOpensThePortalUnasked(next);
    }

    @Test
    public void autoLoginWithoutSavedCredentialsSubmitsNothing() {
        // Auto-login is on but no credentials are persisted in this test.
        auth().setAutoLogin(true);
        long versionChecks = portal.count(VERSION_FILE);
        assertSubmitsNothing(App.launch(), versionChecks);
    }

    @Test
    public void biometricLoginGoesFirstAndSubmitsOnceTheSensorAccepts() {
        // With biometric login and auto-login both on, the prompt must come first and the form
        // must stay empty until the sensor accepts.
        auth().setBiometricLogin(true);
        auth().setAutoLogin(true);
        keychain().persistCredentials("anna@portal.example", "geheim123");
        MainActivity activity = App.launch();
        App.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5);
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals(activity.getString(R.string.fingerPrintTitle), prompt.getTitle().toString());
        assertEquals(activity.getString(R.string.cancel), prompt.getNegativeButtonText().toString());
        assertEquals("", field(activity, R.id.loginViewEmail));

        // Only after the sensor accepts are both fields filled from the keychain and the form
        // submitted.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        App.runUntil(() -> field(activity, R.id.loginViewEmail).length() > 0, 5);
        assertEquals("geheim123", field(activity, R.id.loginViewPassword));
        assertOpensThePortalUnasked(activity);
    }

    @Test
    public void biometricErrorLeavesTheFormEmpty() {
        auth().setBiometricLogin(true);
        keychain().persistCredentials("anna@portal.example", "geheim123");
        long versionChecks = portal.count(VERSION_FILE);
        MainActivity activity = App.launch();
        App.runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5);
        // A user-cancelled error must leave the form empty and send no request.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        assertSubmitsNothing(activity, versionChecks);
    }
}
