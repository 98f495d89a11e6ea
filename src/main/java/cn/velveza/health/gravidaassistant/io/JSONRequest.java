/*
 * Shared pieces of the HTTP request classes: timeouts, buffer size, string builders that join
 * key=value pairs into a query string or form body, and a step that adds device identity headers
 * to a connection. Subclasses open an HttpURLConnection, apply these timeouts, call wrapHeaders
 * before connecting, then send pairs built with buildParam and joined by buildAllParams or
 * buildUrl.
 */
package cn.velveza.health.gravidaassistant.io;

import android.content.Context;

import cn.velveza.health.gravidaassistant.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.nathaniel.android.util.Logcat;

public abstract class JSONRequest {

    static final String TAG = "JSONRequest";

    /**
     * UTF-8 default charset
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * default buffer size(4K byte)
     */
    public static final int DEFAULT_BUFFER_SIZE = 4 * 1024;
    /**
     * default connection timeout(5s)
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 5 * 1000;
    /**
     * default read timeout(5s)
     */
    public static final int DEFAULT_READ_TIMEOUT = 5 * 1000;

    /**
     * Builds url with {@code params} of AK=aaa&AKS=bbb ...
     */
    protected static String buildUrl(final String targetAddress,
                                     final String... params) {
        StringBuffer sb = new StringBuffer();
        sb.append(targetAddress);
        sb.append("?");
        for (String p : params) {
            sb.append(p).append("&");
        }
        return sb.toString();
    }

    /**
     * Build a param of the form key=value, optionally URL-encoding the value
     */
    protected static String buildParam(final String key,
                                       final String value,
                                       final boolean urlEncode) {
        StringBuffer sb = new StringBuffer();
        try {
            // The key and "=" are appended before the value is encoded, so a failed encode returns
            // just "key=". UTF-8 is a charset every Java platform must support.
            sb.append(key).append("=")
              .append(urlEncode ? URLEncoder.encode(value, DEFAULT_CHARSET) : value);
        } catch (UnsupportedEncodingException e) {
            Logcat.e("Failed while encoding the param value", e);
        }
        return sb.toString();
    }

    /**
     * Build all the params with & connected
     */
    protected static String buildAllParams(String... allParams) {
        // Joins like buildUrl without the address: ("a=1", "b=2") yields "a=1&b=2&", and no
        // arguments yield a zero-length string.
        StringBuffer sb = new StringBuffer();
        for (String p : allParams) {
            sb.append(p).append("&");
        }
        return sb.toString();
    }

    /**
     * Wrap headers with the MACADDR, IMEI, MODEL, MANUFACTURER, ANDROIDVER
     */
    protected static void wrapHeaders(final Context context,
                                      final URLConnection connection) {
        // Headers must be added before the connection connects, because URLConnection refuses new
        // request properties after that. addRequestProperty appends to a same-named value rather
        // than replacing it.
        connection.addRequestProperty("MACADDR", DeviceUtils.getWifiMacAddress(context));
        connection.addRequestProperty("IMEI", DeviceUtils.getDeviceId(context));
        connection.addRequestProperty("MODEL", DeviceUtils.getModel());
        connection.addRequestProperty("MANUFACTURER", DeviceUtils.getManufacturer());
        connection.addRequestProperty("ANDROIDVER", DeviceUtils.getAndroidVersion());
    }

}
