/*
 * Keeps one username and password in an encrypted SharedPreferences file, protected by the master
 * key obtained in the constructor. All methods read or edit that one file under two fixed keys.
 */
package com.cyrotix.service.impl

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.cyrotix.service.KeychainService

class KeychainServiceImpl(val applicationContext:Context) : KeychainService {
    private val masterKeyAlias: String

    private val USERNAME_KEY: String
    private val PASSWORD_KEY: String

    private var encryptedPrefs: SharedPreferences

    init {
        // The master key must exist before the preferences are created, since create takes its
        // alias.
        masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        USERNAME_KEY = "KeychainUsernameKey"
        PASSWORD_KEY = "KeychainPasswordKey"

        // Key names use deterministic AES256_SIV, so the same key always maps to the same stored
        // entry, while values use AES256_GCM.
        encryptedPrefs = EncryptedSharedPreferences.create(
                "encrypted_preferences",
                masterKeyAlias,
                applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    override fun persistCredentials(username: String, password: String) {
        encryptedPrefs.edit().run {
            putString(USERNAME_KEY, username)
            putString(PASSWORD_KEY, password)
            // apply writes to disk asynchronously, but later reads see the new values at once.
            apply()
        }
    }

    override fun removeCredentials() {
        encryptedPrefs.edit().run {
            remove(USERNAME_KEY)
            remove(PASSWORD_KEY)
            apply()
        }
    }

    override fun hasCredentials(): Boolean {
        // Both entries must be present; a lone username or password counts as no credentials.
        return encryptedPrefs.contains(USERNAME_KEY) && encryptedPrefs.contains(PASSWORD_KEY)
    }

    override fun getUsername(): String? {
        return encryptedPrefs.getString(USERNAME_KEY, null)
    }

    override fun getPassword(): String? {
        return encryptedPrefs.getString(PASSWORD_KEY, null)
    }
}
