/*
 * Sends a friend request to the server in the background and passes the FriendRequest object that
 * the server returns to handleResult, not the one given to the constructor. Checked failures from
 * the call are stored by the base class; handleResult then receives null and must call
 * throwExceptions to raise them, or onPostExecute throws.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.FriendRequestRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.FriendRequest;

public abstract class SendFriendRequestTask extends AsyncTaskBase<FriendRequest, Void> {
	
	private FriendRequest mFriendRequest;

	public SendFriendRequestTask(Activity activity, FriendRequest friendRequest) {
            super(activity);
            this.mFriendRequest = friendRequest;
	}

	public SendFriendRequestTask(Fragment fragment, FriendRequest friendRequest) {
            super(fragment);
            this.mFriendRequest = friendRequest;
	}

	public SendFriendRequestTask(boolean u) {
            super(u);
	}

	@Override
	public FriendRequest doInBackground() throws Throwable {
            
            FriendRequestRequest friendRequestRequest = new FriendRequestRequest(mFriendRequest);
            // A response of another type throws ClassCastException, which the base class rethrows
            // instead of storing.
            FriendRequest friendRequest = (FriendRequest) ServerManager.getInstance().doRequest(friendRequestRequest);
            Log.d("RSA", "doInBackground friendRequest sent: " + friendRequest);
            return friendRequest;
	}

	@Override
	public void throwExceptions() throws Exception {
            Throwable e = getException();
            if (e != null) {
                    throw new Exception(e);
            }
	}
}
