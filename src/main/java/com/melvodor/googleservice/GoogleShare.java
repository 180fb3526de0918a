/*
 * Holds the static state that Unity and GoogleProxyActivity share for one share at a time. Unity
 * calls init with the name of its listener object, then share. The proxy activity reads textShare
 * and urlShare and stores a result code, and sendMessageResult delivers that code as a string.
 */
package com.melvodor.googleservice;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class GoogleShare {

    public static final int GOOGLE_SHARE = 0;
    /**
     * Result codes sent to Unity: -1 when Play services is unavailable, 1 on success, 0 on cancel.
     */
    public static final int GOOGLE_SERVICE_NOT_AVAILABLE = -1;
    public static final int SHARE_SUCCESSED = 1;
    public static final int SHARE_CANCELED = 0;
    
    public static int _codeReturn;
    public static String _callbackListener;
    public static int _currentAction;
    public static String textShare;
    public static String urlShare;
    
    public static int getCurrentAction(){
    	return _currentAction;
    }
    
    public GoogleShare() {
    }

    public static void setCodeReturn(int code) {
        _codeReturn = code;
    }

    public static void init(String callbackListener) {

        _callbackListener = callbackListener;
    }

    public static void share(final String _textShare, final String _urlShare) {
        textShare = _textShare;
        urlShare = _urlShare;
        Activity currentActivity = UnityPlayer.currentActivity;
        // The proxy is started from Unity's current activity on its UI thread, with request code
        // 0.
        currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	Intent intent = new Intent(currentActivity, GoogleProxyActivity.class);
            	currentActivity.startActivityForResult(intent, 0);
            }
        });
    }
    
    public static void sendMessageResult(){
        // Without a prior init call nothing is sent.
        if (_callbackListener != null) {
        	Log.v("unityplugin", "Send message code " + _codeReturn);
        	UnityPlayer.UnitySendMessage(_callbackListener, "GoogleServiceListener", String.valueOf(_codeReturn));
        }
    }



}
