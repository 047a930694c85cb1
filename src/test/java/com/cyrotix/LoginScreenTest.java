/*
 * Launches the login screen under Robolectric with no portal running, checks which views show at
 * start, and checks that the form's own validation marks empty fields and moves focus without
 * anything being sent.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.cyrotix.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void launcherOpensTheLoginScreenWithItsSpinnerHidden() {
        MainActivity activity = App.launch();
        for (int id : new int[] {R.id.loginViewEmail, R.id.loginViewPassword, R.id.loginViewSubmit,
                R.id.signUpButton, R.id.resetButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // GONE rather than INVISIBLE, so the spinner takes no room in the layout until a login
        // starts.
        assertEquals(View.GONE, activity.findViewById(R.id.main_progressbar).getVisibility());
    }

    @Test
    public void emptyFieldsGiveErrorsAndFocusAndSendNothing() {
        MainActivity activity = App.launch();
        EditText email = activity.findViewById(R.id.loginViewEmail);
        EditText password = activity.findViewById(R.id.loginViewPassword);
        View submit = activity.findViewById(R.id.loginViewSubmit);

        // An email alone must leave the email without an error, while the empty password gets its
        // error and the focus.
        email.setText("anna@portal.example");
        submit.performClick();
        assertNull(email.getError());
        // getError returns a CharSequence, so it is turned into a String before it is compared
        // with the string resource.
        assertEquals(activity.getString(R.string.msgInvalidPassword), password.getError().toString());
        assertTrue(password.isFocused());

        email.setText("");
        password.setText("geheim123");
        submit.performClick();
        assertNull(password.getError());
        assertEquals(activity.getString(R.string.msgInvalidEmail), email.getError().toString());
        assertTrue(email.isFocused());

        // With both fields empty both get errors, and the focus moves from the password to the
        // email field, the first of the two.
        password.setText("");
        password.requestFocus();
        submit.performClick();
        assertEquals(activity.getString(R.string.msgInvalidPassword), password.getError().toString());
        assertEquals(activity.getString(R.string.msgInvalidEmail), email.getError().toString());
        assertTrue(email.isFocused());

        // A version check that went out would end in the update dialog: no portal runs here.
        assertFalse(App.runUntil(() -> App.showingDialog() != null, 2));
    }
}
