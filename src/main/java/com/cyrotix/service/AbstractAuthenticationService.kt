/*
 * Implements the device-side part of AuthenticationService: a biometric prompt that reports its
 * outcome through a Boolean callback, and two login preferences kept in a private
 * SharedPreferences file. shouldPersistCredentials combines the two stored flags. The
 * has*Preference methods tell whether the user has chosen at all, since a missing key reads back
 * as false.
 */
package com.cyrotix.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.cyrotix.R
import com.cyrotix.activity.AbstractMainActivity
import com.cyrotix.util.CommonConstants

abstract class AbstractAuthenticationService(val applicationContext: Context) : AuthenticationService {

    companion object {
        val LOG_TAG = AbstractAuthenticationService::class.java.name

        /**
         * Keys inside the preference file named by CommonConstants.PREFERENCE_FILE_KEY; an absent
         * key means the user has not made that choice yet.
         */
        val AUTO_LOGIN_KEY = "autoLoginPreference"

        val BIOMETRIC_LOGIN_KEY = "biometricLoginPreference"
    }

    override fun fingerPrintAuthentication(callback: (Boolean) -> Unit) {

        // The main executor makes both callbacks below run on the main thread.
        val executor = ContextCompat.getMainExecutor(applicationContext)

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(applicationContext.getString(R.string.fingerPrintTitle))
                .setNegativeButtonText(applicationContext.getString(R.string.cancel))
                .build()

        val authCallback = object : BiometricPrompt.AuthenticationCallback() {

            // Also reached when the user taps the negative button or cancels, so the callback then
            // gets false. A rejected but retriable scan goes to onAuthenticationFailed, which is
            // not overridden, so the callback does not fire and the prompt stays open.
            override fun onAuthenticationError(errorCode: Int,
                                               errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Log.e(LOG_TAG, "Authentication Error: $errString")
                callback.invoke(false)
            }

            override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Log.d(LOG_TAG, "Authentication Success : $result")
                callback.invoke(true)
            }
        }

        // The context must actually be an AbstractMainActivity; otherwise this cast throws
        // ClassCastException.
        BiometricPrompt(applicationContext as AbstractMainActivity, executor, authCallback)
                .authenticate(promptInfo)
    }

    override fun shouldPersistCredentials(): Boolean {
        // True if either flag is on; for example, auto-login off with biometric login on still
        // gives true.
        return shouldAutoLogin() || shouldBiometricLogin()
    }

    override fun setAutoLogin(enabled: Boolean) {
        // apply writes to disk in the background, but the new value is readable from this process
        // right away.
        getSharedPreferences().edit().putBoolean(AUTO_LOGIN_KEY, enabled).apply()
    }

    override fun hasAutoLoginPreference(): Boolean {
        return getSharedPreferences().contains(AUTO_LOGIN_KEY)
    }

    override fun shouldAutoLogin(): Boolean {
        return getSharedPreferences().getBoolean(AUTO_LOGIN_KEY, false)
    }

    override fun setBiometricLogin(enabled: Boolean) {
        getSharedPreferences().edit().putBoolean(BIOMETRIC_LOGIN_KEY, enabled).apply()
    }

    override fun shouldBiometricLogin(): Boolean {
        return getSharedPreferences().getBoolean(BIOMETRIC_LOGIN_KEY, false)
    }

    override fun biometricAvailable(): Boolean {
        val biometricManager = BiometricManager.from(applicationContext)
        // Only logs the reason; status codes not listed here, such as a required security update,
        // are not logged.
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                Log.e("MY_APP_TAG", "No biometric features available on this device.")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                Log.e("MY_APP_TAG", "The user hasn't associated " +
                        "any biometric credentials with their account.")
        }
        // Returns true only for BIOMETRIC_SUCCESS; every other status gives false.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    override fun hasBiometricPreference(): Boolean {
        return getSharedPreferences().contains(BIOMETRIC_LOGIN_KEY)
    }

    private fun getSharedPreferences(): SharedPreferences {
        return applicationContext.getSharedPreferences(CommonConstants.PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
    }
}
