/*
 * Turns failed server calls into feedback for the user, so callers only have to write onSuccess.
 * onError looks at the exception, or for network and authorization failures at its cause, and
 * shows an alert built by DialogHelper from string resources. For an unauthorized cause on any
 * screen other than LoginActivity, it instead starts LoginActivity and finishes the current
 * screen. Subclasses may override onError to do their own cleanup first and then call super to get
 * this handling.
 */
package com.norrevia.safemessenger.app.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.exception.EmailAddressTakenException;
import com.norrevia.safemessenger.app.exception.UnauthorizedException;
import com.norrevia.safemessenger.app.exception.UsernameTakenException;
import com.norrevia.safemessenger.app.ui.activity.LoginActivity;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;
import com.google.gson.JsonSyntaxException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class OnFinishedCallback implements OnServerCallbackListener {

    /**
     * Shows an error dialog matching the given exception, or returns to the login screen
     * when the user is no longer authorized.
     */
    @Override
    public void onError(Activity activity, Exception e) {
        // Matches use exact class equality, not instanceof, so a subclass of a listed exception
        // falls through to the generic branch. The first four branches test the wrapped cause and
        // run in order, so an exception whose cause is UnknownHostException shows the no-network
        // dialog whatever the class of e itself.
        if (e != null && e.getCause() != null && e.getCause().getClass() == UnauthorizedException.class) {
            // The user is not authorized
            if (activity instanceof LoginActivity) {
                // LoginActivity -> failed to login due to the client credentials
                AlertDialog alertDialog = DialogHelper.getAlertDialog(activity,
                        activity.getText(R.string.dialog_login_failed_to_login_title).toString(),
                        activity.getText(R.string.dialog_login_failed_to_login_description).toString());
                alertDialog.show();
            } else {
                // Any other screen -> send the user back to the login screen
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                // Finishing removes the current activity from the back stack, so pressing back on
                // the login screen does not return to a screen the user is no longer authorized
                // for.
                activity.finish();
            }
        } else if (e != null && e.getCause() != null && e.getCause().getClass() == UnknownHostException.class) {
            // Network is offline or disabled
            AlertDialog alertDialog = DialogHelper.getAlertDialog(activity,
                    activity.getText(R.string.dialog_no_network_title).toString(),
                    activity.getText(R.string.dialog_no_network_description).toString());
            alertDialog.show();
        } else if (e != null && e.getCause() != null && e.getCause().getClass() == JsonSyntaxException.class) {
            // The server response could not be parsed
            AlertDialog alertDialog = DialogHelper.getAlertDialog(activity,
                    activity.getText(R.string.dialog_no_network_title).toString(),
                    activity.getText(R.string.dialog_no_network_description).toString() + "\n" +
                            activity.getText(R.string.dialog_no_network_parse_error).toString());
            alertDialog.show();
        } else if (e != null && e.getCause() != null && e.getCause().getClass() == SocketTimeoutException.class) {
            // The connection timed out
            AlertDialog alertDialog = DialogHelper.getAlertDialog(activity,
                    activity.getText(R.string.dialog_no_network_title).toString(),
                    activity.getText(R.string.dialog_no_network_description).toString() + "\n" +
                            activity.getText(R.string.dialog_no_network_conn_timout).toString());
            alertDialog.show();
        } else if (e != null && e.getClass() == UsernameTakenException.class) {
            // Username and email conflicts are matched on the class of e itself, not on its cause.
            AlertDialog alertDialog = DialogHelper.getAlertDialog(activity,
                    activity.getText(R.string.dialog_username_is_taken).toString(),
                    activity.getText(R.string.dialog_username_is_taken_description).toString());
            alertDialog.show();

        } else if (e != null && e.getClass() == EmailAddressTakenException.class) {


            AlertDialog alertDialog = DialogHelper.getAlertDialog(activity,
                    activity.getText(R.string.dialog_email_is_taken).toString(),
                    activity.getText(R.string.dialog_email_is_taken_description).toString());
            alertDialog.show();

        } else {
            //unknown exception occured
            AlertDialog alertDialog = DialogHelper.getAlertDialog(activity, "Error occurred", e.getMessage());
            alertDialog.show();
        }
    }

    /**
     * Declared abstract again so that each concrete callback must supply its own success handling
     * while inheriting onError.
     */
    @Override
    public abstract void onSuccess(Object object);
}
