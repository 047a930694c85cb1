/*
 * Adds sign-up and password-reset buttons to the login screen; each one queues a URL in UrlQueue
 * and then opens the web view.
 */
package com.cyrotix.activity

import android.os.Bundle
import android.widget.Button
import com.cyrotix.R
import com.cyrotix.util.UrlQueue

class MainActivity : AbstractMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Button>(R.id.signUpButton).setOnClickListener {
            onSignUpPressed()
        }

        findViewById<Button>(R.id.resetButton).setOnClickListener {
            onResetPressed()
        }
    }

    private fun onSignUpPressed() {
        // Builds the URL from string resources as protocol, "://", host, then path; the path is
        // appended directly with no separator added.
        val url = "${getString(R.string.protocol)}://${getString(R.string.host)}${getString(R.string.signUpPath)}"
        UrlQueue.enqueue(url)
        goToWebView()
    }

    private fun onResetPressed() {
        val url = "${getString(R.string.protocol)}://${getString(R.string.host)}${getString(R.string.resetPath)}"
        UrlQueue.enqueue(url)
        goToWebView()
    }
}
