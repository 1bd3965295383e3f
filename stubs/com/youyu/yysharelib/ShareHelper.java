package com.youyu.yysharelib;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * STAND-IN for the QQ / WeChat sign-in library, not the library itself. It asks the platform's
 * authorization with an Intent (ACTION_AUTHORIZE, extra "platform") and turns the Intent that comes
 * back (extras token, unionId, realName, icon, gender; or error, or message) into the Callback's call.
 */
public class ShareHelper {
    public static final String ACTION_AUTHORIZE = "com.youyu.yysharelib.AUTHORIZE";
    public static final int REQUEST_QQ = 0x51;
    public static final int REQUEST_WECHAT = 0x52;

    public interface Callback {
        void onError(String platform, String err, @Nullable Throwable throwable);

        void onSuccess(String platform, ShareResult result);

        void onMessage(String platform, String errMsg);
    }

    public static class ShareResult {
        public String token;
        public String unionId;
        public String realName;
        public String icon;
        public String gender;

        @Override
        public String toString() {
            return "ShareResult{unionId=" + unionId + ", realName=" + realName + "}";
        }
    }

    public static void loginByQQ(Fragment fragment) {
        authorize(fragment, "qq", REQUEST_QQ);
    }

    public static void loginByWechat(Fragment fragment) {
        authorize(fragment, "wechat", REQUEST_WECHAT);
    }

    private static void authorize(Fragment fragment, String platform, int requestCode) {
        fragment.startActivityForResult(new Intent(ACTION_AUTHORIZE).putExtra("platform", platform), requestCode);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Callback callback) {
        String platform = requestCode == REQUEST_QQ ? "qq" : requestCode == REQUEST_WECHAT ? "wechat" : null;
        if (platform == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onMessage(platform, "授权已取消");
        } else if (data.hasExtra("error")) {
            callback.onError(platform, data.getStringExtra("error"), null);
        } else if (data.hasExtra("message")) {
            callback.onMessage(platform, data.getStringExtra("message"));
        } else {
            ShareResult result = new ShareResult();
            result.token = data.getStringExtra("token");
            result.unionId = data.getStringExtra("unionId");
            result.realName = data.getStringExtra("realName");
            result.icon = data.getStringExtra("icon");
            result.gender = data.getStringExtra("gender");
            callback.onSuccess(platform, result);
        }
    }
}
