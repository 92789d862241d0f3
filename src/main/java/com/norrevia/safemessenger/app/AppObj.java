/*
 * Application subclass that stores the app context in a static field at startup, sets up the
 * global image loader with memory and disk caching, and keeps a static list of push listeners.
 * Other classes reach the context and preferences through these statics, so they only work after
 * onCreate has run. Listeners added here are walked by the GCM service each time a push message
 * arrives.
 */
package com.norrevia.safemessenger.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.norrevia.safemessenger.app.listener.OnPushReceivedListener;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppObj extends Application {

    /**
     * Assigned in onCreate and null before that, so getSharedPrefrences must not be called
     * earlier.
     */
    public static Context applicationContext;
    /**
     * A copy-on-write list lets screens add or remove listeners while the push service is
     * iterating, because each iteration walks a snapshot.
     */
    public static List<OnPushReceivedListener> pushReceivedListeners = new CopyOnWriteArrayList<OnPushReceivedListener>();

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this.getApplicationContext();

        // Create global configuration and initialize ImageLoader with this configuration
        File cacheDir = StorageUtils.getCacheDirectory(applicationContext);
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true);

        DisplayImageOptions defaultOptions = options.build();
        // The memory cache is 10 * 1024 * 1024 = 10,485,760 bytes, and the disk cache lives in the
        // storage cache directory found above.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCacheSize(10 * 1024 * 1024)
                .discCacheFileCount(500)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // This must run before any ImageLoader display call.
        ImageLoader.getInstance().init(config);
    }

    public static void addPushListener(OnPushReceivedListener pushReceivedListener) {
        pushReceivedListeners.add(pushReceivedListener);
    }

    public static void removePushListener(OnPushReceivedListener pushReceivedListener) {
        pushReceivedListeners.remove(pushReceivedListener);
    }

    public static SharedPreferences getSharedPrefrences() {
        // Every caller shares the single private file "prefs".
        return applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
