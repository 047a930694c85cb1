/*
 * Logs a user in by posting a login and password form to the configured host with OkHttp, then
 * judges the result by the Set-Cookie headers of the direct reply. Outcomes reach the caller
 * through AuthenticationCallback. Cookies pass through a JavaNetCookieJar built on
 * WebviewCookieHandler.
 */
package com.cyrotix.service

import android.content.Context
import android.util.Log

import com.cyrotix.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

abstract class AbstractLiferayAuthenticationService(applicationContext: Context) : AbstractAuthenticationService(applicationContext) {

    companion object {
        val TAG = AbstractLiferayAuthenticationService::class.java.name

        val HEADER_CONTENTTYPE = "Content-Type"

        val HEADER_ACCEPTENCODING = "Accept-Encoding"

        val HEADER_COOKIE = "Cookie"

        val HEADER_SETCOOKIE = "Set-Cookie"

        val MIME_FORMURL = "application/x-www-form-urlencoded"

        /**
         * Sent as Accept-Encoding, so the server is asked not to compress the response.
         */
        val ENCODING_IDENTITY = "identity"

        val COOKIE_COOKIESUPPORT = "COOKIE_SUPPORT=true"

        val FORM_FIELD_LOGIN = "login"

        val FORM_FIELD_PASSWORD = "password"
    }

    /**
     * Redirects are not followed, so a 3xx login reply is seen itself and its Set-Cookie headers
     * are read, rather than those of the page it points to.
     */
    val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .dns(DnsResolver())
            .cookieJar(JavaNetCookieJar(WebviewCookieHandler())).build()

    override fun authenticate(login: String, password: String, callback: AuthenticationCallback) {

        val formBody = FormBody.Builder()
                .add(FORM_FIELD_LOGIN, login)
                .add(FORM_FIELD_PASSWORD, password)
                .build()

        // add required headers and execute the request
        val request = Request.Builder()
                .url(buildLoginUrl())
                .addHeader(HEADER_CONTENTTYPE, MIME_FORMURL)
                .addHeader(HEADER_ACCEPTENCODING, ENCODING_IDENTITY)
                .addHeader(HEADER_COOKIE, COOKIE_COOKIESUPPORT)
                .post(formBody)
                .build()

        // enqueue returns at once; the callback methods run on an OkHttp worker thread, not the
        // main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                Log.e(TAG, "LOGIN ERROR", ex)
                callback.loginError()
            }

            override fun onResponse(call: Call, response: Response) {
                // A network IOException goes to loginError instead. A 2xx or 3xx reply with at
                // least one Set-Cookie gives loginSuccessful with those header values. The same
                // codes without cookies, or any other status such as 401, give loginFailed.
                val status = response.code()
                Log.d(TAG, "HTTP status code: $status")

                // check if login was successful by using the returned cookie
                if (response.isSuccessful || response.isRedirect) {
                    val cookies = response.headers().values(HEADER_SETCOOKIE)
                    Log.d(TAG, "Found ${cookies.size} cookies.")

                    if (cookies.isEmpty()) {
                        callback.loginFailed()
                    } else {
                        callback.loginSuccessful(cookies)
                    }
                } else {
                    Log.d(TAG, "Login failed: <${response.message()}>.")
                    callback.loginFailed()
                }
                // The body is never read; closing the response releases its connection.
                response.close()
            }
        })
    }

    /**
     * The same "<protocol>://<host>" root the WebView starts on, with no login path.
     */
    private fun buildLoginUrl() = "${applicationContext.getString(R.string.protocol)}://${applicationContext.getString(R.string.host)}"
}
