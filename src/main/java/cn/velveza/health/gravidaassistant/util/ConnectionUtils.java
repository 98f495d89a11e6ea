/*
 * Checks whether the active network is connected and, before Froyo, turns off HTTP keep-alive for
 * the whole process.
 */
package cn.velveza.health.gravidaassistant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectionUtils {

    public static boolean isNetWorkConnected(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network (null) counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Before Froyo, reusing a pooled HttpURLConnection could break later requests.
     */
    public static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // This is a process-wide system property, so every later connection is affected.
            System.setProperty("http.keepAlive", "false");
        }
    }

}
