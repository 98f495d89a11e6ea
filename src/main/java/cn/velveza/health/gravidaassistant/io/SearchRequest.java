/*
 * Looks up a search term on the server with a form-encoded POST and returns the outcome as an
 * Answer. The term and the stored gestation week are sent as parameters. The response body is
 * decrypted with CipherUtils, and SearchHandler.wrapFrom then fills the same Answer with the
 * parsed state, message and type.
 */
package cn.velveza.health.gravidaassistant.io;

import android.content.Context;

import cn.velveza.health.gravidaassistant.io.model.Answer;
import cn.velveza.health.gravidaassistant.io.model.RequestModel;
import cn.velveza.health.gravidaassistant.util.CipherUtils;
import cn.velveza.health.gravidaassistant.util.ConnectionUtils;
import cn.velveza.health.gravidaassistant.util.PrefsUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.nathaniel.android.util.Logcat;

public class SearchRequest extends JSONRequest {

    /**
     * Search request URL.
     */
    private static final String REQUEST_URL = "http://203.0.113.1:8888/jkgj_admin_pregnancy/getHealthPregnancyByName.json";

    /**
     * Always returns a non-null Answer whose word is set first, so even a NO_NETWORK or
     * SERVICE_ERROR result still names the term that was searched.
     */
    public static Answer requestSearch(final Context context, final String word) {

        ConnectionUtils.disableConnectionReuseIfNecessary();
        HttpURLConnection conn = null;
        BufferedReader br = null;
        Answer answer = new Answer();
        answer.word = word;
        if (!ConnectionUtils.isNetWorkConnected(context)) {
            answer.state = RequestModel.State.NO_NETWORK;
        } else {
            try {
                URL url = new URL(REQUEST_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
                // Must be set before getOutputStream. Together with the POST method, it sends the
                // parameters in the request body rather than in the URL.
                conn.setDoOutput(true);

                conn.setRequestMethod("POST");
                wrapHeaders(context, conn);

                // The week comes from PrefsUtils.getGestation, so the same word can be sent with
                // different weeks depending on what is stored at call time.
                String gestation = String.valueOf(PrefsUtils.getGestation(context));
                String name = buildParam("name", word, false);
                String week = buildParam("week", gestation, false);
                // Joined unencoded as "name=<word>&week=<gestation>&", for example
                // "name=milk&week=20&".
                String allParams = buildAllParams(name, week);

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),
                                                                              DEFAULT_CHARSET),
                                                       DEFAULT_BUFFER_SIZE);
                bw.write(allParams, 0, allParams.length());
                bw.flush();
                bw.close();

                // Blocks until the server replies or the 5 s timeout expires. A timeout or network
                // failure throws IOException and ends as SERVICE_ERROR.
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
                    SearchHandler.wrapFrom(answer, CipherUtils.decrypt(resultBuffer.toString(), CipherUtils.getKey()));
                } else {
                    answer.state = RequestModel.State.SERVICE_ERROR;
                }
            } catch (IOException e) {
                answer.state = RequestModel.State.SERVICE_ERROR;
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
        return answer;
    }

}
