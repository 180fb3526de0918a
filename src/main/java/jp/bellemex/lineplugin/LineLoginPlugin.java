/*
 * Connects Unity to the LINE SDK for login and logout, running every SDK call on the UI thread of
 * Unity's current activity. Init stores the name of the Unity GameObject and initializes the SDK
 * context. LoginApp and Logout use that context, so Init must run first. LoginApp reports its
 * outcome back to that GameObject with UnitySendMessage, as either LoginSuccess or LoginFailed.
 */
package jp.bellemex.lineplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;

public class LineLoginPlugin {

    /**
     * Unity GameObject that receives login messages; it is set by Init and stays null until then.
     */
    private String gameObjectName;

    public LineLoginPlugin(){

    }
    // 初期化
    public void Init(String gameObjName){
        gameObjectName = gameObjName;

        final Activity activity = UnityPlayer.currentActivity;
        // The initialization is posted, so Init can return before the SDK context exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LineSdkContextManager.initialize(activity.getApplicationContext());
            }
        });
    }

    // ログイン
    public void LoginApp(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LineLoginFuture loginFuture = LineSdkContextManager.getSdkContext().getAuthManager().login(activity);
                loginFuture.addFutureListener(new LineLoginFutureListener() {
                    @Override
                    public void loginComplete(LineLoginFuture future) {
                        // The listener runs once the login future completes, and it branches on
                        // the final progress state.
                        switch(future.getProgress()){
                            case SUCCESS:
                                // The argument is the mid field of the access token.
                                UnityPlayer.UnitySendMessage(gameObjectName, "LoginSuccess", future.getAccessToken().mid);
                                break;
                            case CANCELED:
                                // A cancel is reported to Unity as a failure, with a fixed text
                                // instead of a cause.
                                UnityPlayer.UnitySendMessage(gameObjectName, "LoginFailed", "Don't cancel login!");
                                break;
                            default:
                                // Any other outcome passes the message of the future's cause as
                                // the argument.
                                UnityPlayer.UnitySendMessage(gameObjectName, "LoginFailed", future.getCause().getMessage());
                                break;
                        }
                    }
                });
            }
        });
    }

    // ログアウト
    public void Logout(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LineSdkContextManager.getSdkContext().getAuthManager().logout();
            }
        });
    }
}
