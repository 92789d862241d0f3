/*
 * Decrypts one stored Message off the UI thread, using the current user's name, the private-key
 * password held by UserManager and the given public key, then hands the plain text to the
 * subclass's handleResult. Subclasses supply only handleResult and must call throwExceptions
 * there.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;

import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.Message;

import java.security.PublicKey;

public abstract class DecodeMessageTask extends AsyncTaskBase<String, Void> {

	private Message mMessage;
	private PublicKey mPublicKey;

	public DecodeMessageTask(Activity activity, Message message, PublicKey publicKey) {
		super(activity);
		this.mMessage = message;
		this.mPublicKey = publicKey;
	}

	public DecodeMessageTask(boolean u) {
		super(u);
	}

	@Override
	public String doInBackground() throws Throwable {

            // A checked exception thrown here is stored by the base class, so handleResult then
            // receives null.
            String decodedMessage = mMessage.getMessage(UserManager.getInstance().getMyUser().username, UserManager.getInstance().getPrivateKeyPassword(), mPublicKey);
		if (decodedMessage != null) {
			return decodedMessage;
		} else {
			return null;
		}
	}

	@Override
	public void throwExceptions() throws Exception {
		Throwable e = getException();
		if (e != null) {
			throw new Exception(e);
		}
	}
}
