// Plain stand-in for LINE's older login SDK (sign-in is a service these machines lack; not rebuilt):
// it keeps the one SDK context that the app initializes, and that context's auth manager.
package jp.line.android.sdk;

import android.content.Context;

import jp.line.android.sdk.login.LineAuthManager;

public class LineSdkContextManager {
    private static LineSdkContext sdkContext;

    public static void initialize(Context context) {
        sdkContext = new LineSdkContext();
    }

    public static LineSdkContext getSdkContext() {
        return sdkContext;
    }

    public static class LineSdkContext {
        private final LineAuthManager authManager = new LineAuthManager();

        public LineAuthManager getAuthManager() {
            return authManager;
        }
    }
}
