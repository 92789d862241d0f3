package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.SendMessageRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.Message;

public abstract class SendMessageTask extends AsyncTaskBase<Message, Void> {
	
	/**
	 * Set only by the two-argument constructors; the boolean constructor leaves it null.
	 */
	private Message mMessage;

	public SendMessageTask(Activity activity, Message mMessage) {
		super(activity);
		this.mMessage = mMessage;
	}

	public SendMessageTask(Fragment fragment, Message mMessage) {
		super(fragment);
		this.mMessage = mMessage;
	}

	public SendMessageTask(boolean u) {
		super(u);
	}

	@Override
	public Message doInBackground() throws Throwable {
		
                SendMessageRequest cMessageRequest = new SendMessageRequest(mMessage);
		// The result is the server's copy of the message, so fields it fills in appear on it
		// rather than on mMessage.
		Message message = (Message) ServerManager.getInstance().doRequest(cMessageRequest);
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
