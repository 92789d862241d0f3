/*
 * Hands out two system sans-serif typefaces through one lazily made shared instance. Each Typeface
 * is created on its first request, and the same object is returned afterwards.
 */
package com.norrevia.safemessenger.app.ui.helper;

import android.graphics.Typeface;

/**
 * Roboto light and medium, as Android's sans-serif-light and sans-serif-medium families.
 */
public class FontHelper {

    private static FontHelper mInstance;

    private Typeface mRobotoLight;
    private Typeface mRobotoMedium;

    public static FontHelper getInstance() {
        if (mInstance == null) {
            mInstance = new FontHelper();
        }
        return mInstance;
    }

    public Typeface getRobotoLightFont() {
        if (mRobotoLight == null) {
            // Cached because list rows set this font on every bind, and caching lets them all
            // reuse one Typeface.
            mRobotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return mRobotoLight;
    }

    public Typeface getRobotoMediumFont() {
        if (mRobotoMedium == null) {
            mRobotoMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return mRobotoMedium;
    }
}
