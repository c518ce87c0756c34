package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network state, asked with no Context by the download cache and the screens' cache tasks,
 * which all run while AudioCacheService is up: the service hands it the application context when
 * it is created. Before that every answer is false.
 */
public final class ConnectivityHelper {

    private static Context context;

    private ConnectivityHelper() {
    }

    static void init(Context anyContext) {
        context = anyContext.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = manager();
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the external storage, where the download cache keeps its files, is mounted. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
