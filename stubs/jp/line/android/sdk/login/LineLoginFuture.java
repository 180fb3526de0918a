// Plain stand-in for LINE's older login SDK (sign-in is a service these machines lack; not rebuilt):
// a login in progress; its listeners are called when it completes, or at once if it already has.
package jp.line.android.sdk.login;

import java.util.ArrayList;
import java.util.List;

public class LineLoginFuture {
    public enum Progress { STARTED, SUCCESS, CANCELED, FAILED }

    public static class AccessToken {
        public final String mid;

        AccessToken(String mid) {
            this.mid = mid;
        }
    }

    private final List<LineLoginFutureListener> listeners = new ArrayList<LineLoginFutureListener>();
    private Progress progress = Progress.STARTED;
    private AccessToken accessToken;
    private Throwable cause;

    public void addFutureListener(LineLoginFutureListener listener) {
        if (progress == Progress.STARTED) {
            listeners.add(listener);
        } else {
            listener.loginComplete(this);
        }
    }

    void complete(Progress progress, AccessToken accessToken, Throwable cause) {
        this.progress = progress;
        this.accessToken = accessToken;
        this.cause = cause;
        for (LineLoginFutureListener listener : listeners) {
            listener.loginComplete(this);
        }
        listeners.clear();
    }

    public Progress getProgress() {
        return progress;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Throwable getCause() {
        return cause;
    }
}
