// Plain stand-in for LINE's older login SDK (sign-in is a service these machines lack; not rebuilt):
// login opens no screen; the answer of LINE's login screen is given by answerLogin, which completes
// the login in progress. The signed-in user is kept until logout.
package jp.line.android.sdk.login;

import android.app.Activity;
import android.util.Log;

public class LineAuthManager {
    private LineLoginFuture loginFuture;
    private LineLoginFuture.AccessToken accessToken;

    public LineLoginFuture login(Activity activity) {
        loginFuture = new LineLoginFuture();
        return loginFuture;
    }

    public void logout() {
        if (accessToken != null) {
            Log.i("LineSdk", "logout " + accessToken.mid);
        }
        accessToken = null;
    }

    // What LINE's login screen answers to the login in progress.
    public void answerLogin(LineLoginFuture.Progress progress, String mid, Throwable cause) {
        loginFuture.complete(progress, mid == null ? null : new LineLoginFuture.AccessToken(mid), cause);
        if (progress == LineLoginFuture.Progress.SUCCESS) {
            accessToken = loginFuture.getAccessToken();
        }
    }
}
