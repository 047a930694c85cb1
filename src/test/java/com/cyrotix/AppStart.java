package com.cyrotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cyrotix.activity.MainActivity;
import com.cyrotix.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: Robolectric is its host. Run by the README's start command
 * (mvn test -Dtest=AppStart [-Demail=… -Dpassword=…] [-Dpress=BUTTON_ID] [-Danswer=yes|no]); it
 * launches MainActivity as the launcher does, prints what the screen shows, types and presses as a
 * user would, and prints what the app answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final int SECONDS = 30;

    @Test
    public void start() {
        MainActivity activity = App.launch();
        System.out.println(App.describe(activity));

        String email = System.getProperty("email");
        String password = System.getProperty("password");
        String press = System.getProperty("press");
        if (email == null && password == null && press == null) {
            return;
        }
        if (email != null) {
            ((EditText) activity.findViewById(R.id.loginViewEmail)).setText(email);
        }
        if (password != null) {
            ((EditText) activity.findViewById(R.id.loginViewPassword)).setText(password);
        }
        String button = press != null ? press : "loginViewSubmit";
        System.out.println("Pressing " + button);
        activity.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName())).performClick();

        String answer = System.getProperty("answer");
        Dialog answered = null;
        while (true) {
            int toasts = ShadowToast.shownToastCount();
            Dialog before = answered;
            boolean answers = App.runUntil(() -> ShadowToast.shownToastCount() > toasts
                    || (App.showingDialog() != null && App.showingDialog() != before)
                    || shadowOf(activity).peekNextStartedActivity() != null
                    || ((EditText) activity.findViewById(R.id.loginViewEmail)).getError() != null
                    || ((EditText) activity.findViewById(R.id.loginViewPassword)).getError() != null, SECONDS);
            if (!answers) {
                System.out.println("No answer within " + SECONDS + " s");
            }
            Dialog dialog = App.showingDialog();
            if (dialog != null && dialog != before) {
                System.out.println("Dialog: " + describe(dialog));
                if (answer != null && dialog instanceof AlertDialog) {
                    Button choice = choose((AlertDialog) dialog, answer);
                    System.out.println("Answering " + choice.getText());
                    choice.performClick();
                    answered = dialog;
                    continue;
                }
            }
            break;
        }

        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(App.describe(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started: " + started);
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
                System.out.println("WebViewActivity loads "
                        + shadowOf((android.webkit.WebView) webView.findViewById(R.id.webview)).getLastLoadedUrl());
            }
        }
    }

    private static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        String title = App.text(dialog, androidx.appcompat.R.id.alertTitle);
        if (title != null && !title.isEmpty()) {
            text.append(title).append(": ");
        }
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
        boolean yes = answer.equalsIgnoreCase("yes");
        String word = dialog.getContext().getString(yes ? R.string.yes : R.string.no);
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && word.contentEquals(button.getText())) {
                return button;
            }
        }
        return dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }
}
