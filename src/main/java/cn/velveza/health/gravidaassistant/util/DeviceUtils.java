/*
 * Reads the Wi-Fi MAC and telephony device id from system services, and the model, maker and
 * release version from Build constants.
 */
package cn.velveza.health.gravidaassistant.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The device values sent as request headers.
 */
public class DeviceUtils {

    public static String getWifiMacAddress(final Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The address is whatever the current Wi-Fi connection info reports.
        return wm.getConnectionInfo().getMacAddress();
    }

    public static String getDeviceId(final Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the phone-state permission, and may return null on devices without telephony.
        return tm.getDeviceId();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

}
