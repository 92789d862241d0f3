/*
 * Sends a logout request to the server in the background and reports true to handleResult when the
 * call returns without error; the server's response is discarded. If the call throws a checked
 * exception, handleResult gets null and must call throwExceptions to raise it.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.LogoutRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.User;

public abstract class LogoutUserTask extends AsyncTaskBase<Boolean, Void> {

	public LogoutUserTask(Activity activity) {
		super(activity);
	}

	public LogoutUserTask(Fragment fragment, User user) {
		super(fragment);

	}

	public LogoutUserTask(boolean u) {
		super(u);
	}

	@Override
	public Boolean doInBackground() throws Throwable {
		
		Log.d("RSA", "log out");
		LogoutRequest logoutRequest = new LogoutRequest();
		
		ServerManager.getInstance().doRequest(logoutRequest);
		
		return true;
	}

	@Override
	public void throwExceptions() throws Exception {
            Throwable e = getException();
            if (e != null) {
                    throw new Exception(e);
            }
	}
}
