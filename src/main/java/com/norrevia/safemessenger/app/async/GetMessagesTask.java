/*
 * Fetches the current user's messages from the server in the background and passes the list to
 * handleResult. The request is built from UserManager's current user. A checked failure from the
 * server call leaves the result null and must be rethrown in handleResult through throwExceptions.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.GetMessagesRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.Message;

import java.util.List;

public abstract class GetMessagesTask extends AsyncTaskBase<List<Message>, Void> {
	
    Activity mActivity;
    
	public GetMessagesTask(Activity activity) {
		super(activity);
		this.mActivity = activity;
	}

	public GetMessagesTask(Fragment fragment) {
		super(fragment);
	}

	public GetMessagesTask(boolean u) {
		super(u);
	}

	@Override
	public List<Message> doInBackground() throws Throwable {

            GetMessagesRequest request = new GetMessagesRequest(UserManager.getInstance().getMyUser());
            List<Message> messages = (List<Message>) ServerManager.getInstance().doRequest(request);
            // size() on a null response throws NullPointerException, which the base class rethrows
            // rather than stores.
            Log.d("RSA", "doInBackground Messages returend: " + messages.size());
            return messages;
            
	}

	@Override
	public void throwExceptions() throws Exception {
		Throwable e = getException();
		if (e != null) {
			throw new Exception(e);
		}
	}
}
