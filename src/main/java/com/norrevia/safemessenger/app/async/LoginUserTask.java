/*
 * Logs a user in with two chained server calls in the background: a login request with the given
 * username and password, then a fetch of the full user record by the id that the login returned.
 * The fetched User goes to handleResult, which must call throwExceptions to surface checked
 * failures from either call.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.GetMyUserRequest;
import com.norrevia.safemessenger.app.bc.request.LoginRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.User;
import com.google.gson.internal.LinkedTreeMap;

public abstract class LoginUserTask extends AsyncTaskBase<User, Void> {
	
	private User mUser;

	public LoginUserTask(Activity activity, User user) {
            super(activity);
            this.mUser = user;
	}

	public LoginUserTask(Fragment fragment, User user) {
            super(fragment);
            this.mUser = user;
	}

	public LoginUserTask(boolean u) {
		super(u);
	}

	@Override
	public User doInBackground() throws Throwable {
		
            Log.d("RSA", "logging in with user: "+mUser.username);
            LoginRequest loginRequest = new LoginRequest(mUser.username, mUser.password);
                
            // The login response is read as a string map; only its uid entry is used, as the key
            // for the second request.
            LinkedTreeMap<String, String> response = (LinkedTreeMap<String, String>) ServerManager.getInstance().doRequest(loginRequest);
            
            GetMyUserRequest myUserRequest = new GetMyUserRequest(response.get("uid"));
            User user = (User) ServerManager.getInstance().doRequest(myUserRequest);
            
            Log.d("RSA", "doInBackground user returend: " + user);
            return user;
	}

	@Override
	public void throwExceptions() throws Exception {
		Throwable e = getException();
		if (e != null) {
			throw new Exception(e);
		}
	}
}
