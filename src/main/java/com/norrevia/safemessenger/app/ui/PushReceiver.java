/*
 * Forwards each received broadcast intent to one static callback, if one is set; setListener
 * replaces any earlier callback, and with none set the broadcast is only logged.
 */
package com.norrevia.safemessenger.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrevia.safemessenger.app.listener.OnFinishedCallback;

public class PushReceiver extends BroadcastReceiver {

    private static OnFinishedCallback pushListener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RSA", "Push received!!");
        if (pushListener != null) {
            pushListener.onSuccess(intent);
        }
    }

    public static void setListener(OnFinishedCallback listener) {
        pushListener = listener;
    }
}
