package cn.velveza.health.gravidaassistant.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the server's JSON handlers.
 */
public abstract class JSONHandler {

    /**
     * The server's return code: {"code":200,...} when the request succeeded.
     */
    static final String KEY_RETURN_CODE = "code";
    static final int RETURN_CODE_SUCCESS = 200;

    public JSONHandler(final Context context) {
    }

    public abstract ArrayList<ContentProviderOperation> parse(final String json)
            throws IOException;

    /**
     * True only when {@code json} is a JSON object whose return code is the success code.
     */
    public static boolean checkJSONReturnCode(final String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            return new JSONObject(json).optInt(KEY_RETURN_CODE, -1) == RETURN_CODE_SUCCESS;
        } catch (JSONException e) {
            return false;
        }
    }

}
