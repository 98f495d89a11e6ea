/*
 * Asks the server whether a newer build exists for a package and returns the answer as a Version.
 * Unlike the search requests, this is a plain GET with the package name in the query string.
 * UpgradeHandler.wrapFrom parses the reply and builds the download link from DOWNLOAD_URL.
 */
package cn.velveza.health.gravidaassistant.io;

import android.content.Context;

import cn.velveza.health.gravidaassistant.io.model.RequestModel;
import cn.velveza.health.gravidaassistant.io.model.Version;
import cn.velveza.health.gravidaassistant.util.ConnectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.nathaniel.android.util.Logcat;

public class UpgradeRequest extends JSONRequest {

    /**
     * Upgrade request URL.
     */
    private static final String REQUEST_URL = "http://203.0.113.1:8888/jkgj_column/getAppUpgrade.json";

    /**
     * Download URL.
     */
    public static final String DOWNLOAD_URL = "http://203.0.113.1:8888/jkgj_column/downloadFile.json?appid=";

    /**
     * Always returns a new, non-null Version. Its state is NO_NETWORK, SERVICE_ERROR, or whatever
     * wrapFrom sets (OK or INNER_ERROR).
     */
    public static Version requestUpgrade(final Context context, final String packageName) {

        ConnectionUtils.disableConnectionReuseIfNecessary();
        HttpURLConnection conn = null;
        BufferedReader br = null;
        Version version = new Version();
        if (!ConnectionUtils.isNetWorkConnected(context)) {
            version.state = RequestModel.State.NO_NETWORK;
        } else {
            try {
                // The package name is URL-encoded, giving REQUEST_URL +
                // "?packageName=com.example.app&"; characters such as spaces would become "+".
                final String requestString = buildUrl(REQUEST_URL, buildParam("packageName", packageName, true));
                URL url = new URL(requestString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
                // Output is never enabled, so the connection uses the default GET method. This
                // call sends the request and waits up to the 5 s timeouts, throwing IOException on
                // failure.
                int stateCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == stateCode) {
                    String line = null;
                    StringBuffer resultBuffer = new StringBuffer();
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                                            DEFAULT_CHARSET),
                                            DEFAULT_BUFFER_SIZE);
                    while ((line = br.readLine()) != null) {
                        resultBuffer.append(line);
                    }
                    /* successful parse and build! */
                    UpgradeHandler.wrapFrom(version, resultBuffer.toString());
                } else {
                    version.state = RequestModel.State.SERVICE_ERROR;
                }
            } catch (IOException e) {
                version.state = RequestModel.State.SERVICE_ERROR;
                Logcat.e("Request failed!", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Logcat.e("Finnally close the stream failed!", e);
                    }
                }
            }
        }
        return version;
    }

}
