/*
 * Answers whether the device is online, whether it is on Wi-Fi, and whether a download may start,
 * all from the active network ConnectivityManager reports.
 */
package com.sydetro.billyraycyrus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network checks for the audio cache. The callers ask without a context, so the application
 * context is kept here; AudioCacheService hands it over in onCreate, before any check, and the
 * cache map finds its directory through it.
 */
public final class NetworkUtils
{
    /**
     * Null until init runs; a check before that fails in getManager.
     */
    static Context context;

    public static void init(Context context)
    {
        // Only the application context is stored, so the static field holds no activity or
        // service.
        NetworkUtils.context = context.getApplicationContext();
    }

    private static ConnectivityManager getManager()
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        final ConnectivityManager manager = getManager();
        // No active network gives null, which every check below reads as not connected.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected()
    {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi()
    {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Downloads may run on Wi-Fi, and on a mobile network unless the user restricted this app's
     * background data (Data Saver, from Android N).
     */
    public static boolean isMobileDownloadAllowed()
    {
        if (!isConnected())
            return false;

        // Example: mobile data on Android N or later with Data Saver on and this app not exempted
        // gives false; Wi-Fi or an exempted app gives true. The SDK check also keeps
        // getRestrictBackgroundStatus, added in N, from being called earlier.
        return isWifi() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                getManager().getRestrictBackgroundStatus() !=
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
