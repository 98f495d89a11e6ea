/*
 * Reads an upgrade-check response into an existing Version. The nested "data" object supplies the
 * version code, download address, release text and checksum.
 */
package cn.velveza.health.gravidaassistant.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import cn.velveza.health.gravidaassistant.io.model.RequestModel;
import cn.velveza.health.gravidaassistant.io.model.Version;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.nathaniel.android.util.Logcat;

public class UpgradeHandler extends JSONHandler {

    /**
     * @see JSONHandler#JSONHandler(android.content.Context)
     */
    protected UpgradeHandler(final Context context) {
        super(context);
    }

    @Override
    @Deprecated
    public ArrayList<ContentProviderOperation> parse(final String json)
            throws IOException {
        return null;
    }

    public static void wrapFrom(Version version, final String json) {
        try {
            if (!checkJSONReturnCode(json)) {
                version.state = RequestModel.State.INNER_ERROR;
            } else {
                JSONObject o = new JSONObject(json);
                // "data" is required. If it is missing or is not an object, a JSONException sends
                // the Version to INNER_ERROR.
                final JSONObject jsonData = o.getJSONObject("data");
                if (jsonData.has("versionCode")) {
                    version.versionCode = jsonData.getInt("versionCode");
                }
                if (jsonData.has("appid")) {
                    // The numeric appid is appended to UpgradeRequest.DOWNLOAD_URL, so appid 42
                    // gives a url ending in "appid=42".
                    version.url = UpgradeRequest.DOWNLOAD_URL + jsonData.getInt("appid");
                }
                if (jsonData.has("updateText")) {
                    version.message = jsonData.getString("updateText");
                }
                // Unlike the fields above, md5 is read without a has check. A response lacking it
                // therefore ends as INNER_ERROR, even though versionCode, url and message may
                // already have been set.
                version.md5sum = jsonData.getString("md5");
                version.state = RequestModel.State.OK;
            }
        } catch (JSONException e) {
            version.state = RequestModel.State.INNER_ERROR;
            Logcat.e("Parse from json error!", e);
        }
    }

}
