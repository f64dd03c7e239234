/*
 * Static helpers shared across the SDK, none holding state except the click time. The session
 * helpers all read and write one SharedPreferences file named by getPrefsName. The HTTP helpers
 * are meant to run in sequence: buildQuery encodes the parameters, openConnection sets timeouts,
 * readResponse sends either the body or the error status to a ResponseCallback, and disconnect
 * accepts a null connection so it can run in a finally block.
 */
package app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import app.login.manager.model.LoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Helpers shared by the SDK: resources by name, clicks, app exit, the saved session and HTTP.
 */
public class CommonUtil {

    /** Package of the external app that logs in and verifies identities. */
    public static final String HOST_APP_PACKAGE = "com.xmcy.hykb";

    /**
     * Epoch milliseconds of the last click isFastClick accepted; it starts at 0, so the first
     * click passes.
     */
    public static long lastClickTime;

    public static String getPrefsName() {
        return "hykb_sdk_prefs";
    }

    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * True for a click within half a second of the last accepted one.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // With an accepted click at 1000 ms, a click at 1400 gives 400 < 500 and is rejected
        // without moving lastClickTime, so steady taps are measured from the last accepted one; a
        // click at 1600 passes and becomes the new reference.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void exitApp(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
        // The process is killed whether or not an activity was given; finish only lets the
        // activity start its own teardown first.
        Process.killProcess(Process.myPid());
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context such as the application start the viewer, which
        // would otherwise throw.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * MD5 of the text as lowercase hex.
     */
    public static String encrypt(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff makes the byte unsigned and | 0x100 forces three hex digits, so
                // substring(1, 3) keeps two with a leading zero: 0x0a becomes 0x10a, "10a", "0a";
                // byte -1 becomes 0x1ff, "ff".
                builder.append(Integer.toHexString(b & 0xff | 0x100).substring(1, 3));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Either checked exception gives an empty string instead of a hash.
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager counts as no network instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the external app is installed with at least this version code.
     */
    public static boolean isAppVersionAtLeast(Context context, long versionCode) {
        try {
            // The installed int versionCode is widened for the comparison; a missing package gives
            // false.
            return context.getPackageManager().getPackageInfo(HOST_APP_PACKAGE, 0).versionCode >= versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAvailable(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static int dp(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 +
        // 0.5 = 28.0, so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Keeps the soft keyboard away; the SDK's own keypad types instead.
     */
    public static void disableInput(EditText editText) {
        editText.setShowSoftInputOnFocus(false);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    /**
     * The saved "uid|platform|token"; with nothing saved, "||", which splits into no parts.
     */
    public static String getSavedLoginInfo(Context context) {
        return getPrefs(context).getString("login_info", "||");
    }

    public static String toSavedString(LoginInfo info) {
        // Fields go in the order getSavedLoginInfo documents; a null field is written as "null".
        return info.uid + "|" + info.platform + "|" + info.token;
    }

    public static void saveLoginInfo(Context context, String loginInfo) {
        // commit writes synchronously, so the value is on disk even if exitApp kills the process
        // right after.
        getPrefs(context).edit().putString("login_info", loginInfo).commit();
    }

    public static void saveNick(Context context, String nick) {
        getPrefs(context).edit().putString("nick", nick).commit();
    }

    public static void saveLoginTime(Context context, long seconds) {
        getPrefs(context).edit().putLong("login_time", seconds).commit();
    }

    public static void clearSession(Context context) {
        // All four session keys go in one commit; other keys in the file, such as the orientation,
        // stay.
        getPrefs(context).edit().remove("login_info").remove("nick").remove("accessToken")
                .remove("login_time").commit();
    }

    /**
     * "k1=v1&k2=v2" with encoded values (null as empty); "" when there are none.
     */
    public static String buildQuery(Map<?, ?> params) throws UnsupportedEncodingException {
        // A null or empty map gives "" rather than a lone separator.
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // The separator goes before every entry but the first, so there is no trailing '&'.
            if (builder.length() > 0) {
                builder.append('&');
            }
            Object value = entry.getValue();
            // Only values are encoded and keys go in as they are; URLEncoder turns a space into
            // '+', so {name="a b", id=null} gives "name=a+b&id=" in the map's iteration order.
            builder.append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
        }
        return builder.toString();
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds each to connect and to read; a timeout reaches the caller as an IOException
        // from the later calls.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

    /**
     * Hands a 2xx body to onSuccess and any other status to onError.
     */
    public static void readResponse(HttpURLConnection conn, ResponseCallback callback) throws IOException {
        int code = conn.getResponseCode();
        // Any status outside 200-299 goes to onError with the server's reason phrase and the body
        // is not read.
        if (code < 200 || code >= 300) {
            callback.onError(code, conn.getResponseMessage());
            return;
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The whole body is collected before decoding, so a multi-byte UTF-8 character split
        // across 4 KB chunks is still decoded correctly.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        callback.onSuccess(out.toString("UTF-8"));
    }

    public static void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }
}
