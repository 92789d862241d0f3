/*
 * Sends one message to the server in the background and passes the Message returned by the server
 * to handleResult. Checked failures from the call are stored by the base class, so handleResult
 * gets null and must call throwExceptions to raise them.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.SendMessageRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.Message;

public abstract class SendMessageTask extends AsyncTaskBase<Message, Void> {
	
	private Message mMessage;

	public SendMessageTask(Activity activity, Message message) {
		super(activity);
		this.mMessage = message;
	}

	public SendMessageTask(Fragment fragment, Message message) {
		super(fragment);
		this.mMessage = message;
	}

	public SendMessageTask(boolean u) {
		super(u);
	}

	@Override
	public Message doInBackground() throws Throwable {
		
                SendMessageRequest sendMessageRequest = new SendMessageRequest(mMessage);
		// handleResult receives this returned object, not the message given to the constructor.
		Message message = (Message) ServerManager.getInstance().doRequest(sendMessageRequest);
            Log.d("RSA", "doInBackground message sent: " + message);
		return message;
	}

	@Override
	public void throwExceptions() throws Exception {
		Throwable e = getException();
		if (e != null) {
			throw new Exception(e);
		}
	}
}
