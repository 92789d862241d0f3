/*
 * Checks whether Google Play services are usable on this device, and for an activity shows the
 * library's error dialog for the current status.
 */
package com.norrevia.safemessenger.app.ui.helper;

import android.app.Activity;

import com.norrevia.safemessenger.app.AppObj;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServiceChecker {

    /**
     * Request code the error dialog uses when it starts a resolution activity for a result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean isGooglePlayServiceAvailable() {
        // Uses the application context, so the check needs no activity.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppObj.applicationContext) == ConnectionResult.SUCCESS;
    }

    public static void displayPlayServiceErrorDialog(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
    }
}
