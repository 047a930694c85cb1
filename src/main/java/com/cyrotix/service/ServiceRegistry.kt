/*
 * Builds the service objects. Each call creates a fresh instance from the given context, so
 * nothing is cached and two calls never share state such as a retry counter.
 */
package com.cyrotix.service

import android.content.Context

import com.cyrotix.service.impl.AuthenticationServiceImpl
import com.cyrotix.service.impl.KeychainServiceImpl
import com.cyrotix.service.impl.WebViewDelegate

object ServiceRegistry {
    fun authenticationService(applicationContext: Context): AuthenticationServiceImpl {
       return AuthenticationServiceImpl(applicationContext)
    }

    fun keychainService(applicationContext: Context): KeychainServiceImpl {
       return KeychainServiceImpl(applicationContext)
    }

    fun webViewDelegate(applicationContext: Context): WebViewDelegate {
        return WebViewDelegate(applicationContext)
    }
}
