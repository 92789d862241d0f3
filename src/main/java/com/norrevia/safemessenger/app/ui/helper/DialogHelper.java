/*
 * Builds the app's alert and progress dialogs without showing them; callers call show themselves.
 * Every button except the positive one of getAlertDialogWithButtons only dismisses its dialog,
 * because its listener is null.
 */
package com.norrevia.safemessenger.app.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norrevia.safemessenger.app.R;

public class DialogHelper {

    /**
     * A dialog with a title, a message and an OK button that closes it.
     */
    public static AlertDialog getAlertDialog(Activity activity, String title, String message) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_answer_ok, null)
                .create();
    }

    /**
     * A dialog whose negative button only closes it and whose positive button calls the listener.
     */
    public static AlertDialog getAlertDialogWithButtons(Activity activity, String title, String message,
            String negativeButtonText, String positiveButtonText, DialogInterface.OnClickListener positiveListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeButtonText, null)
                .setPositiveButton(positiveButtonText, positiveListener)
                .create();
    }

    /**
     * A spinner dialog with no progress value. cancelable decides whether Back or a tap outside
     * closes it, and cancelListener runs when it is cancelled that way.
     */
    public static ProgressDialog getProgressDialog(Context context, String title, String message,
            DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Indeterminate, so it shows ongoing work rather than a percentage.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(cancelListener);
        return progressDialog;
    }
}
