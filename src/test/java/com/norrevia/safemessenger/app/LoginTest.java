/*
 * Tests that LoginActivity rejects a five-character username before anything leaves the phone. The
 * username field shows the validation error and the password field shows none. Neither a dialog
 * nor a new activity appears. The backend and a new phone are set up first, so any request that
 * was sent would have a server to reach and show up.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.norrevia.safemessenger.app.ui.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        TestApp.newPhone();
    }

    @Test
    public void shortUsernameShowsItsErrorAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestApp.type(login, R.id.login_username, "abcde");
        TestApp.type(login, R.id.login_password, "secret1");
        TestApp.click(login, R.id.login_login_button);

        assertEquals(login.getText(R.string.validation_username), ((EditText) login.findViewById(R.id.login_username)).getError());
        assertNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
