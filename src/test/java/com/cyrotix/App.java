package com.cyrotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrotix.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import device.AndroidKeyStoreProvider;

/** Starts the app under Robolectric as the launcher does, and runs its main looper; for the start and the tests. */
final class App {

    private App() {
    }

    static MainActivity launch() {
        AndroidKeyStoreProvider.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        return controller.setup().get();
    }

    /** Delivers the main looper's work until the condition holds; false after the seconds given. */
    static boolean runUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Types the credentials into the login screen and presses its login button. */
    static MainActivity login(String email, String password) {
        MainActivity activity = launch();
        ((TextView) activity.findViewById(R.id.loginViewEmail)).setText(email);
        ((TextView) activity.findViewById(R.id.loginViewPassword)).setText(password);
        activity.findViewById(R.id.loginViewSubmit).performClick();
        return activity;
    }

    /** Waits for a dialog other than the one given, checks its message and presses the button with that word. */
    static Dialog answer(Dialog previous, int message, int word) {
        if (!runUntil(() -> showingDialog() != null && showingDialog() != previous, 20)) {
            throw new AssertionError("no dialog");
        }
        AlertDialog dialog = (AlertDialog) showingDialog();
        String expected = dialog.getContext().getString(message);
        if (!expected.equals(text(dialog, android.R.id.message))) {
            throw new AssertionError("dialog says " + text(dialog, android.R.id.message) + ", not " + expected);
        }
        Button button = button(dialog, dialog.getContext().getString(word));
        if (button == null) {
            throw new AssertionError("no button " + dialog.getContext().getString(word));
        }
        button.performClick();
        return dialog;
    }

    /** The dialog's positive or negative button that shows the word, or null. */
    static Button button(AlertDialog dialog, String word) {
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && word.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    /** The activity that the one given started within the seconds given, or null. */
    static Intent started(Activity activity, int seconds) {
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, seconds);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** One line a view that has an id: its id, class, text or hint, error and visibility. */
    static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.findViewById(android.R.id.content), screen);
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            screen.append("  ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getClass().getSimpleName()).append(')');
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                screen.append(" text='").append(text.getText()).append('\'');
                if (text.getHint() != null) {
                    screen.append(" hint='").append(text.getHint()).append('\'');
                }
                if (text.getError() != null) {
                    screen.append(" error='").append(text.getError()).append('\'');
                }
            }
            screen.append(view.getVisibility() == View.VISIBLE ? " visible" : " hidden").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), screen);
            }
        }
    }
}
