/*
 * Loads the full user list from the server in the background and hands it to handleResult; the
 * request carries no arguments. Checked failures from the call are stored by the base class,
 * handleResult then gets null and must call throwExceptions to see them.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.GetUsersRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.User;

import java.util.List;

public abstract class GetUsersTask extends AsyncTaskBase<List<User>, Void> {

    public GetUsersTask(Activity activity) {
            super(activity);
    }
    
    public GetUsersTask(Fragment fragment) {
            super(fragment);
    }

    public GetUsersTask(boolean u) {
            super(u);
    }

    @Override
    public List<User> doInBackground() throws Throwable {

        GetUsersRequest request = new GetUsersRequest();
        List<User> users = (List<User>) ServerManager.getInstance().doRequest(request);
        // Logging the size dereferences the list, so a null response fails here with an unchecked
        // exception.
        Log.d("RSA", "doInBackground users returend: " + users.size());
        return users;

    }

    @Override
    public void throwExceptions() throws Exception {
            Throwable e = getException();
            if (e != null) {
                    throw new Exception(e);
            }
    }
}
