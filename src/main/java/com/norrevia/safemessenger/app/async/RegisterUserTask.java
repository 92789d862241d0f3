/*
 * Registers a new account on the server in the background from the given User and passes the User
 * that the server returns to handleResult. A checked failure from the call is stored by the base
 * class, leaving the result null, and handleResult must call throwExceptions to raise it.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.RegisterRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.User;

public abstract class RegisterUserTask extends AsyncTaskBase<User, Void> {
	
	private User mUser;

	public RegisterUserTask(Activity activity, User user) {
		super(activity);
		this.mUser = user;
	}

	public RegisterUserTask(Fragment fragment, User user) {
		super(fragment);
		this.mUser = user;
	}

	public RegisterUserTask(boolean u) {
		super(u);
	}

	@Override
	public User doInBackground() throws Throwable {

            RegisterRequest registerRequest = new RegisterRequest(mUser);
            // The returned object, not the one passed in, is what handleResult receives.
            User user = (User) ServerManager.getInstance().doRequest(registerRequest);
            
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
