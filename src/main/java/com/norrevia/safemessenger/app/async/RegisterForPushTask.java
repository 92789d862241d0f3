/*
 * Registers the device with Google Cloud Messaging using the configured project number and passes
 * the returned registration id to handleResult. The context used for registration is either the
 * activity given or the fragment's activity, and a failed registration must be raised in
 * handleResult through throwExceptions.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.norrevia.safemessenger.app.Config;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public abstract class RegisterForPushTask extends AsyncTaskBase<String, Void> {
	 private Context context;
	 private GoogleCloudMessaging gcm;
	
	public RegisterForPushTask(Activity activity) {
		super(activity);
		context = activity;
	}

	public RegisterForPushTask(Fragment fragment) {
		super(fragment);
		// The fragment's activity is captured here, when the task is built, not when it runs.
		context = fragment.getActivity();
	}

	public RegisterForPushTask(boolean u) {
		super(u);
	}

	@Override
	public String doInBackground() throws Throwable {

		String regid = "";
		try 
		{
			if (gcm == null) 
			{
				gcm = GoogleCloudMessaging.getInstance(context);
			}
			regid = gcm.register(Config.GCM_PUSH_PROJECT_NUMBER);
		}
		catch (IOException ex) 
		{
			// An IOException is rethrown, so it is stored and handleResult gets it from
			// getException.
			throw ex;
		}
		
		return regid;
	}

	@Override
	public void throwExceptions() throws Exception {
		Throwable e = getException();
		if (e != null) {
			throw new Exception(e);
		}
	}
}
