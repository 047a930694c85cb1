/*
 * Customizes the app's WebView by injecting two bundled scripts and exposing itself to page
 * JavaScript as Android, so a page can report an expired session; that report clears stored
 * credentials and cookies and returns to login. URL loads that contain the reset-password or
 * sign-up paths are intercepted to show a toast and go back to login. A host list decides which
 * links stay inside the app. Both return-to-login paths cast the application context to
 * WebViewActivity, so this delegate relies on being built with that activity.
 */
package com.cyrotix.service.impl

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.cyrotix.R
import com.cyrotix.activity.WebViewActivity
import com.cyrotix.service.AbstractWebViewDelegate
import com.cyrotix.service.ServiceRegistry
import java.io.BufferedReader
import java.io.InputStreamReader

class WebViewDelegate(applicationContext: Context) :
    AbstractWebViewDelegate(applicationContext) {

    companion object {
        private val TAG = WebViewDelegate::class.java.toString()
    }

    override fun injectJS(webView: WebView) {
        // Only methods marked @JavascriptInterface, here sessionDidExpire, can be called from page
        // script through the Android name.
        webView.addJavascriptInterface(this, "Android")
        // The scripts are evaluated in this order, and a failure loading one is only logged, so
        // the other still runs.
        inject("SessionTimeout.js", webView)
        inject("Banner.js", webView)
    }

    private fun inject(jsFilename: String, webView: WebView) {
        // Reads the whole asset as text; any exception, such as a missing file, yields null, so
        // nothing is evaluated.
        val jsFile = try {
            applicationContext.assets.open(jsFilename).bufferedReader()
                .use { reader -> reader.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "Couldnt load Java Script")
            null
        }
        jsFile?.let { js ->
            Log.d(TAG, "Java Script loaded $js")
            // The callback receives the script's result as a JSON string and only logs it.
            webView.evaluateJavascript(js) { Log.d(TAG, "JS ValueCallback: $it") }
        }
    }

    @JavascriptInterface
    fun sessionDidExpire() {
        Log.d(TAG, "Session did Expire")
        // Credentials go first; moving to login waits for the asynchronous cookie-removal
        // callback, so login starts without the old session cookies.
        ServiceRegistry.keychainService(applicationContext).removeCredentials()
        CookieManager.getInstance().removeAllCookies {
            (applicationContext as WebViewActivity).goBackToLogin()
        }
    }

    override fun shouldOverrideUrlLoading(url: String): Boolean {
        val afterResetPath =
            applicationContext.getString(R.string.afterResetPath)
        // Returning true tells the WebView the URL was handled and must not load, while false lets
        // it load normally; the check is a substring match, so the path anywhere in the URL, even
        // in a query, triggers it.
        if (url.contains(afterResetPath)) {
            val resetPasswordMsg = applicationContext.getString(R.string.resetPasswordMsg)
            backToLoginWithToast(resetPasswordMsg)
            return true
        }
        val afterSignUpPath = applicationContext.getString(R.string.afterSignUpPath)
        if (url.contains(afterSignUpPath)) {
            val createAccountMsg = applicationContext.getString(R.string.createAccountMsg)
            backToLoginWithToast(createAccountMsg)
            return true
        }
        return false
    }

    override fun isExternal(url: String): Boolean {
        val domainsToKeepInApp = listOf(
            "site01.example",
            "site02.example",
            "site03.example",
            "site04.example",
            "site05.example",
            "site06.example",
            "site07.example",
            "site08.example",
            "site09.example",
            "site10.example",
            "site11.example",
            "site12.example",
            "site13.example",
            "site14.example",
            "site15.example",
            "site16.example",
            "site17.example",
            "site18.example",
            "site01.example",
            "site02.example",
            "site03.example",
            "site04.example",
            "site05.example",
            "site06.example",
            "site08.example",
            "site10.example",
            "site11.example",
            "site12.example",
            "site13.example",
            "site14.example",
            "site15.example",
            "site19.example",
            "site20.example",
            "site21.example"
        )
        // A URL with no host, such as a mailto: link, counts as external.
        val host = Uri.parse(url).host ?: return true
        domainsToKeepInApp.forEach {
            // For example, shop.site05.example ends with .site05.example and stays in the app,
            // while site05.example.other matches no entry and falls through to the base check.
            if (host.equals(it, ignoreCase = true) ||
                host.endsWith(".$it", ignoreCase = true)
            ) return false
        }
        // The configured portal host and its subdomains stay in the app as well.
        return super.isExternal(url)
    }

    /**
     * The toast uses the application context, so it still shows while the activity navigates back
     * to login.
     */
    private fun backToLoginWithToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        (applicationContext as WebViewActivity).goBackToLogin()
    }
}
