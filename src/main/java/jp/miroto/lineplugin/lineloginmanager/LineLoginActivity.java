/*
 * Runs one LINE login flow in a short-lived activity and passes its outcome to Unity through
 * LineLoginManager. onCreate starts either a browser login or a LINE app login, chosen by the
 * static useBrowser and channelId fields that LineLoginManager sets before it launches this
 * activity. onActivityResult turns the result into Unity messages and then always finishes, which
 * returns control to the Unity activity.
 */
package jp.miroto.lineplugin.lineloginmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

public class LineLoginActivity extends Activity {

    /**
     * onActivityResult matches this code to recognize the result of the login intent started here.
     */
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A recreated activity waits for the result of the login flow it started before.
        if (savedInstanceState == null) LoginApp();
    }

    // ログイン
    public void LoginApp(){
        try
        {
            Intent loginIntent = null;
            // useBrowser is a Boolean, so this comparison unboxes it; if it is null, a
            // NullPointerException is thrown, caught below, and reported as LoginFailed.
            if(LineLoginManager.useBrowser == true){
                loginIntent = LineLoginApi.getLoginIntentWithoutLineAppAuth(this, LineLoginManager.channelId);
            }else{
                loginIntent = LineLoginApi.getLoginIntent(this, LineLoginManager.channelId);
            }
            startActivityForResult(loginIntent, REQUEST_CODE);
        }
        catch (Exception e)
        {
            Log.e("ERROR", e.toString());
            // A fresh manager is enough because the target GameObject name is static.
            new LineLoginManager().LoginFailed();
            finish();
        }

    }

    // ログイン後のコールバック
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // A new instance reaches the same Unity GameObject, because LineLoginManager keeps the
        // name in a static field.
        LineLoginManager plugin = new LineLoginManager();
        switch (requestCode) {
            case REQUEST_CODE:
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                String userId = "";
                String accessToken = "";
                switch (result.getResponseCode()) {
                    case SUCCESS:
                        userId = result.getLineProfile().getUserId().toString();
                        accessToken = result.getLineCredential().getAccessToken().getAccessToken();
                        // The user ID and the token are sent before LoginSuccess.
                        plugin.SetUserId(userId);
                        plugin.SetToken(accessToken);
                        plugin.LoginSuccess();
                        break;
                    case CANCEL:
                        // Login canceled by user
                        plugin.LoginCancel();
                        break;
                    default:
                        // Login canceled due to other error
                        plugin.LoginFailed();
                        break;
                }
                break;
            default:
                Log.e("ERROR", "Unsupported Request");
                plugin.LoginFailed();
                break;
        }
        // Finishing in every branch means no blank activity is left above Unity.
        finish();
    }
}
