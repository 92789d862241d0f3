/*
 * Lets screens send, list, accept or reject friend requests, reporting the outcome through an
 * OnFinishedCallback. Each public method prepares a FriendRequest, starts a task, and overrides
 * its handleResult in an anonymous subclass. There throwExceptions runs first; anything it throws
 * is printed and passed to listener.onError with the calling Activity, otherwise
 * listener.onSuccess receives the task's result.
 */
package com.norrevia.safemessenger.app.bl;

import android.app.Activity;

import com.norrevia.safemessenger.app.async.GetFriendRequestsTask;
import com.norrevia.safemessenger.app.async.SendFriendRequestTask;
import com.norrevia.safemessenger.app.async.UpdateFriendRequestTask;
import com.norrevia.safemessenger.app.bo.FriendRequest;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;

import java.util.List;

public class FriendManager {
    /**
     * Created lazily on the first getInstance call and kept in a static field; the class holds no
     * other state.
     */
    private static FriendManager mInstance;

    public static FriendManager getInstance(){
        if (mInstance == null){
            mInstance = new FriendManager();
        }

        return mInstance;
    }

    /**
     * Sends friend request
     * @param caller
     * @param fromEmail
     * @param toEmail
     * @param listener
     */
    public void sendFriendRequest(final Activity caller, String fromEmail, String toEmail, final OnFinishedCallback listener) {
        FriendRequest friendRequest = new FriendRequest();
        // The sender ID is not a parameter, so the request carries whatever user ID UserManager
        // reports at call time.
        friendRequest.fromUserID = UserManager.getInstance().getMyUserID();
        friendRequest.fromEmail = fromEmail;
        friendRequest.toEmail = toEmail;

        SendFriendRequestTask sendFriendRequestTask = new SendFriendRequestTask(caller, friendRequest) {
            @Override
            public void handleResult(FriendRequest result) {
                try {
                    // Runs before onSuccess so that anything it throws skips the success path and
                    // goes to onError.
                    throwExceptions();

                    listener.onSuccess(result);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // Show error to user
                    listener.onError(caller, ex);
                }
            }
        };
        // The outcome reaches the caller only through listener, never as a return value of this
        // method.
        sendFriendRequestTask.execute();
    }

    /**
     * Retrieves friend requests for logged in user
     * @param caller
     * @param listener
     */
    public void getFriendRequests(final Activity caller, final OnFinishedCallback listener) {
        // No user is passed; the task receives only the Activity, so which requests are listed is
        // decided inside the task.
        GetFriendRequestsTask getFriendRequestsTask = new GetFriendRequestsTask(caller) {
            @Override
            public void handleResult(List<FriendRequest> result) {
                try {
                    throwExceptions();

                    listener.onSuccess(result);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // Show error to user
                    listener.onError(caller, ex);
                }
            }
        };
        getFriendRequestsTask.execute();
    }

    /**
     * Accepts friend request
     * @param caller
     * @param friendRequest
     * @param listener
     */
    public void acceptFriendRequest(final Activity caller, FriendRequest friendRequest, final OnFinishedCallback listener) {
        // The flag is set on the caller's own object before sending, so that object stays marked
        // accepted even if the update then fails.
        friendRequest.accepted = true;

        UpdateFriendRequestTask updateFriendRequestTask = new UpdateFriendRequestTask(caller, friendRequest) {
            @Override
            public void handleResult(FriendRequest result) {
                try {
                    throwExceptions();

                    listener.onSuccess(result);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // Show error to user
                    listener.onError(caller, ex);
                }
            }
        };
        updateFriendRequestTask.execute();
    }

    /**
     * Rejects friend request
     * @param caller
     * @param friendRequest
     * @param listener
     */
    public void rejectFriendRequest(final Activity caller, FriendRequest friendRequest, final OnFinishedCallback listener) {
        // Mirrors acceptFriendRequest but sets rejected; accepted is left untouched, so the server
        // gets whatever value the object already had.
        friendRequest.rejected = true;

        UpdateFriendRequestTask updateFriendRequestTask = new UpdateFriendRequestTask(caller, friendRequest) {
            @Override
            public void handleResult(FriendRequest result) {
                try {
                    throwExceptions();

                    listener.onSuccess(result);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // Show error to user
                    listener.onError(caller, ex);
                }
            }
        };
        updateFriendRequestTask.execute();
    }
}
