package com.cyrotix.service

/**
 * interface used for the callback after the login call
 */
interface AuthenticationCallback {

    /**
     * Receives the raw Set-Cookie header values of the login response. The list is never empty.
     */
    fun loginSuccessful(cookies: List<String>)

    fun loginFailed()

    fun loginError()
}
