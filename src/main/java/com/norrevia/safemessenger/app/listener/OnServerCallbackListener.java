/*
 * Callback for a server request, reporting either a result object or an error together with its
 * Activity.
 */
package com.norrevia.safemessenger.app.listener;

import android.app.Activity;

public interface OnServerCallbackListener {

    public void onSuccess(Object object);

    public void onError(Activity activity, Exception e);

}
