/*
 * Hands login off to another installed app. On creation, the fragment builds an explicit intent
 * for an activity in the package CommonUtil.HOST_APP_PACKAGE. The intent carries the game id, name
 * and icon from the FcmSession config, plus an encrypted value derived from this app's signing
 * certificate, and is started for result. onActivityResult turns the returned code and extras into
 * either a LoginManager account login or a failure notification.
 */
package app.login.dialog;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sdk.app.common.util.Base64Util;
import app.common.util.Logger;
import app.config.ApiConfig;
import com.m3839.union.fcm.session.FcmConfig;
import com.m3839.union.fcm.session.FcmSession;
import app.login.manager.LoginManager;
import app.common.util.CommonUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthorizeFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding the fragment is what triggers the hand-off, because authorization starts as soon
        // as it is created.
        startAuthorize();
    }

    public void startAuthorize() {
        FcmConfig gameInfo = FcmSession.InstanceHolder.instance.config;
        String gid = ApiConfig.gameId;
        // Without a session config or game id, nothing is launched and no result reaches
        // LoginManager.
        if (gameInfo == null || TextUtils.isEmpty(gid)) {
            Logger.error("login", "SDK未进行初始化或者SDK初始化配置信息获取失败！");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(CommonUtil.HOST_APP_PACKAGE,
                "com.xmcy.hykb.app.ui.mine.AuthorizeUserActivity"));
        intent.putExtra("app_id", gid);
        intent.putExtra("app_name", gameInfo.name);
        intent.putExtra("app_icon", gameInfo.icon);

        Context context = getActivity();
        String packageName = context.getApplicationContext().getPackageName();
        Signature[] signatures;
        try {
            // GET_SIGNATURES returns the certificates this app was signed with, and only the first
            // of them is hashed below.
            signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            signatures = null;
        }
        byte[] signatureBytes = signatures[0].toByteArray();
        // SHA1 of the signing certificate as lowercase hex
        String signSha1;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            if (digest != null) {
                byte[] hash = digest.digest(signatureBytes);
                StringBuilder builder = new StringBuilder();
                for (byte b : hash) {
                    // OR-ing in 0x100 forces three hex digits, so substring(1, 3) keeps two digits
                    // with any leading zero. For example, byte 0x0a gives 0x10a, then "10a", then
                    // "0a", and byte -1 gives 0x1ff, then "ff". A 20-byte SHA1 therefore yields 40
                    // characters.
                    builder.append(Integer.toHexString(b & 0xff | 0x100).substring(1, 3));
                }
                signSha1 = builder.toString();
            } else {
                signSha1 = "error!";
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            signSha1 = "error!";
        }
        Logger.debug("sdk", signSha1);
        String dStr = "U0ZsTFFpdE1UMGRKVGcK";
        byte[] d = Base64Util.decode(dStr.getBytes(), 2);
        String dec = new String(d);
        // The decoded prefix is joined to the hex digest before encryption, and the encrypted
        // string is sent as sign_info.
        String signInfo = CommonUtil.encrypt(dec + signSha1);
        intent.putExtra("sign_info", signInfo);
        intent.putExtra("user_info_sdk_quest", "login_from_purchasesdk");
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // Code 100 counts as success only when uid, token, channel and nick are all non-empty;
            // otherwise failure 2004 is reported.
            if (resultCode == 100 && data != null) {
                String uid = data.getStringExtra("user_info_sdk_id");
                String token = data.getStringExtra("user_info_sdk_token");
                String channel = data.getStringExtra("user_info_sdk_type");
                String name = data.getStringExtra("user_info_sdk_nick");

                if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(channel)
                        && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(name)) {

                    LoginManager.SingletonHolder.INSTANCE.loginWithAccount(uid, name, channel, token);
                }
                else {
                    LoginManager.SingletonHolder.INSTANCE.notifyListener(false, 2004);
                }
            }
            else if (resultCode == 2002 && data != null) {
                LoginManager.SingletonHolder.INSTANCE.notifyListener(false, 2002);

            } else {
                LoginManager.SingletonHolder.INSTANCE.notifyListener(false, 2003);
            }
        }
    }
}
