// Plain stand-in for LINE's login SDK (sign-in is a service these machines lack; not rebuilt):
// the login intents ask a stand-in login screen for the channel's login, with or without the LINE
// app; resultIntent builds what that screen returns, and getLoginResultFromIntent reads it.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

public class LineLoginApi {
    private static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    private static final String EXTRA_CHANNEL_ID = "channelId";
    private static final String EXTRA_LINE_APP_AUTH = "lineAppAuth";

    public static Intent getLoginIntent(Context context, String channelId) {
        return loginIntent(channelId, true);
    }

    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId) {
        return loginIntent(channelId, false);
    }

    private static Intent loginIntent(String channelId, boolean lineAppAuth) {
        return new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putExtra(EXTRA_LINE_APP_AUTH, lineAppAuth);
    }

    // What LINE's login screen returns.
    public static Intent resultIntent(LineLoginResult.ResponseCode code, String userId, String accessToken) {
        return new Intent()
                .putExtra("responseCode", code.name())
                .putExtra("userId", userId)
                .putExtra("accessToken", accessToken);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String code = intent == null ? null : intent.getStringExtra("responseCode");
        if (code == null) {
            return new LineLoginResult(LineLoginResult.ResponseCode.INTERNAL_ERROR, null, null);
        }
        return new LineLoginResult(LineLoginResult.ResponseCode.valueOf(code),
                intent.getStringExtra("userId"), intent.getStringExtra("accessToken"));
    }
}
