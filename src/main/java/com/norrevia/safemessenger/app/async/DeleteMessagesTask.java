/*
 * Deletes a list of messages on the server in the background, one request per message, and reports
 * true to handleResult once every request has been made. The subclass must call throwExceptions in
 * handleResult to surface any checked exception from a request.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.norrevia.safemessenger.app.bc.request.DeleteMessageRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.Message;

import java.util.List;

public abstract class DeleteMessagesTask extends AsyncTaskBase<Boolean, Void> {

	private List<Message> mMessages;

	public DeleteMessagesTask(Activity activity, List<Message> messages) {
		super(activity);
		this.mMessages = messages;
	}

	public DeleteMessagesTask(Fragment fragment, List<Message> messages) {
		super(fragment);
		this.mMessages = messages;
	}

	public DeleteMessagesTask(boolean u) {
		super(u);
	}

	@Override
	public Boolean doInBackground() throws Throwable {

            // All messages are flagged before any request is sent, so each request is built from a
            // message already marked for deletion.
            for (Message message : mMessages)
            {
                message.shouldDelete = true;
            }
            // A checked exception ends the loop early, and earlier requests stay sent;
            // handleResult then gets null.
            for (Message message : mMessages)
            {
                DeleteMessageRequest request = new DeleteMessageRequest(message);
                ServerManager.getInstance().doRequest(request);
            }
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
