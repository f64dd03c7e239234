/*
 * Sends one GET request when run, with the parameters as a query string and the headers from
 * EnvConfig, and passes the outcome to the ZenvaRioManager singleton. A non-empty body goes to
 * handleResponse. An empty body, an error, or an exception in either step leads to scheduleTipTask
 * instead.
 */
package app.zenvario;

import android.text.TextUtils;

import app.common.util.Logger;
import app.common.util.ResponseCallback;
import app.config.env.EnvConfig;
import app.common.util.CommonUtil;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * GET方式提交
 * */
public class HttpGetTask implements Runnable{
    public final String url;
    public final Map params;

    public HttpGetTask(String url, Map params){
        this.url = url;
        this.params = params;
    }

    @Override
    public void run(){
        HttpURLConnection conn = null;
        // A local copy lets the query be appended without changing the final field.
        String url = this.url;
        Map<String, String> header = EnvConfig.getHeaders();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                ZenvaRioManager.SingletonHolder.instance.scheduleTipTask();
                Logger.log("response", "error-" + errorCode + ",errorMessage=" + errorMessage);
            }

            @Override
            public void onSuccess(String response) {
                // An exception thrown by handleResponse is treated like an error and also
                // schedules the tip task.
                try {
                    Logger.log("response", response);
                    if (TextUtils.isEmpty(response)) {
                        ZenvaRioManager.SingletonHolder.instance.scheduleTipTask();
                    } else {
                        ZenvaRioManager.SingletonHolder.instance.handleResponse(response);
                    }
                } catch (Exception e) {
                    ZenvaRioManager.SingletonHolder.instance.scheduleTipTask();
                    Logger.log("response", "errorMessage=" + e.getMessage());
                }
            }
        };
        try {
            String data = CommonUtil.buildQuery(params);
            if (!data.isEmpty()) {
                // No '?' is added when buildQuery returns an empty string.
                url = url + "?" + data;
            }
            conn = CommonUtil.openConnection(url);
            // 获取到conn并配置
            if (!header.isEmpty()) {
                // Headers have to be set before connect, because HttpURLConnection rejects them
                // afterwards.
                for (String key : header.keySet()) {
                    conn.setRequestProperty(key, header.get(key));
                }
            }
            conn.setRequestMethod("GET");
            conn.connect();
            CommonUtil.readResponse(conn, callback);
        } catch (Exception e) {
            // Exceptions thrown while building the URL, connecting or reading reach the callback
            // as code -4000.
            callback.onError(-4000, e.getMessage());
        } finally {
            CommonUtil.disconnect(conn);
        }
    }
}
