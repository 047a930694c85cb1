/*
 * Bridges java.net cookie handling onto the Android WebView cookie store, so cookies read or
 * written through this handler are the ones WebView itself uses.
 */
package com.cyrotix.service

import android.webkit.CookieManager

import java.net.CookieHandler
import java.net.URI

class WebviewCookieHandler : CookieHandler() {

    val cookieManager: CookieManager = CookieManager.getInstance()

    /**
     * Runs once at construction, before any get or put. It turns on file-scheme and general cookie
     * acceptance, then stores a cookie under the URL string COOKIE_SUPPORT.
     */
    init {
        CookieManager.allowFileSchemeCookies()
        CookieManager.setAcceptFileSchemeCookies(true)

        cookieManager.setAcceptCookie(true)
        cookieManager.setCookie("COOKIE_SUPPORT", "true")
    }

    override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
        // Get the cookies associated to a given URI
        val cookies = cookieManager.getCookie(uri.toString()) ?: ""

        // Return the cookie within a map
        val cookieMap = HashMap<String, List<String>>()

        // With no stored cookies, the map still holds one Cookie entry whose value is an empty
        // string.
        cookieMap["Cookie"] = listOf(cookies)

        return cookieMap
    }

    override fun put(uri: URI?, responseHeaders: Map<String?, List<String>>?) {
        // Store the cookies
        val uriString = uri.toString()

        if (responseHeaders != null) {
            for ((key, value) in responseHeaders) {
                // Only Set-Cookie and Set-Cookie2 headers, matched in any case, are stored, and
                // each value is set separately for the response URI.
                if (key.equals("Set-Cookie", ignoreCase = true) ||
                    key.equals("Set-Cookie2", ignoreCase = true)) {
                    for (cookie in value) {
                        cookieManager.setCookie(uriString, cookie)
                    }
                }
            }
        }
    }
}
