/*
 * Tests the error handling that OnFinishedCallback gives every callback. The callback used here
 * overrides only onSuccess, with an empty body, so each onError call runs the inherited handling.
 * A register screen built by Robolectric is the activity, and each failure is wrapped in a plain
 * Exception. After each call the test reads back the latest alert dialog. An unauthorized failure
 * is tested on its own, because it must start the login screen rather than show a dialog.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norrevia.safemessenger.app.exception.UnauthorizedException;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.activity.LoginActivity;
import com.norrevia.safemessenger.app.ui.activity.RegisterActivity;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * What every screen shows when a server call fails (the tasks hand the failure on wrapped).
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

    /**
     * JUnit builds a fresh test object for each test method, so each test gets a new instance of
     * this callback.
     */
    private final OnFinishedCallback callback = new OnFinishedCallback() {
        @Override
        public void onSuccess(Object object) {
        }
    };

    @Test
    public void eachFailureShowsItsDialog() {
        Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        // The wrapped cause picks the dialog. An unknown host shows only the no-network text, and
        // a parse error or a timeout adds its own line after a newline. A wrapper with no
        // recognised cause shows its own message under a generic title.
        callback.onError(screen, new Exception(new UnknownHostException()));
        assertDialog(screen.getString(R.string.dialog_no_network_title), screen.getString(R.string.dialog_no_network_description));
        callback.onError(screen, new Exception(new JsonSyntaxException("bad")));
        assertDialog(screen.getString(R.string.dialog_no_network_title), screen.getString(R.string.dialog_no_network_description)
                + "\n" + screen.getString(R.string.dialog_no_network_parse_error));
        callback.onError(screen, new Exception(new SocketTimeoutException()));
        assertDialog(screen.getString(R.string.dialog_no_network_title), screen.getString(R.string.dialog_no_network_description)
                + "\n" + screen.getString(R.string.dialog_no_network_conn_timout));
        callback.onError(screen, new Exception("500"));
        assertDialog("Error occurred", "500");
    }

    @Test
    public void unauthorizedSendsOtherScreensToLogin() {
        Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // No dialog is checked here; instead the screen must start LoginActivity and be finishing.
        callback.onError(screen, new Exception(new UnauthorizedException()));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Only the most recent alert dialog is read, so each call must directly follow the onError
     * call it checks.
     */
    private static void assertDialog(String title, String message) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, dialog.getTitle().toString());
        assertEquals(message, dialog.getMessage().toString());
    }
}
