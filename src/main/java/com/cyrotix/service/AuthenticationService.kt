/*
 * Declares the login contract: credential authentication reported through a callback, auto-login
 * and biometric preference flags with their getters, availability checks, and fingerprint
 * authentication that takes a Boolean callback.
 */
package com.cyrotix.service

interface AuthenticationService {
    fun authenticate(login: String, password: String, callback:AuthenticationCallback)

    fun setAutoLogin(enabled: Boolean)
    fun setBiometricLogin(enabled: Boolean)
    fun shouldAutoLogin(): Boolean
    fun shouldBiometricLogin(): Boolean

    fun shouldPersistCredentials():Boolean
    fun hasBiometricPreference():Boolean
    fun hasAutoLoginPreference():Boolean
    fun biometricAvailable():Boolean

    fun fingerPrintAuthentication(callback: (Boolean) -> Unit)

    interface FingerprintCallback {
        fun onError(errString: CharSequence, runDelayed: () -> Unit)
        fun onSuccess(runDelayed: () -> Unit)
    }
}
