/*
 * Robolectric tests for the portal web screen: each test starts from a fresh WebViewActivity built
 * in openThePortal and then drives the activity's WebViewClient directly, through follow or the
 * page start and finish callbacks, without loading any real page. Outcomes are read back from
 * Robolectric shadows: the last URL and headers the WebView loaded, the next Intent started, and
 * the latest toast. saveSession and assertSessionGone bracket the logout and expiry cases,
 * checking that stored credentials and the portal cookie are cleared and that the screen hands
 * back to MainActivity.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrotix.activity.MainActivity;
import com.cyrotix.activity.WebViewActivity;
import com.cyrotix.service.ServiceRegistry;
import com.cyrotix.service.impl.WebViewDelegate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewScreenTest {

    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void openThePortal() {
        // Registered before setup() runs the activity's lifecycle, and again for every test,
        // because each Robolectric sandbox loads its own classes.
        device.AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    /**
     * The client the activity installed on the WebView, so tests can call its callbacks as the
     * WebView would.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Asks the client about a main-frame GET with a gesture to url; true means the client took
     * over the navigation itself, and each caller then reads the effect from the shadows.
     */
    private boolean follow(String url) {
        return client().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * Pops the next Intent the activity started, or null when there is none, so each call consumes
     * one.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The flag is tested with a bit mask because other flags may be set alongside
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void assertBackToLogin() {
        Intent login = started();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads a bundled asset as UTF-8 text so it can be compared with the script the WebView
     * evaluated.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Stores both credentials and a portal cookie so the logout and expiry tests can see that both
     * are removed.
     */
    private void saveSession() {
        ServiceRegistry.INSTANCE.keychainService(activity).persistCredentials("anna@portal.example", "geheim123");
        CookieManager.getInstance().setCookie("https://portal.example", "JSESSIONID=abc");
    }

    private void assertSessionGone() {
        assertFalse(ServiceRegistry.INSTANCE.keychainService(activity).hasCredentials());
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"));
        assertBackToLogin();
    }

    @Test
    public void signUpAndResetOpenTheirPagesInTheOrderPressed() {
        MainActivity login = App.launch();
        login.findViewById(R.id.signUpButton).performClick();
        login.findViewById(R.id.resetButton).performClick();
        // The two clicks queue their intents in click order, so the first popped intent must open
        // the sign-up path and the second the reset path; each intent is fed into a new
        // WebViewActivity to see which URL it loads.
        for (int path : new int[] {R.string.signUpPath, R.string.resetPath}) {
            Intent intent = shadowOf(login).getNextStartedActivity();
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals("https://portal.example" + page.getString(path),
                    shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        // Opening either page also finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void loadsThePortalShowsTheSpinnerOnceInjectsTheScriptsAndBackStaysOnTheScreen() throws Exception {
        assertEquals("https://portal.example", shadowOf(webView).getLastLoadedUrl());
        View spinner = activity.findViewById(R.id.webview_progressbar);
        client().onPageStarted(webView, "https://portal.example", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        client().onPageFinished(webView, "https://portal.example");
        assertEquals(View.GONE, spinner.getVisibility());
        // After the first page finishes, a WebViewDelegate is exposed to page scripts as Android
        // and Banner.js is the last script run; SessionTimeout.js is only checked for its call to
        // Android.sessionDidExpire.
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebViewDelegate);
        assertEquals(asset("Banner.js"), shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(asset("SessionTimeout.js").contains("Android.sessionDidExpire()"));
        // A second page start leaves the spinner hidden, so it shows only during the first load.
        client().onPageStarted(webView, "https://portal.example/web/guest/home", null);
        assertEquals(View.GONE, spinner.getVisibility());

        // Back steps through the WebView's history when it can; with no history the key is still
        // consumed, goBack is not called again and the activity stays open.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutRemovesTheSessionAndReturnsToLoginBeforeAnyOtherRule() {
        saveSession();
        // The logout path is matched even on a host outside the portal, which would otherwise open
        // the browser, so logout has to be checked first.
        assertTrue(follow("https://other.example/c/portal/logout"));
        assertSessionGone();
    }

    @Test
    public void portalAndListedLinksStayInTheAppWithTheReferer() {
        // Both the portal's www host and a listed domain load inside the WebView with the portal
        // root as Referer, and no browser intent is started.
        for (String url : new String[] {"https://www.portal.example/web/guest/home", "https://site01.example/news"}) {
            assertTrue(follow(url));
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
            assertEquals("https://portal.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        }
        assertNull(started());
    }

    @Test
    public void otherHostsOpenTheBrowserBeforeTheDelegateIsAsked() {
        // An outside host wins even with the after-reset path, so the browser gets the exact URL
        // and no toast is shown.
        String url = "https://other.example" + activity.getString(R.string.afterResetPath);
        assertTrue(follow(url));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void afterResetAndSignUpPagesReturnToLoginWithTheirMessage() {
        // Each pair is a page path and the toast text expected when that path is reached on the
        // portal host.
        int[][] cases = {{R.string.afterResetPath, R.string.resetPasswordMsg}, {R.string.afterSignUpPath, R.string.createAccountMsg}};
        for (int[] page : cases) {
            assertTrue(follow("https://portal.example" + activity.getString(page[0])));
            assertEquals(activity.getString(page[1]), ShadowToast.getTextOfLatestToast());
            assertBackToLogin();
        }
    }

    @Test
    public void pdfLinksLoadThroughTheViewer() {
        assertTrue(follow("https://portal.example/documents/plan.pdf"));
        // The whole original URL becomes the viewer's url parameter, percent-encoded: ':' turns
        // into %3A and each '/' into %2F.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fportal.example%2Fdocuments%2Fplan.pdf",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void portalHostListedDomainsAndTheirSubdomainsAreInTheApp() {
        WebViewDelegate delegate = ServiceRegistry.INSTANCE.webViewDelegate(activity);
        for (String url : new String[] {"https://portal.example/", "https://WWW.Portal.example/a", "https://site01.example",
                "https://news.site21.example/a"}) {
            // Matching ignores case and accepts subdomains of listed domains.
            assertFalse(url, delegate.isExternal(url));
        }
        // A host that only ends with a listed name, as xsite01.example does, and a URL with no
        // host both count as external.
        for (String url : new String[] {"https://xsite01.example/", "https://notportal.example/", "relative/path"}) {
            assertTrue(url, delegate.isExternal(url));
        }
    }

    @Test
    public void expiredSessionRemovesItAndReturnsToLogin() {
        saveSession();
        // The page must finish first, as that is when the Android interface is attached; the test
        // then calls sessionDidExpire directly, as SessionTimeout.js would.
        client().onPageFinished(webView, "https://portal.example");
        ((WebViewDelegate) shadowOf(webView).getJavascriptInterface("Android")).sessionDidExpire();
        assertSessionGone();
    }
}
