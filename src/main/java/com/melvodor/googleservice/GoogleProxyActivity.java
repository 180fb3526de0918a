/*
 * Runs a short-lived activity that performs one share through the Google Play services share
 * builder and reports the outcome to Unity. The text and link come from GoogleShare's static
 * fields, which must be set before this activity starts. The result code goes back through
 * setCodeReturn and is sent with sendMessageResult, then the activity finishes.
 */
package com.melvodor.googleservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;

public class GoogleProxyActivity extends Activity {
    /**
     * Request code used to recognise the share's result in onActivityResult.
     */
    private static final int REQUEST_CODE_SHARE = 3;
    protected static final String TAG = "ShareActivity";


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int resultcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultcode != ConnectionResult.SUCCESS) {
            // When Play services is missing, -1 is reported at once and no share is attempted.
            GoogleShare.setCodeReturn(GoogleShare.GOOGLE_SERVICE_NOT_AVAILABLE);
            GoogleShare.sendMessageResult();
            finish();
            return;
        }
        // _currentAction is 0 unless assigned, which equals GOOGLE_SHARE.
        if(GoogleShare.getCurrentAction() == GoogleShare.GOOGLE_SHARE) {
            Intent shareIntent = getInteractivePostIntent(GoogleShare.textShare, GoogleShare.urlShare);
        	startActivityForResult(shareIntent, REQUEST_CODE_SHARE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SHARE) {        	
        	handleResult(resultCode);
        }
        // Runs for any request code, sending the stored code and closing the proxy.
        GoogleShare.sendMessageResult();
        finish();
    }


    private void handleResult(int output) {

    	// Every result other than RESULT_OK, including a back press, counts as cancelled.
    	if(output == RESULT_OK) {
    		GoogleShare.setCodeReturn(GoogleShare.SHARE_SUCCESSED);
        }
        else {
        	GoogleShare.setCodeReturn(GoogleShare.SHARE_CANCELED);
        }
    }

    private Intent getInteractivePostIntent(String text, String link) {
        return new PlusShare.Builder(this).setType("text/plain").setText(text).setContentUrl(Uri.parse(link)).getIntent();
    }
    
    
}
