/*
 * Runs the login screen: it checks the app version first, then signs the user in and opens the web
 * view. A login click checks that both fields are filled, then calls attemptLogin, which starts
 * VerifyVersionAsyncTask with this activity as the MyEventListener. onEventCompleted sends the
 * credentials to the authentication service. onEventFailed offers a store update instead. After a
 * successful login, the session cookie is stored, and the user may be asked about fingerprint
 * login and auto-login before WebViewActivity replaces this screen. Saved credentials can also
 * fill the form and submit it while onCreate runs.
 */
package com.cyrotix.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cyrotix.R
import com.cyrotix.helper.MyEventListener
import com.cyrotix.helper.VerifyVersionAsyncTask
import com.cyrotix.service.AuthenticationCallback
import com.cyrotix.service.ServiceRegistry
import java.util.stream.Collectors

abstract class AbstractMainActivity() : AppCompatActivity(), MyEventListener {

    companion object {
        private val TAG = "SupportVersionHelper"

        /**
         * This is held statically and is set only by setContext in onCreate, so attemptLogin and
         * onEventFailed throw UninitializedPropertyAccessException if they run before any instance
         * has been created.
         */
        private lateinit var context: Context

        fun setContext(con: Context) {
            context = con
        }

        lateinit var progressbar: ProgressBar
    }


    fun attemptLogin() {
        Log.i(TAG, "attemptLogin is called")
        // No authentication happens here; the credentials are only read and sent in
        // onEventCompleted.
        VerifyVersionAsyncTask(this, context).execute()
    }

    // implement the interface MyEventListener
    // to trigger this functions when some special event is called
    override fun onEventFailed() {
        Log.i(TAG, "onEventFailed")
        AlertDialog.Builder(context)
            .setTitle("App Update erforderlich")
            .setMessage("Bitte updaten Sie die App auf die neueste Version.")
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                try {
                    // Tries the Play Store app first; if no installed app handles the market
                    // scheme, startActivity throws ActivityNotFoundException and the same listing
                    // opens as a web page instead.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        println("Update required")
    }



    /**
     * Reads the fields again at this point, so the values sent are whatever the form holds now,
     * which may differ from what loginViewSubmit checked.
     */
    override fun onEventCompleted() {
        Log.i(TAG, "onEventCompleted is called")
        val emailEditText = findViewById<EditText>(R.id.loginViewEmail)
        val username = emailEditText.text.toString()

        val passwordEditText = findViewById<EditText>(R.id.loginViewPassword)
        val password = passwordEditText.text.toString()

        startLoading()

        // The authentication callbacks post all UI work through this main-looper handler, so it
        // runs on the UI thread whichever thread calls them.
        val handler = Handler(Looper.getMainLooper())

        ServiceRegistry.authenticationService(applicationContext).authenticate(username, password, object : AuthenticationCallback {
            override fun loginSuccessful(cookies: List<String>) {
                // Joins every cookie into a single preference string, e.g. ["a=1", "b=2"] becomes
                // "a=1::b=2".
                val cookie = cookies.stream().collect(Collectors.joining("::"))
                applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
                    .edit().putString("COOKIE", cookie).apply()

                // This is shared by both dialog paths and runs once the user has answered them.
                // Credentials are saved only if the service asks for it, and the web view is
                // opened last.
                val handlePersistenceAndLaunch: () -> Unit = {
                    if (ServiceRegistry.authenticationService(applicationContext).shouldPersistCredentials())
                        ServiceRegistry.keychainService(applicationContext).persistCredentials(username, password)

                    handler.post(object: Runnable {
                        override fun run() {
                            stopLoading()
                            goToWebView()
                        }
                    })
                }

                // Fingerprint support decides which question is asked first. The fingerprint
                // question can still lead on to the auto-login question.
                if (ServiceRegistry.authenticationService(applicationContext).biometricAvailable()) {
                    handler.post(object: Runnable {
                        override fun run() {
                            queryBiometrics(handlePersistenceAndLaunch)
                        }
                    })
                }
                else {
                    handler.post(object: Runnable {
                        override fun run() {
                            querySaveCredentials(handlePersistenceAndLaunch)
                        }
                    })
                }

            }

            override fun loginFailed() {
                handler.post(object: Runnable {
                    override fun run() {
                        stopLoading()
                        Toast.makeText(applicationContext, getString(R.string.loginNotSuccess), Toast.LENGTH_SHORT).show()
                    }
                })
            }

            override fun loginError() {
                handler.post(object: Runnable {
                    override fun run() {
                        stopLoading()
                        Toast.makeText(applicationContext, getString(R.string.loginError), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        })
    }

    /**
     * setContext must run before any version check or update dialog, because both use the static
     * context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
          progressbar = findViewById(R.id.main_progressbar)
        progressbar.visibility = View.GONE
        setContext(this)

        val authService = ServiceRegistry.authenticationService(this)


        val keychainService = ServiceRegistry.keychainService(this)
        val hasCredentials = keychainService.hasCredentials()

        // Both paths need stored credentials. If fingerprint login is enabled, it takes priority,
        // and a failed fingerprint check does not fall back to auto-login.
        if (authService.shouldBiometricLogin() && hasCredentials) {
            authService.fingerPrintAuthentication { isAuthenticated ->
                if (isAuthenticated) {
                    restoreCredentials()
                    loginViewSubmit()
                }
            }
        }
        else if (authService.shouldAutoLogin() && hasCredentials) {
            restoreCredentials()
            loginViewSubmit()
        }

        findViewById<Button>(R.id.loginViewSubmit).setOnClickListener {
            loginViewSubmit()
        }
    }


    /**
     * This only validates that the fields are filled; it sends nothing itself. An empty field gets
     * an error message and stops the attempt, and full fields go on to attemptLogin.
     */
    private fun loginViewSubmit() {


        // Reset errors.
        val emailEditText = findViewById<EditText>(R.id.loginViewEmail)
        val passwordEditText = findViewById<EditText>(R.id.loginViewPassword)
        emailEditText.setError(null)
        passwordEditText.setError(null)

        // Stores values at the time of the login attempt.
        val email = emailEditText.text.toString()
        val password = passwordEditText.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password, if the user entered one.

        if (email.isEmpty() || password.isEmpty()) {
            if (password.isEmpty()) {
                passwordEditText.error= getString(R.string.msgInvalidPassword)
                focusView = passwordEditText
                cancel = true
            }

            // The email check runs last, so when both fields are empty both show errors but the
            // email field receives focus.
            if (email.isEmpty()) {
                emailEditText.error= getString(R.string.msgInvalidEmail)
                focusView = emailEditText
                cancel = true
            }
            // Inside this branch at least one field is empty, so cancel is true and focusView is
            // non-null.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView!!.requestFocus()
            }
        }
            else {
                attemptLogin()
            }

        }
    private fun restoreCredentials() {
        val emailEditText = findViewById<EditText>(R.id.loginViewEmail)
        val passwordEditText = findViewById<EditText>(R.id.loginViewPassword)

        // Fills the visible fields, so loginViewSubmit and onEventCompleted then read the stored
        // credentials from the form.
        emailEditText.setText(ServiceRegistry.keychainService(applicationContext).getUsername())
        passwordEditText.setText(ServiceRegistry.keychainService(applicationContext).getPassword())
    }
    private fun startLoading() {
        val progressbar = findViewById<ProgressBar>(R.id.main_progressbar)
        progressbar.visibility = View.VISIBLE
    }

    fun stopLoading() {
        val progressbar = findViewById<ProgressBar>(R.id.main_progressbar)
        progressbar.visibility = View.GONE
    }

        /**
         * If a fingerprint preference is already stored, the dialog is skipped and the handler
         * runs at once. Otherwise, answering yes stores true and continues, and answering no
         * stores false and goes on to the auto-login question.
         */
        internal fun queryBiometrics(handler: () -> Unit) {
            if (ServiceRegistry.authenticationService(applicationContext).hasBiometricPreference()) {
                handler()
                return
            }

            val clickListener = getClickListener { answer ->
                ServiceRegistry.authenticationService(applicationContext).setBiometricLogin(answer)
                if (answer) {
                    handler()
                }
                else {
                    querySaveCredentials(handler)
                }
            }

            AlertDialog.Builder(this)
                .setMessage(getString(R.string.shouldUseFingerprint))
                .setNegativeButton(getString(R.string.yes), clickListener)
                .setPositiveButton(getString(R.string.no), clickListener)
                .show()
        }

        /**
         * The handler runs whatever the answer is; only the stored auto-login preference differs.
         * The dialog is shown only when no such preference exists yet.
         */
        internal fun querySaveCredentials(handler: () -> Unit) {
            if (ServiceRegistry.authenticationService(applicationContext).hasAutoLoginPreference()) {
                handler()
                return
            }

            val clickListener = getClickListener { answer ->
                ServiceRegistry.authenticationService(applicationContext).setAutoLogin(answer)
                handler()
            }

            AlertDialog.Builder(this)
                .setMessage(getString(R.string.shouldAutoLogin))
                .setNegativeButton(getString(R.string.yes), clickListener)
                .setPositiveButton(getString(R.string.no), clickListener)
                .show()
        }

        /**
         * Maps the negative button to true and the positive one to false; any other button code
         * leaves completion uncalled.
         */
        private fun getClickListener(completion: (Boolean) -> Unit): DialogInterface.OnClickListener {
            return object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    when (which) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            completion(true)
                        }

                        DialogInterface.BUTTON_POSITIVE -> {
                            completion(false)
                        }
                    }
                }
            }
        }


     protected fun goToWebView() {
        val intent = Intent(this, WebViewActivity::class.java)
        startActivity(intent)
        // Finishing removes the login screen from the back stack.
        finish()
     }
}
