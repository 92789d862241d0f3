package com.norrevia.safemessenger.app;

public class Config {

    /**
     * AdmobID
     */
    public static final String ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";

    /**
     * Public IV used for the user's password.
     */
    public static final String PASSWORD_IV_VECTOR = "bXT0XcID20UCTaHGgNVOnF==";

    /**
     * Max time until the cache expires.
     */
    public static final long CACHE_AGE_LIMIT = 1000 * 60 * 1; //1 minute

    /**
     * Path to where keys will be stored on the phone.
     */
    public static final String PATH_TO_KEYS_ON_SDCARD = "/SafeMessenger_";

    /**
     * Google Cloud Message Sender
     */
    public static final String GCM_PUSH_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    /**
     * Server URL
     */
    public static final String SERVER_URL = "http://chat-backend.example:5000";

}
