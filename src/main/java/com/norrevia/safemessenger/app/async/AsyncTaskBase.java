package com.norrevia.safemessenger.app.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Abstract AsyncTask  implementation. Implements error handling and checks if
 * the Activity or Fragment passed in the constructor is visible when
 * handleResult is called. There is no  way to cancel an AsyncTask other than
 * simply ignore the result if the calling Activity or Fragment is no longer
 * visible.
 *
 */
public abstract class AsyncTaskBase<Result, Progress> extends AsyncTask<Void, Progress, Result> {

    private Throwable mException;
    private Activity mActivity;
    private Fragment mFragment;
    private boolean mExceptionsHandled = false;

    /**
     * You must override this to do stuff in background. The is exatcly the
     * same functionality as AsyncTask's doInBackground method would have in a
     * normal Task but throws exceptions instead of storing Exceptions.
     *
     * @return
     * @throws Throwable
     */
    public abstract Result doInBackground() throws Throwable;


    /**
     * The result handler method. You must override this to handle the result.
     * This is only called if the calling Activity or Fragment is still visible
     * so there is no need to check it there.
     *
     * @param result
     */
    public abstract void handleResult(Result result);

    /**
     * Reading the stored exception is what marks it as handled. onPostExecute throws if
     * handleResult never got here, usually by way of throwExceptions().
     */
    protected final Throwable getException() {
        mExceptionsHandled = true;
        return mException;
    }

    /**
     * You must override this and throw the Throwable that occurred in
     * doInBackground() here, if you wish to handle it.
     *
     * @throws Throwable
     */
    public abstract void throwExceptions() throws Throwable;

    /**
     * Constructs an AsynctTask associated to an Activity
     *
     * @param activity the Activity to wich this AsyncTask refers
     */
    public AsyncTaskBase(Activity activity) {
        mActivity = activity;
    }

    /**
     * Constructs an AsynctTask associated to an Fragment
     *
     * @param fragment the Fragment to wich this AsyncTask refers
     */
    public AsyncTaskBase(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Constructs an AsynctTask with no affiliations
     *
     * @param u
     */
    public AsyncTaskBase(boolean u) {
        // Only true is accepted. Both mActivity and mFragment stay null, so onPostExecute skips
        // both visibility checks and always calls handleResult.
        if (!u) {
            throw new RuntimeException(
                    "You must always pass true to this contructor, to indicate that you are sure not to associate this AsyncTask with an Activity or Fragment");
        }
    }

    /*
     * Final. Don't touch. Called by AsyncTask; delegates to doInBackground()
     * and stores checked exceptions for throwExceptions().
     */
    @Override
    protected final Result doInBackground(Void... params) {
        Result res = null;
        try {
            res = doInBackground();
        } catch (Throwable e) {
            // RuntimeExceptions are rethrown on the background thread rather than stored, so they
            // never reach throwExceptions. Any other Throwable, Errors included, is kept, and the
            // result stays null.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            mException = e;
        }
        return res;
    }

    @Override
    public final void onPostExecute(Result result) {
        // When the result is dropped here, the handled-exception check below is skipped too, so a
        // finishing Activity never triggers it.
        if (mActivity != null && mActivity.isFinishing()) {
            return;
        }
        // A hidden Fragment's result is dropped, unless it is a DialogFragment whose dialog exists
        // and is showing.
        if ((mFragment != null && !mFragment.isVisible())
                && !(mFragment instanceof DialogFragment && ((DialogFragment) mFragment).getDialog() != null && ((DialogFragment) mFragment).getDialog().isShowing())) {
            return;
        }
        handleResult(result);
        // This check runs after handleResult, so it can only pass if handleResult called
        // getException().
        if (!mExceptionsHandled) {
            throw new RuntimeException(
                    "The throwExceptions method must be called in handleResult, to handle possible exceptions occurred in doInBackground()!");
        }
    }
}
