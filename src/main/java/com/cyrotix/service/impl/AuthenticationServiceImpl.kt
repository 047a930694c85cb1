/*
 * Logs in to a Liferay portal in two HTTP steps. First a GET of the login page, whose body yields
 * an auth token and a form date by regex, then a POST of the credentials together with those two
 * values. authenticate starts the GET, retries it when either value is missing, and only then
 * calls login, which turns the POST response into a callback result. Both requests are enqueued on
 * client, so callbacks arrive on OkHttp threads, not the caller's.
 */
package com.cyrotix.service.impl

import android.content.Context
import android.util.Log

import com.cyrotix.R
import com.cyrotix.service.AbstractLiferayAuthenticationService
import com.cyrotix.service.AuthenticationCallback
import com.cyrotix.util.RegexUtil

import java.io.IOException

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody

class AuthenticationServiceImpl(applicationContext: Context) :AbstractLiferayAuthenticationService(applicationContext) {
    /**
     * Counts failed token extractions and is shared by every authenticate call on this instance.
     * It is reset to 0 whenever extraction succeeds or gives up.
     */
    var retries = 0

    override fun authenticate(login: String, password: String, callback: AuthenticationCallback) {
        extractAuthToken { authToken, formDate ->
            if (authToken == null || formDate == null) {
                // Retries while the counter is below 3. The counter goes 0, 1, 2, 3 across
                // retries, so at most four GETs run before loginFailed is reported.
                if (retries < 3) {
                    Log.d(TAG, "Couldnt find authToken or formDate! Retrying to extract!")
                    retries++
                    authenticate(login, password, callback)
                } else {
                    retries = 0
                    callback.loginFailed()
                }
            } else {
                retries = 0
                login(login, password, authToken, formDate, callback)
            }
        }
    }

    private fun login(username: String, password: String, authToken: String, formDate: String, callback: AuthenticationCallback) {
        // Field names carry the LoginPortlet namespace prefix. p_auth holds the token from
        // extractAuthToken, and rememberMe is always sent as true.
        val formBody: RequestBody = FormBody.Builder()
                .add("_com_liferay_login_web_portlet_LoginPortlet_formDate", formDate)
                .add("_com_liferay_login_web_portlet_LoginPortlet_saveLastPath", "false")
                .add("_com_liferay_login_web_portlet_LoginPortlet_doActionAfterLogin", "false")
                .add("_com_liferay_login_web_portlet_LoginPortlet_login", username)
                .add("_com_liferay_login_web_portlet_LoginPortlet_password", password)
                .add("_com_liferay_login_web_portlet_LoginPortlet_rememberMe", "true")
                .add("p_auth", authToken)
                .build()

        val loginPathPrefix = applicationContext.getString(R.string.login_path_prefix)
        val host = applicationContext.getString(R.string.host)

        // The host is the prefix and host resources joined with no separator, so any dot between
        // them must be part of the resources.
        val url = HttpUrl.Builder()
                .scheme(applicationContext.getString(R.string.protocol))
                .host(loginPathPrefix + host)
                .addPathSegment(applicationContext.getString(R.string.login_path_suffix))
                .addQueryParameter("p_p_id", "com_liferay_login_web_portlet_LoginPortlet")
                .addQueryParameter("p_p_lifecycle", "1")
                .addQueryParameter("p_p_state", "maximized")
                .addQueryParameter("p_p_mode", "view")
                .addQueryParameter(
                        "_com_liferay_login_web_portlet_LoginPortlet_javax.portlet.action",
                        "/login/login"
                )
                .addQueryParameter(
                        "_com_liferay_login_web_portlet_LoginPortlet_mvcRenderCommandName",
                        "/login/login"
                )
                .build()

        val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            // A transport failure is reported as loginError, kept apart from loginFailed, which
            // covers answers the server did send.
            override fun onFailure(call: okhttp3.Call, ex: IOException?) {
                Log.e(TAG, "Error during login", ex)
                callback.loginError()
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val code = response.code()
                Log.d(TAG, "HTTP status code: $code")
                // Redirect statuses count as success too. The result then depends only on whether
                // the response set at least one cookie, and those cookies are handed to the
                // caller.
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
                // Closing releases the connection, since no path here reads the body.
                response.close()
            }
        })
    }

    /**
     * Extracts authorization token and form date from a liferay instance.
     */
    private fun extractAuthToken(completion: (String?, String?) -> Unit) {
        val loginPathPrefix = applicationContext.getString(R.string.login_path_prefix)
        val host = applicationContext.getString(R.string.host)

        // Same address as the login POST but without the lifecycle, mode and action parameters, so
        // the portal renders the login page instead of processing a login.
        val longUrl = HttpUrl.Builder()
                .scheme(applicationContext.getString(R.string.protocol))
                .host(loginPathPrefix + host)
                .addPathSegment(applicationContext.getString(R.string.login_path_suffix))
                .addQueryParameter("p_p_id", "com_liferay_login_web_portlet_LoginPortlet")
                .addQueryParameter("p_p_state", "maximized")
                .addQueryParameter(
                        "_com_liferay_login_web_portlet_LoginPortlet_mvcRenderCommandName",
                        "/login/login"
                )
                .build()

        val request = Request.Builder()
                .url(longUrl)
                .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, ex: IOException?) {
                Log.e(TAG, "Error extracting AuthToken", ex)
                completion(null, null)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A missing body counts as a failed extraction and yields null for both values.
                val body = response.body() ?: return completion(null, null)

                // string() consumes and closes the body, so it can only be read once. A connection
                // lost while reading counts as a failed extraction, as onFailure does.
                val responseString = try {
                    body.string()
                } catch (ex: IOException) {
                    return completion(null, null)
                }

                // Each value is matched against the whole page with its own pattern resource.
                // Either result may be null, and authenticate retries if any is.
                val authToken = RegexUtil()
                        .match(applicationContext.getString(R.string.pattern_authToken), responseString)

                val formDate = RegexUtil()
                        .match(applicationContext.getString(R.string.pattern_datePattern), responseString)

                completion(authToken, formDate)
            }
        })
    }
}
