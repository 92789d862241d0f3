/*
 * Fetches the current user's friend requests from the server in the background and passes the list
 * to handleResult. The request is built from UserManager's current user, and the response is
 * returned as is. Checked failures from the server call are stored by the base class and must be
 * rethrown through throwExceptions in handleResult.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.GetFriendRequestsRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.FriendRequest;

import java.util.List;

public abstract class GetFriendRequestsTask extends AsyncTaskBase<List<FriendRequest>, Void> {
	
    Activity mActivity;
    
	public GetFriendRequestsTask(Activity activity) {
		super(activity);
		this.mActivity = activity;
	}

	public GetFriendRequestsTask(Fragment fragment) {
		super(fragment);
	}

	public GetFriendRequestsTask(boolean u) {
		super(u);
	}

	@Override
	public List<FriendRequest> doInBackground() throws Throwable {

            GetFriendRequestsRequest request = new GetFriendRequestsRequest(UserManager.getInstance().getMyUser());
            List<FriendRequest> friendRequests = (List<FriendRequest>) ServerManager.getInstance().doRequest(request);
            // Calling size() on a null response throws NullPointerException, a RuntimeException
            // that the base class rethrows instead of storing.
            Log.d("RSA", "doInBackground friendRequests returend: " + friendRequests.size());
            return friendRequests;
            
	}

	@Override
	public void throwExceptions() throws Exception {
		Throwable e = getException();
		if (e != null) {
			throw new Exception(e);
		}
	}
}
