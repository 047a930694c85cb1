/*
 * Extracts the first capture group of a regex from page source, with presets for a Liferay auth
 * token and a form date field.
 */
package com.cyrotix.util

import android.util.Log
import com.cyrotix.service.AbstractLiferayAuthenticationService
import java.util.regex.Pattern

class RegexUtil {

    /**
     * The lazy (.+?) stops at the first closing quote, so Liferay.authToken = 'abc1' yields abc1.
     */
    private val tokenPattern: String = "Liferay.authToken = '(.+?)'"

    private val datePattern: String = "_58_formDate.*value=\"(.+?)\""

    fun matchAuthToken(source: String): String? {
        return match(tokenPattern, source)
    }

    fun matchFormDate(source: String): String? {
        return match(datePattern, source)
    }

    /**
     * When find() returns false, group(1) throws IllegalStateException, which becomes null; the
     * pattern is compiled anew on each call.
     */
    fun match(pattern: String, source: String): String? {
        val matcher = Pattern.compile(pattern).matcher(source)
        return try {
            matcher.find()
            matcher.group(1)
        } catch (e: IllegalStateException) {
            Log.e(AbstractLiferayAuthenticationService.TAG, "No Match", e)
            null
        }
    }
}
