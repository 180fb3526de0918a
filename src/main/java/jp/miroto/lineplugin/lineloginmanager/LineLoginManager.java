/*
 * Gives Unity an entry point for LINE login, with state kept in static fields so that all
 * instances share it. Init stores the GameObject name and channel ID and builds a LineApiClient.
 * The two login methods set useBrowser and then start LineLoginActivity on the UI thread, and that
 * activity reads these fields, so Init must come first. The activity reports back by calling the
 * message methods at the bottom, each of which forwards a named message to the stored GameObject.
 */
package jp.miroto.lineplugin.lineloginmanager;

import android.app.Activity;
import android.content.Intent;

import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.unity3d.player.UnityPlayer;

public class LineLoginManager {

    private static String gameObjectName;
    public  static String  channelId;
    public  static LineApiClient lineApiClient;
    /**
     * Stays null until LoginApp or LoginAppWithBrowser sets it.
     */
    public  static Boolean useBrowser;

    public LineLoginManager(){

    }
    // 初期化
    public void Init(String gameObjName, String channelIdStr){
        gameObjectName = gameObjName;

        channelId = channelIdStr;

        Activity activity = UnityPlayer.currentActivity;
        LineApiClientBuilder apiClientBuilder = new LineApiClientBuilder(activity.getApplicationContext(), channelId);
        lineApiClient = apiClientBuilder.build();
    }

    // ログイン
    public void LoginApp(){
        // Set before the activity launches, because LineLoginActivity reads it in onCreate.
        useBrowser = false;

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent= new Intent(activity,LineLoginActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    // ログイン(ブラウザ)
    public void  LoginAppWithBrowser(){
        useBrowser = true;

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent= new Intent(activity,LineLoginActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    // ログアウト
    public void LogoutApp(){
        // Logs out through the client built by Init, then clears it, so repeated calls do nothing
        // until Init runs again.
        if(lineApiClient != null) {
            lineApiClient.logout();
            lineApiClient = null;
        }
    }

    //LoginActivityからの返答--/////////////////////////////////////////////////////////////////////////////////////////

    //userIdを受け取る
    public void SetUserId(String message){
        UnityPlayer.UnitySendMessage(gameObjectName, "SetUserId", message);
    }

    //アクセストークンを受け取る
    public void SetToken(String message){
        UnityPlayer.UnitySendMessage(gameObjectName, "SetToken", message);
    }

    //ログイン成功の文字列を受け取る
    public void LoginSuccess(){
        UnityPlayer.UnitySendMessage(gameObjectName, "LoginSuccess", "");
    }

    //ログイン失敗の文字列を受け取る
    public void LoginFailed(){
        UnityPlayer.UnitySendMessage(gameObjectName, "LoginFailed", "");
    }

    //ログインキャンセルの文字列を受け取る
    public void LoginCancel(){
        // Unity receives the same LoginFailed message and empty argument as for a failure.
        UnityPlayer.UnitySendMessage(gameObjectName, "LoginFailed", "");
    }
}
