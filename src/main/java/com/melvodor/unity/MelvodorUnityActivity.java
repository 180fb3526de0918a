/*
 * Extends Unity's player activity to record how the app was opened, writing notification extras
 * and deep-link URLs to a private shared preferences file that NotificationOpenHelper and Unity
 * read later. onCreate and onNewIntent parse the same extras, because a reused activity receives a
 * new launch through onNewIntent instead of onCreate. onNewIntent also forwards the intent to
 * Firebase's MessageForwardingService, and onResume publishes the current intent's URL or an empty
 * string.
 */
package com.melvodor.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.MessageForwardingService;

/**
 * 通知やディープリンクからの起動情報をUnity側へ渡すためのActivity
 */
public class MelvodorUnityActivity extends com.unity3d.player.UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MelvodorUnity", "onCreate");

        Log.d("MelvodorUnity", "Melvodor Unity Activity Started!!");

        // An existing player is quit and dropped before super.onCreate runs the base class setup.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        //通知
        Bundle bundle = getIntent().getExtras();

        if (bundle != null)
        {
            Log.d("MelvodorUnity", "Getting extra");
            // Only "remote" and "local" set a flag; any other value is logged and ignored. This
            // class only sets flags to true, and NotificationOpenHelper clears them when it reads
            // them.
            String extra = bundle.getString("startfrom");
            if (extra != null)
            {
                Log.d("MelvodorUnity", "Got extra: " + extra);
                if (extra.equals("remote"))
                {
                    Log.d("MelvodorUnity", "Setting remote true");
                    SetPrefBoolean("startFromRemoteNotification", true);
                }
                else if (extra.equals("local"))
                {
                    Log.d("MelvodorUnity", "Setting local true");
                    SetPrefBoolean("startFromLocalNotification", true);
                }
            }
            // Each id is stored only when present, so an id from an earlier launch stays until it
            // is read and cleared.
            String notificationTypeId = bundle.getString("notificationTypeId");
            if (notificationTypeId != null)
            {
                Log.d("MelvodorUnity", "Got extra notificationTypeId: " + notificationTypeId);
                SetPrefString("notificationTypeId", notificationTypeId);
            }
            String notificationReservedId = bundle.getString("notificationReservedId");
            if (notificationReservedId != null)
            {
                Log.d("MelvodorUnity", "Got extra notificationReservedId: " + notificationReservedId);
                SetPrefString("notificationReservedId", notificationReservedId);
            }
        }

        // Any failure while loading the class is swallowed, so startup continues.
        try {
            //AsyncTaskクラスを事前に読み込む
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        Log.d("MelvodorUnity", "-----------onCreate Over");
    }

    @Override
    public void onResume() {
        Log.d("MelvodorUnity", "onResume");

        super.onResume();

        //ディープリンクのURLをUnity側に渡す
        Intent i = getIntent();
        // Android calls onResume after onNewIntent, and onNewIntent calls setIntent, so this sees
        // the newest launch intent.
        Uri auri = i.getData();
        if (auri != null) {
            //アプリケーションリンク起動時(deeplinkを取得
            SetPrefString("UrlSchemeForUnityLayer", auri.toString());
            //次回のonResumeで同じURLを再度渡さないようにする
            i.setData(null);
        } else {
            // With no URL the key is overwritten with an empty string, so a link stored on one
            // resume is replaced by "" on the next.
            SetPrefString("UrlSchemeForUnityLayer", "");
        }
    }

    //android:launchModeの指定によって通知や deeplinkでActivityを再利用する場合
    //onCreateには飛ばずに処理されるものからの処理はこちらのonNewIntentに飛ぶ
    @Override
    protected void onNewIntent(Intent aIntent) {
        Log.d("MelvodorUnity", "onNewIntent");

        super.onNewIntent(aIntent);

        //通知や引数もらいに対応するようにする
        Bundle bundle = aIntent.getExtras();

        if (bundle != null)
        {
            Log.d("MelvodorUnity", "Getting extra");
            // Same extras handling as onCreate; any change to the keys or values must be made in
            // both places.
            String extra = bundle.getString("startfrom");
            if (extra != null)
            {
                Log.d("MelvodorUnity", "Got extra: " + extra);
                if (extra.equals("remote"))
                {
                    Log.d("MelvodorUnity", "Setting remote true");
                    SetPrefBoolean("startFromRemoteNotification", true);
                }
                else if (extra.equals("local"))
                {
                    Log.d("MelvodorUnity", "Setting local true");
                    SetPrefBoolean("startFromLocalNotification", true);
                }
            }
            String notificationTypeId = bundle.getString("notificationTypeId");
            if (notificationTypeId != null)
            {
                Log.d("MelvodorUnity", "Got extra notificationTypeId: " + notificationTypeId);
                SetPrefString("notificationTypeId", notificationTypeId);
            }
            String notificationReservedId = bundle.getString("notificationReservedId");
            if (notificationReservedId != null)
            {
                Log.d("MelvodorUnity", "Got extra notificationReservedId: " + notificationReservedId);
                SetPrefString("notificationReservedId", notificationReservedId);
            }
        }

        //getIntent()が新しいインテントを返すように更新
        setIntent(aIntent);

        //受け取ったインテントをMessageForwardingServiceへ転送する
        Intent intent = new Intent(this, MessageForwardingService.class);
        // The copy carries the messaging RECEIVE action plus the original extras and data, so the
        // forwarding service gets the notification payload.
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtras(aIntent);           //元のintentの中身をコピー
        intent.setData(aIntent.getData());   //元のintentのデータをコピー
        // Starting the service can fail, for example when the app may not start services from the
        // background; the error is logged and the extras stored above are kept.
        try {
            startService(intent);           //起動
        }
        catch (Error ignore)    {
            Log.d("MelvodorUnity", ignore.getMessage());
        }
        catch (IllegalStateException ignore)    {
            Log.d("MelvodorUnity", ignore.getMessage());
        }

        Log.d("MelvodorUnity", "-----------onNewIntent Over");
    }

    private void SetPrefBoolean(String aName, boolean aVal)
    {
        // Both setters use the same file name and private mode that NotificationOpenHelper reads,
        // so key names here must match its keys.
        SharedPreferences pref = getSharedPreferences("com.melvodor.unity", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(aName, aVal);
        // commit writes synchronously, so the value is saved before the method returns.
        editor.commit();
    }

    private void SetPrefString(String aName, String aVal)
    {
        SharedPreferences pref = getSharedPreferences("com.melvodor.unity", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(aName, aVal);
        editor.commit();
    }
}
