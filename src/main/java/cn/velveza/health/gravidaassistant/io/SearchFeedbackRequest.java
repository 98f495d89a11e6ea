/*
 * Submits a user's feedback on a search term as a form-encoded POST and reports the outcome as a
 * Feedback state. The caller's Feedback supplies the week, action, word, type and remark. The
 * network check, connection setup, body write, response read and parse run in that order and block
 * the calling thread. SearchFeedbackHandler.parseFrom turns the response into the result.
 */
package cn.velveza.health.gravidaassistant.io;

import android.content.Context;

import cn.velveza.health.gravidaassistant.io.model.Feedback;
import cn.velveza.health.gravidaassistant.io.model.RequestModel;
import cn.velveza.health.gravidaassistant.util.ConnectionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.nathaniel.android.util.Logcat;

public class SearchFeedbackRequest extends JSONRequest {

    /**
     * User feedback request URL.
     */
    private static final String REQUEST_URL = "http://203.0.113.1:8888/jkgj_admin_pregnancy/userUpdateFood.json";

    /**
     * For NO_NETWORK or SERVICE_ERROR, the state is set on the passed object itself. On HTTP 200
     * the method returns the new object from parseFrom, which lacks the submitted fields, so
     * callers must use the return value rather than their own reference.
     */
    public static Feedback requestFeedback(final Context context,
                                         Feedback feedback) {

        ConnectionUtils.disableConnectionReuseIfNecessary();
        HttpURLConnection conn = null;
        BufferedReader br = null;
        if (!ConnectionUtils.isNetWorkConnected(context)) {
            feedback.state = RequestModel.State.NO_NETWORK;
        } else {
            try {
                URL url = new URL(REQUEST_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
                // Output must be enabled before getOutputStream can be called to write the request
                // body.
                conn.setDoOutput(true);

                conn.setRequestMethod("POST");
                wrapHeaders(context, conn);

                String week = buildParam("week", String.valueOf(feedback.week), false);
                String action = buildParam("action", String.valueOf(feedback.action), false);
                String name = buildParam("name", feedback.word, false);
                // The type is sent as its enum ordinal, so the value depends on the declaration
                // order of the enum held in feedback.type. The first constant is sent as isFood=0.
                String type = buildParam("isFood", String.valueOf(feedback.type.ordinal()), false);
                String remark = buildParam("remark", feedback.remark, false);
                // Values are joined unencoded in this order, for example
                // "action=1&name=rice&isFood=0&remark=ok&week=12&".
                String allParams = buildAllParams(action, name, type, remark, week);

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),
                                                                              DEFAULT_CHARSET),
                                                       DEFAULT_BUFFER_SIZE);
                bw.write(allParams, 0, allParams.length());
                bw.flush();
                bw.close();

                // Blocks until the server replies or the 5 s read timeout expires. A timeout or
                // connection failure throws IOException, which ends as SERVICE_ERROR.
                int stateCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == stateCode) {
                    String line = null;
                    StringBuffer resultBuffer = new StringBuffer();
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                                            DEFAULT_CHARSET),
                                            DEFAULT_BUFFER_SIZE);
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string before parsing.
                    while ((line = br.readLine()) != null) {
                        resultBuffer.append(line);
                    }
                    /* successful parse and build! */
                    feedback = SearchFeedbackHandler.parseFrom(resultBuffer.toString());
                } else {
                    // Any status other than 200 is treated as a service failure, and the body is
                    // not read.
                    feedback.state = RequestModel.State.SERVICE_ERROR;
                }
            } catch (IOException e) {
                feedback.state = RequestModel.State.SERVICE_ERROR;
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
        return feedback;
    }

}
