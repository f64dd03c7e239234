/*
 * Loads the game's init config over HTTP and reports the outcome to an InitCallback. fetch runs on
 * HttpExecutor and requests baseUrl plus /sdk/config, with the game id as query parameter gid and
 * every EnvConfig header set on the connection. The reply's code, message and result go to
 * deliver, which moves to ThreadUtil before choosing between onSuccess and onFailure.
 */
package sdk.core.fcm.init;

import app.common.util.CommonUtil;
import app.common.util.HttpExecutor;
import app.common.util.ResponseCallback;
import app.common.util.ThreadUtil;
import app.config.ApiConfig;
import app.config.env.EnvConfig;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the game's init config; the outcome reaches the InitCallback on the main thread.
 */
public class ConfigRequest {

    public static void fetch(final String gameId, final InitCallback callback) {
        HttpExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                // This is built before the connection opens, so the reader's results and the catch
                // below share one path into deliver.
                ResponseCallback responseCallback = new ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        deliver(callback, errorCode, errorMessage, null);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // optInt gives 0, optString gives an empty string and optJSONObject
                            // gives null for missing fields, so an incomplete reply ends in
                            // onFailure rather than an exception.
                            deliver(callback, jo.optInt("code"), jo.optString("message"), jo.optJSONObject("result"));
                        } catch (JSONException e) {
                            // -4001 marks a reply body that is not valid JSON.
                            deliver(callback, -4001, e.getMessage(), null);
                        }
                    }
                };
                try {
                    conn = CommonUtil.openConnection(ApiConfig.baseUrl + "/sdk/config?"
                            + CommonUtil.buildQuery(Collections.singletonMap("gid", gameId)));
                    for (Map.Entry<String, String> header : EnvConfig.getHeaders().entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                    CommonUtil.readResponse(conn, responseCallback);
                } catch (Exception e) {
                    // -4000 marks any exception while opening, setting headers or reading,
                    // reported with the exception's message.
                    responseCallback.onError(-4000, e.getMessage());
                } finally {
                    // This runs on both paths; conn is still null when openConnection threw.
                    CommonUtil.disconnect(conn);
                }
            }
        });
    }

    /**
     * Code 100 with a result is the config; anything else is a failure.
     */
    static void deliver(final InitCallback callback, final int code, final String msg, final JSONObject result) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Example: {"code":100,"result":{...}} succeeds. {"code":100} with no result, or a
                // reply with no code (read as 0), goes to onFailure with that code and message.
                if (code == 100 && result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(code, msg);
                }
            }
        });
    }
}
