/*
 * Stores, removes, checks and reads one saved username and password pair.
 */
package com.cyrotix.service

interface KeychainService {
    fun persistCredentials(username: String, password: String)
    fun removeCredentials()
    fun hasCredentials(): Boolean
    fun getUsername(): String?
    fun getPassword(): String?
}
