/*
 * Drives LineLoginManager under Robolectric for channel "1234". A login call starts an activity
 * from the host. The helper builds LineLoginActivity from that intent and reads the request it
 * sends to LINE's login screen. It checks the channel id and whether the LINE app may be used,
 * then answers with an intent from LineLoginApi.resultIntent. Messages to the game are read back
 * from log tag "Unity" and logouts from tag "LineSdk".
 */
package jp.miroto.lineplugin.lineloginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult.ResponseCode;
import com.melvodor.unity.MelvodorUnityActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LineLoginManagerTest {
    private final LineLoginManager manager = new LineLoginManager();
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(MelvodorUnityActivity.class).setup().get();
        manager.Init("Line", "1234");
    }

    // Builds the LineLoginActivity that the login started, checks what it asks LINE for, then
    // answers as LINE's login screen would; returns whether the activity finished.
    private boolean login(boolean lineAppAuth, Intent answer) {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(host).getNextStartedActivity();
        // Robolectric only records started activities and never launches them, so the test builds
        // LineLoginActivity itself from the recorded intent.
        Activity loginActivity = Robolectric.buildActivity(LineLoginActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(loginActivity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals("1234", request.getStringExtra("channelId"));
        // The default is the opposite of the expected value, so the assertion fails when the extra
        // is missing.
        assertEquals(lineAppAuth, request.getBooleanExtra("lineAppAuth", !lineAppAuth));
        // receiveResult hands the answer to the activity's onActivityResult with the request code
        // of that request and RESULT_OK.
        shadow.receiveResult(request, Activity.RESULT_OK, answer);
        return loginActivity.isFinishing();
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    @Test
    public void loginSendsUserIdTokenSuccessThenLogoutOnce() {
        manager.LoginApp();
        assertTrue(login(true, LineLoginApi.resultIntent(ResponseCode.SUCCESS, "U42", "token")));
        // A success gives three messages in this order: the user id, then the token, then
        // LoginSuccess with an empty text.
        assertEquals(List.of("Line.SetUserId: U42", "Line.SetToken: token", "Line.LoginSuccess: "),
                logs("Unity"));

        manager.LogoutApp();
        // The second logout adds no log line: only one "logout channel 1234" is expected.
        manager.LogoutApp();
        assertEquals(List.of("logout channel 1234"), logs("LineSdk"));
    }

    @Test
    public void browserLoginCancelAndErrorSendLoginFailed() {
        manager.LoginAppWithBrowser();
        assertTrue(login(false, LineLoginApi.resultIntent(ResponseCode.CANCEL, null, null)));
        manager.LoginApp();
        assertTrue(login(true, LineLoginApi.resultIntent(ResponseCode.NETWORK_ERROR, null, null)));
        // A cancel and a network error both give LoginFailed with an empty text, whether or not
        // the LINE app was allowed.
        assertEquals(List.of("Line.LoginFailed: ", "Line.LoginFailed: "), logs("Unity"));
    }
}
