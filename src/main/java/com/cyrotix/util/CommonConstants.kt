/*
 * Shared names for the preferences file, the Android keystore provider and the keychain key alias.
 */
package com.cyrotix.util

object CommonConstants {
    val PREFERENCE_FILE_KEY: String = "com.cyrotix.android"
    val ANDROID_KEYSTORE: String = "AndroidKeyStore"
    val KEYCHAIN_KEY_ALIAS: String = "KeychainKeyAlias"
}
