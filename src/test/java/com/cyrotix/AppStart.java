/*
 * Drives the app under Robolectric from system properties, printing what a user would see at each
 * step. start launches MainActivity and prints its views, and if an email, password or button is
 * given it fills the fields, presses the button and hands over to follow. follow waits for the app
 * to react and answers biometric prompts and dialogs from one shared answer queue until a reaction
 * needs no answer; then it prints the last toast, the screen and any started activity. With
 * restart, MainActivity is launched again in the same process and the leftover answers carry over.
 */
package com.cyrotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyrotix.activity.MainActivity;
import com.cyrotix.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The app's start: Robolectric is its host. Run by the README's start command
 * (mvn test -Dtest=AppStart [-Demail=… -Dpassword=…] [-Dpress=BUTTON_ID] [-Danswer=yes|no,…] [-Drestart]);
 * it launches MainActivity as the launcher does, prints what the screen shows, types and presses as
 * a user would, answers each question (the last answer repeats), and prints what the app answers;
 * -Drestart launches MainActivity once more in the same process, as a user starts the app again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * How long follow waits for each reaction before it reports that none came and goes on to
     * print the screen anyway.
     */
    private static final int SECONDS = 30;

    @Test
    public void start() {
        MainActivity activity = App.launch();
        System.out.println(App.describe(activity));

        String email = System.getProperty("email");
        String password = System.getProperty("password");
        String press = System.getProperty("press");
        // Without the property, "".split(",") gives one empty answer, so prompts and dialogs are
        // printed but left unanswered; "yes,no" gives the queue [yes, no].
        Deque<String> answers = new ArrayDeque<>(Arrays.asList(System.getProperty("answer", "").split(",")));
        // With none of the three properties the app is only launched and described; no field is
        // typed into and nothing is pressed.
        if (email != null || password != null || press != null) {
            if (email != null) {
                ((EditText) activity.findViewById(R.id.loginViewEmail)).setText(email);
            }
            if (password != null) {
                ((EditText) activity.findViewById(R.id.loginViewPassword)).setText(password);
            }
            // press is a view's resource entry name, turned into its id by getIdentifier below;
            // without it the login button is pressed.
            String button = press != null ? press : "loginViewSubmit";
            System.out.println("Pressing " + button);
            activity.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName())).performClick();
            follow(activity, answers);
        }
        // The second launch shares the answers deque, so answers left over from the first run are
        // used here.
        if (Boolean.getBoolean("restart")) {
            System.out.println("Starting the app again");
            MainActivity again = App.launch();
            System.out.println(App.describe(again));
            follow(again, answers);
        }
    }

    /** Runs the app until it answers, answers its questions and prints what it then shows. */
    private static void follow(MainActivity activity, Deque<String> answers) {
        // Baseline count, so that only toasts shown after this point count as the app's reply.
        int toasts = ShadowToast.shownToastCount();
        // The last prompt or dialog that was answered; the wait below needs a different one, so an
        // answered dialog that is still showing does not count again.
        Object answered = null;
        while (true) {
            Object before = answered;
            // Any of these ends the wait: a new toast, a new dialog, a new biometric prompt, a
            // started activity, or an error on either form field.
            boolean replied = App.runUntil(() -> ShadowToast.shownToastCount() > toasts
                    || (App.showingDialog() != null && App.showingDialog() != before)
                    || (ShadowBiometricPrompt.getCurrentPrompt() != null && ShadowBiometricPrompt.getCurrentPrompt() != before)
                    || shadowOf(activity).peekNextStartedActivity() != null
                    || ((EditText) activity.findViewById(R.id.loginViewEmail)).getError() != null
                    || ((EditText) activity.findViewById(R.id.loginViewPassword)).getError() != null, SECONDS);
            if (!replied) {
                System.out.println("No answer within " + SECONDS + " s");
            }
            // The last answer is peeked rather than polled, so it repeats: with [yes, no] the
            // first question gets yes and every later one gets no.
            String answer = answers.size() > 1 ? answers.poll() : answers.peek();
            BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
            Dialog dialog = App.showingDialog();
            // A new prompt is handled before a new dialog, so when both show only the prompt is
            // answered in this round.
            if (prompt != null && prompt != before) {
                System.out.println("Biometric prompt: " + prompt.getTitle() + " [" + prompt.getNegativeButtonText() + "]");
                if (!answer.isEmpty()) {
                    System.out.println(answer.equalsIgnoreCase("yes") ? "The sensor accepts" : "Cancelling");
                    if (answer.equalsIgnoreCase("yes")) {
                        // "yes" in any case lets the sensor accept; any other non-empty answer
                        // ends the session with a user-cancelled error.
                        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    } else {
                        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
                    }
                    answered = prompt;
                    // Loops back to wait for the app's reaction to this answer.
                    continue;
                }
            } else if (dialog != null && dialog != before) {
                System.out.println("Dialog: " + describe(dialog));
                // An empty answer, or a dialog that is not an AlertDialog, is printed but not
                // pressed, and the loop ends.
                if (!answer.isEmpty() && dialog instanceof AlertDialog) {
                    Button choice = choose((AlertDialog) dialog, answer);
                    System.out.println("Answering " + choice.getText());
                    choice.performClick();
                    answered = dialog;
                    continue;
                }
            }
            // Reached when the reaction was not a new prompt or dialog, or when it was left
            // unanswered.
            break;
        }

        // Prints only a toast shown since follow began, compared against the count taken on entry.
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(App.describe(activity));
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started: " + started);
            // When the intent targets WebViewActivity it is built with that intent, and its
            // WebView's last loaded URL is read through the Robolectric shadow.
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
                System.out.println("WebViewActivity loads "
                        + shadowOf((android.webkit.WebView) webView.findViewById(R.id.webview)).getLastLoadedUrl());
            }
        }
    }

    /**
     * Builds one line such as "Title: message [Yes] [No]": the title only when present and
     * non-empty, then the message, then the texts of the visible positive and negative buttons.
     */
    private static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        String title = App.text(dialog, androidx.appcompat.R.id.alertTitle);
        if (title != null && !title.isEmpty()) {
            text.append(title).append(": ");
        }
        // App.text gives null for a missing or hidden message view, which the builder appends as
        // "null".
        text.append(App.text(dialog, android.R.id.message));
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
                text.append(" [").append(button.getText()).append(']');
            }
        }
        return text.toString();
    }

    /** The button whose word is the answer (the app's yes and no words), else positive for yes, negative for no. */
    private static Button choose(AlertDialog dialog, String answer) {
        // Only "yes" in any case counts as yes; every other answer counts as no.
        boolean yes = answer.equalsIgnoreCase("yes");
        String word = dialog.getContext().getString(yes ? R.string.yes : R.string.no);
        Button button = App.button(dialog, word);
        // When neither button shows the app's yes or no word, the answer falls back to the
        // positive button for yes and the negative one for no.
        return button != null ? button : dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }
}
