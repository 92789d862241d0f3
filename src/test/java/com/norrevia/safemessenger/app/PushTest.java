/*
 * Tests both ends of push messaging. After sign-up, the server's copy of the user must hold the
 * token that GoogleCloudMessaging registration returns for the test application. A GCM receive
 * broadcast must reach the listener set on PushReceiver. The second test starts no backend,
 * because it only passes an intent through the receiver.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norrevia.safemessenger.app.bc.request.GetMyUserRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.PushReceiver;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void registrationAfterConfirmPutsPushTokenOnUser() throws Exception {
        TestApp.startBackend();
        TestApp.signUpOnNewPhone(TestApp.unique("alice"), "secret1");

        User onServer = (User) ServerManager.getInstance().doRequest(new GetMyUserRequest(UserManager.getInstance().getMyUserID()));
        assertNotNull(onServer.pushToken);
        // Registering again with the sender string must return the same token the app stored on
        // the server during sign-up.
        assertEquals(GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("sender"), onServer.pushToken);
    }

    @Test
    public void pushReceiverHandsBroadcastToItsListener() {
        // A one-element array lets the anonymous callback hand its result back to the test.
        final Intent[] received = new Intent[1];
        PushReceiver.setListener(new OnFinishedCallback() {
            @Override
            public void onSuccess(Object object) {
                received[0] = (Intent) object;
            }
        });
        // Sent with the GCM receive action and the app's package as category, as a GCM message
        // would arrive. Idling the main looper delivers it before the assertion.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .addCategory(RuntimeEnvironment.getApplication().getPackageName()).putExtra("senderID", "42"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("42", received[0].getStringExtra("senderID"));
    }
}
