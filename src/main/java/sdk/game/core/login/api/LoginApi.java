/*
 * Sends an account check to the server and turns the reply into a success, failure or ban
 * callback. request builds the JSON body on the calling thread, so a JSONException from put
 * reaches the caller and nothing is sent. The upload and the read run on HttpExecutor. Each
 * outcome is moved to ThreadUtil before cb is called, either directly or through postFailure.
 */
package sdk.game.core.login.api;

import app.common.util.CommonUtil;
import app.common.util.HttpExecutor;
import app.common.util.ResponseCallback;
import app.common.util.ThreadUtil;
import app.config.ApiConfig;
import app.login.manager.model.LoginInfo;
import sdk.game.core.login.bean.BannedInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks an account with the server: POST {baseUrl}/sdk/login with a JSON body.
 */
public class LoginApi {

    /**
     * Results of a login check, always called on the main thread.
     */
    public interface LoginApiCallback {
        void onSuccess();

        void onFailure(int code, String msg);

        void onBanned(int code, BannedInfo bannedInfo);
    }

    /**
     * Builds the body {"gid","uid","type","token"} here and sends it on a background thread.
     * Code 100 is a success and 1100 a ban; any other code, a transport error (-4000) or an
     * unreadable answer (-4001) is a failure.
     */
    public static void request(final String baseUrl, LoginInfo info, final LoginApiCallback cb) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("gid", ApiConfig.gameId);
        body.put("uid", info.uid);
        body.put("type", info.platform);
        body.put("token", info.token);
        // The body is encoded up front and captured by the Runnable, so info itself is never read
        // on the worker thread.
        final byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseCallback callback = new ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        postFailure(cb, errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // A missing code reads as 0 and falls through to failure.
                            final int code = jo.optInt("code");
                            final String message = jo.optString("message");
                            JSONObject result = jo.optJSONObject("result");
                            // Example: {"code":1100,"result":{...}} goes to onBanned(1100, parsed
                            // info), while {"code":1100} with no result goes to onFailure(1100,
                            // message).
                            if (code == 100) {
                                ThreadUtil.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onSuccess();
                                    }
                                });
                            } else if (code == 1100 && result != null) {
                                // BannedInfo is parsed on the worker thread, and only the finished
                                // object is handed to the ThreadUtil Runnable.
                                final BannedInfo bannedInfo = BannedInfo.parse(result);
                                ThreadUtil.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.onBanned(code, bannedInfo);
                                    }
                                });
                            } else {
                                // a ban without its texts cannot be shown, so it counts as a failure
                                postFailure(cb, code, message);
                            }
                        } catch (JSONException e) {
                            postFailure(cb, -4001, e.getMessage());
                        }
                    }
                };
                // conn stays null if openConnection throws, and disconnect in finally is still
                // called with it.
                HttpURLConnection conn = null;
                try {
                    conn = CommonUtil.openConnection(baseUrl + "/sdk/login");
                    // setDoOutput must be set before getOutputStream; the Content-Type tells the
                    // server the body is JSON.
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(data);
                    // Closing the stream ends the upload before readResponse reads the reply.
                    out.close();
                    CommonUtil.readResponse(conn, callback);
                } catch (Exception e) {
                    // Any exception from opening, writing or reading becomes code -4000 with the
                    // exception's message and takes the same failure path.
                    callback.onError(-4000, e.getMessage());
                } finally {
                    CommonUtil.disconnect(conn);
                }
            }
        });
    }

    /**
     * Every failure case goes through here, so onFailure also runs on ThreadUtil rather than on
     * the HTTP worker.
     */
    private static void postFailure(final LoginApiCallback cb, final int code, final String msg) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                cb.onFailure(code, msg);
            }
        });
    }
}
