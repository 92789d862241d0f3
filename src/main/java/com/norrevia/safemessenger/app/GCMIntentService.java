/*
 * Handles GCM push events for the app. On each message it writes 0 under MessageManager's
 * cache-age key, then reads title, message, action and sender ID from the extras. It passes the
 * sender ID to every registered listener in AppObj, and then posts a system notification unless
 * the open conversation belongs to that sender. The other callbacks only log, except the
 * recoverable-error callback, which also defers to the base class.
 */
package com.norrevia.safemessenger.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrevia.safemessenger.app.bl.MessageManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.listener.OnPushReceivedListener;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(Config.GCM_PUSH_PROJECT_NUMBER);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d("RSA", "Device registered: regId = " + regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("RSA", "Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // This runs before the listeners are called, so any listener that reads the key sees 0;
        // commit writes synchronously.
        AppObj.getSharedPrefrences().edit().putLong(MessageManager.CACHE_AGE_LIMIT_KEY, 0).commit();

        Log.d("RSA", "Received message");

        // A key missing from the push payload yields null for that string.
        String title = intent.getExtras().getString("title");
        String message = intent.getExtras().getString("message");
        String action = intent.getExtras().getString("action");
        String senderID = intent.getExtras().getString("senderID");
        String objectID = intent.getExtras().getString("objectID");

        Log.d("RSA", "Push message received!");
        Log.d("RSA", "action " + action);
        Log.d("RSA", "message " + message);
        Log.d("RSA", "senderID " + senderID);

        List<OnPushReceivedListener> listeners = AppObj.pushReceivedListeners;
        // Null entries are skipped, and each listener receives only the sender ID.
        for (OnPushReceivedListener pushReceived : listeners)
            if (pushReceived != null)
                pushReceived.pushReceived(senderID);

        Log.d("RSA", "Push sent to listeners: " + listeners.size());

        // A notification is posted when no conversation is open, or when the open conversation's
        // ID differs from senderID ignoring case; for example, open "Ab12" with sender "ab12"
        // posts nothing.
        if (UserManager.getInstance().getUserInConversationID() == null) generateNotification(context, title, message, senderID, action);
        else if (!UserManager.getInstance().getUserInConversationID().equalsIgnoreCase(senderID)) generateNotification(context, title, message, senderID, action);

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.d("RSA", "Received deleted messages notification" + total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.d("RSA", "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d("RSA", "Received recoverable error: " + errorId);
        // The base class decides whether the error is retried.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Builds a notification with sound that reopens MainActivity when tapped and clears itself.
     */
    private static void generateNotification(Context context, String title, String message, String senderID, String action) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(icon, message, when);
        notification.defaults |= Notification.DEFAULT_SOUND;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent action carries the sender ID, or the push action when there is no sender, so
        // MainActivity can read which one started it.
        if (senderID == null) {
            notificationIntent.setAction(action);
        } else {
            notificationIntent.setAction(senderID);
        }

        // Request code and flags are both 0, so intents that differ only in action still yield
        // separate pending intents.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, message);
        notification.contentIntent = intent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed ID 0 means each new notification replaces the one shown before.
        notificationManager.notify(0, notification);

    }
}
