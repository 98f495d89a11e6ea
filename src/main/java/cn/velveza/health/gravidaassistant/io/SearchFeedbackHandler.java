/*
 * Turns the response to a feedback submission into a new Feedback that carries a result state and,
 * when present, the server's "msg" text.
 */
package cn.velveza.health.gravidaassistant.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import cn.velveza.health.gravidaassistant.io.model.Feedback;
import cn.velveza.health.gravidaassistant.io.model.RequestModel;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.nathaniel.android.util.Logcat;

public class SearchFeedbackHandler extends JSONHandler {

    /**
     * @see JSONHandler#JSONHandler(android.content.Context)
     */
    protected SearchFeedbackHandler(final Context context) {
        super(context);
    }

    @Override
    @Deprecated
    public ArrayList<ContentProviderOperation> parse(final String json)
            throws IOException {
        return null;
    }

    /**
     * Always returns a fresh, non-null Feedback. Its state is INNER_ERROR when checkJSONReturnCode
     * rejects the body or the JSON cannot be parsed, and OK otherwise. Only state and retMessage
     * are set here, so fields the caller filled on its own Feedback are not carried over.
     */
    public static Feedback parseFrom(final String json) {
        Feedback feedback = new Feedback();
        try {
            if (!checkJSONReturnCode(json)) {
                feedback.state = RequestModel.State.INNER_ERROR;
            } else {
                JSONObject o = new JSONObject(json);
                if (o.has("msg")) {
                    feedback.retMessage = o.getString("msg");
                }
                feedback.state = RequestModel.State.OK;
            }
        } catch (JSONException e) {
            feedback.state = RequestModel.State.INNER_ERROR;
            Logcat.e("Parse from json error!", e);
        }
        return feedback;
    }

}
