/*
 * Hosts the app's WebView: onCreate attaches a WebViewController and enables JavaScript, then
 * loads either a URL taken from UrlQueue or the configured start page. Every link the page follows
 * passes through WebViewController.shouldOverrideUrlLoading. That method handles logout, hands
 * external and delegate-claimed URLs away, rewrites PDF links and reloads everything else itself
 * with a Referer header. The page callbacks share the isInitialized flag, so the progress bar only
 * covers the first page load.
 */
package com.cyrotix.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.cyrotix.R
import com.cyrotix.service.ServiceRegistry
import com.cyrotix.service.impl.WebViewDelegate
import com.cyrotix.util.UrlQueue

class WebViewActivity : AppCompatActivity() {

    companion object {
        private val TAG = WebViewActivity::class.java.toString()
    }

    /**
     * Stays false until the first onPageFinished; while it is false, each page start shows the
     * progress bar.
     */
    private var isInitialized = false

    /**
     * Supplies the URL checks and the JavaScript injection used by WebViewController;
     * ServiceRegistry creates it from this activity.
     */
    private val delegate = ServiceRegistry.webViewDelegate(this)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Must come after setContentView, because it looks up the WebView in the inflated layout.
        initCookieManager()

        // The client and JavaScript are set before any loadUrl, so the very first load already
        // reports to WebViewController.
        findViewById<WebView>(R.id.webview).webViewClient = WebViewController(this)
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true

        // Only a fresh start loads a URL; when the activity is recreated with saved state, nothing
        // is loaded here.
        if (savedInstanceState == null) {
            // instantiate the app the first time we get here
            if (UrlQueue.isEmpty()) {
                // With an empty queue the start page is "<protocol>://<host>", built from string
                // resources with no path; otherwise the next queued URL is loaded instead.
                findViewById<WebView>(R.id.webview).loadUrl("${getString(R.string.protocol)}://${getString(R.string.host)}")
            } else {
                findViewById<WebView>(R.id.webview).loadUrl(UrlQueue.dequeue())
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is always consumed: with history the WebView steps back, and without it
        // nothing happens, so back never closes this activity from here.
        if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (findViewById<WebView>(R.id.webview).canGoBack()) {
                findViewById<WebView>(R.id.webview).goBack()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initCookieManager() {
        // Lets pages in this WebView set and send cookies for domains other than the top-level
        // page.
        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.webview), true)
    }

    fun goBackToLogin() {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it instead
        // of stacking a new login screen. The login screen finishes when it opens this one, so this
        // one finishes itself too, and back does not return to the logged-out page.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    inner class WebViewController(private val context: WebViewActivity) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

            // The checks below run in a fixed order and each one returns true, so the WebView
            // never navigates on its own; the last branch reloads the URL itself.
            val url = request.url.toString()

            // Now make sure to also delete our Keychain credentials if we connect to the logout path
            if (url.contains(getString(R.string.server_logout_path))) {
                // Reached for any URL that contains the logout path anywhere in it; the logout
                // page itself is never loaded, because this branch returns true.
                ServiceRegistry.keychainService(applicationContext).removeCredentials()

                // goBackToLogin runs only from the completion callback, so the login screen opens
                // after the cookies are gone and not while the old session is still set.
                CookieManager.getInstance().removeAllCookies(object : ValueCallback<Boolean> {
                    override fun onReceiveValue(value: Boolean?) {
                        goBackToLogin()
                    }
                })
                return true
            }

            // External urls don't need to be opened in the Webview, but are opened in the external browser of the device.
            if (delegate.isExternal(url)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                return true
            }

            // Extension point for the delegate
            if (delegate.shouldOverrideUrlLoading(url)) {
                return true
            }

            // A plain substring test, so for example ".../report.pdf?x=1" matches; the document is
            // shown through a viewer page that takes the original URL, percent-encoded, as its url
            // parameter.
            if (isPdfContent(url)) {
                view.loadUrl("https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}")
                return true
            }

            // Any URL that reaches this point is loaded again with a fixed Referer header, which a
            // plain navigation would not carry.
            val additionalHeaders = HashMap<String, String>()
            additionalHeaders["Referer"] = "https://portal.example"
            view.loadUrl(url,additionalHeaders)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            Log.d(TAG, "onPageStarted")
            if (!isInitialized) {
                findViewById<ProgressBar>(R.id.webview_progressbar).visibility = View.VISIBLE
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            Log.d(TAG, "onPageFinished")
            // Only the first finished page hides the progress bar and sets the flag, while the
            // delegate's script is injected after every page.
            if (!isInitialized) {
                findViewById<ProgressBar>(R.id.webview_progressbar).visibility = View.GONE
                isInitialized = true
            }
            delegate.injectJS(view)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Load errors are only logged; no fallback page is shown.
            Log.e(TAG, "onReceivedError ${error.description}")
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Log.e(TAG, "onReceivedHttpError $errorResponse")
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            Log.e(TAG, "onReceivedSslError $error")
        }

        private fun isPdfContent(url: String): Boolean {
            return url.contains(".pdf")
        }
    }
}
