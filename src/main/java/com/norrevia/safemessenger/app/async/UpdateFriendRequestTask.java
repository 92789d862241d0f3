/*
 * Sends a changed friend request to the server in the background and passes the updated
 * FriendRequest returned by the server to handleResult. Checked failures from the call are kept by
 * the base class, the result is then null, and handleResult must call throwExceptions or
 * onPostExecute throws a RuntimeException.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.UpdateFriendRequestRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.FriendRequest;

public abstract class UpdateFriendRequestTask extends AsyncTaskBase<FriendRequest, Void> {

    private FriendRequest mFriendRequest;

    public UpdateFriendRequestTask(Activity activity, FriendRequest friendRequest) {
        super(activity);
        this.mFriendRequest = friendRequest;
    }

    public UpdateFriendRequestTask(Fragment fragment, FriendRequest friendRequest) {
        super(fragment);
        this.mFriendRequest = friendRequest;
    }

    public UpdateFriendRequestTask(boolean u) {
        super(u);
    }

    @Override
    public FriendRequest doInBackground() throws Throwable {

        UpdateFriendRequestRequest updateFriendRequestRequest = new UpdateFriendRequestRequest(mFriendRequest);
        // The object handed on is the server's copy; the request passed to the constructor is only
        // used to build the update.
        FriendRequest updatedFriendRequest = (FriendRequest) ServerManager.getInstance().doRequest(updateFriendRequestRequest);

        Log.d("RSA", "doInBackground updatedFriendRequest returend: " + updatedFriendRequest);
        return updatedFriendRequest;
    }

    @Override
    public void throwExceptions() throws Exception {
        Throwable e = getException();
        if (e != null) {
            throw new Exception(e);
        }
    }
}
