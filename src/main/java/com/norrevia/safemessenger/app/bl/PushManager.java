/*
 * Registers the device for push messages and records the resulting token on the current user, both
 * locally and on the server. registerForPush checks for Play services, and RegisterForPushTask
 * obtains the token in the background. updateUserWithPushToken saves the user locally and then
 * starts UpdateUserTask. The listener gets onSuccess with the token only after the server update
 * succeeds. When Play services are missing, an error dialog is shown and the listener is never
 * called.
 */
package com.norrevia.safemessenger.app.bl;

import android.app.Activity;
import android.util.Log;

import com.norrevia.safemessenger.app.async.RegisterForPushTask;
import com.norrevia.safemessenger.app.async.UpdateUserTask;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.helper.PlayServiceChecker;

import java.sql.SQLException;

public class PushManager {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static PushManager mInstance;


    public static PushManager getInstance(){
        if(null == mInstance){
            mInstance = new PushManager();
        }
        return mInstance;
    }

    /**
     * Neither callback fires on the dialog path, so callers must not wait on the listener there.
     */
    public void registerForPush(final Activity activity, final OnFinishedCallback listener){
        if(PlayServiceChecker.isGooglePlayServiceAvailable()){
            registerInBackground(activity, listener);
        }
        else{
            PlayServiceChecker.displayPlayServiceErrorDialog(activity);
        }
    }


    private void registerInBackground(final Activity activity, final OnFinishedCallback listener) {
        RegisterForPushTask registerForPushTask = new RegisterForPushTask(activity){
            @Override
            public void handleResult(String pushToken) {
                try {
                    throwExceptions();
                    Log.d("RSA", "Registered for push with token: " + pushToken);
                    // A local save failure (SQLException) is caught below and sent to onError, and
                    // the server update is then never started.
                    updateUserWithPushToken(activity, pushToken, listener);

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(activity,e);
                }
            }
        };
        registerForPushTask.execute();


    }

    private void updateUserWithPushToken(final Activity activity, final String pushToken,final OnFinishedCallback listener) throws SQLException {
        User myUser = UserManager.getInstance().getMyUser();
        // The token is set before the local save so the local row and the server update carry the
        // same value.
        myUser.pushToken = pushToken;
        UserManager.getInstance().saveUser(myUser);
        UpdateUserTask updateUserTask = new UpdateUserTask(activity, myUser) {
            @Override
            public void handleResult(User user) {
                try {
                    throwExceptions();
                    // Reports the token itself, not the user returned by the server.
                    listener.onSuccess(pushToken);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(activity,e);
                }
            }
        };
        updateUserTask.execute();
    }



}
