/*
 * Enumerates three login outcomes: success, rejected credentials, or error.
 */
package com.cyrotix.service

enum class AuthenticationStatus {
    SUCCESSFUL, INVALID_CREDENTIALS, ERROR
}
