/*
 * Sends changed user data to the server in the background and passes the User that the server
 * returns to handleResult. A checked failure from the call is stored by the base class, the result
 * is then null, and handleResult must call throwExceptions to raise it.
 */
package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.UpdateUserRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bo.User;

public abstract class UpdateUserTask extends AsyncTaskBase<User, Void> {

    private User mUser;

    public UpdateUserTask(Activity activity, User user) {
        super(activity);
        this.mUser = user;
    }

    public UpdateUserTask(Fragment fragment, User user) {
        super(fragment);
        this.mUser = user;
    }

    public UpdateUserTask(boolean u) {
        super(u);
    }

    @Override
    public User doInBackground() throws Throwable {

        UpdateUserRequest updateUserRequest = new UpdateUserRequest(mUser);
        // A response of another type throws ClassCastException, which the base class rethrows
        // rather than stores.
        User user = (User) ServerManager.getInstance().doRequest(updateUserRequest);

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
