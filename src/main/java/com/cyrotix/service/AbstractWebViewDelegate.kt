/*
 * Default URL hooks for a WebView: no URL is claimed and nothing is injected. isExternal treats
 * only the configured host and its subdomains as internal, and subclasses override these hooks as
 * needed.
 */
package com.cyrotix.service

import android.content.Context
import android.net.Uri
import android.webkit.WebView

import com.cyrotix.R

abstract class AbstractWebViewDelegate(val applicationContext: Context) {

    open fun shouldOverrideUrlLoading(url: String): Boolean {
        return false
    }

    open fun isExternal(url: String): Boolean {
        // A URL without a host, such as a relative one, counts as external. With app host H, "H"
        // and "a.H" are internal but "xH" is external, because the suffix must start with a dot;
        // case is ignored.
        val urlHost = Uri.parse(url).host ?: return true
        val configuredHost = applicationContext.getString(R.string.host)
        val appHost = Uri.parse("${applicationContext.getString(R.string.protocol)}://$configuredHost").host ?: configuredHost
        return !(urlHost.equals(appHost, ignoreCase = true) || urlHost.endsWith(".$appHost", ignoreCase = true))
    }

    open fun injectJS(webView: WebView) {

    }
}
