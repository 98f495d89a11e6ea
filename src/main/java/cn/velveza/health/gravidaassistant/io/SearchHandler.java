/*
 * Fills an existing Answer in place from a search response: the result state, the optional "msg"
 * text and the optional result type.
 */
package cn.velveza.health.gravidaassistant.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import cn.velveza.health.gravidaassistant.io.model.Answer;
import cn.velveza.health.gravidaassistant.io.model.RequestModel;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.nathaniel.android.util.Logcat;

public class SearchHandler extends JSONHandler {

    /**
     * @see JSONHandler#JSONHandler(android.content.Context)
     */
    protected SearchHandler(final Context context) {
        super(context);
    }

    @Override
    @Deprecated
    public ArrayList<ContentProviderOperation> parse(final String json)
            throws IOException {
        return null;
    }

    /**
     * Mutates the given Answer and returns nothing. Fields the caller set earlier, such as word,
     * stay as they were in every outcome, including INNER_ERROR.
     */
    public static void wrapFrom(Answer answer, final String json) {
        try {
            if (!checkJSONReturnCode(json)) {
                answer.state = RequestModel.State.INNER_ERROR;
            } else {
                JSONObject o = new JSONObject(json);
                if (o.has("msg")) {
                    answer.message = o.getString("msg");
                }
                if (o.has("typeCount")) {
                    // typeCount is used as an index into Answer.Type.values() in declaration
                    // order, so 0 picks the first constant and 2 the third.
                    answer.type = Answer.Type.values()[o.getInt("typeCount")];
                }
                answer.state = RequestModel.State.OK;
            }
        } catch (JSONException e) {
            answer.state = RequestModel.State.INNER_ERROR;
            Logcat.e("Parse from json error!", e);
        }
    }

}
