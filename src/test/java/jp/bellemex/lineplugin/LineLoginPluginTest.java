/*
 * Drives LineLoginPlugin under Robolectric and checks what it sends to the game and to LINE's auth
 * manager. Each test starts a login, and the helper completes it through the auth manager's
 * answerLogin. Messages to the game are read back from log tag "Unity" in the form object.method:
 * message, and logouts are read from tag "LineSdk".
 */
package jp.bellemex.lineplugin;

import static org.junit.Assert.assertEquals;

import com.melvodor.unity.MelvodorUnityActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineLoginFuture.Progress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LineLoginPluginTest {
    private final LineLoginPlugin plugin = new LineLoginPlugin();

    @Before
    public void setUp() {
        Robolectric.buildActivity(MelvodorUnityActivity.class).setup();
        plugin.Init("Line");
        ShadowLooper.idleMainLooper();
    }

    // Starts a login and answers it as LINE's login screen would.
    private void login(Progress progress, String mid, Throwable cause) {
        plugin.LoginApp();
        ShadowLooper.idleMainLooper();
        // answerLogin completes the future made by the auth manager's last login(), so LoginApp
        // must have reached login() before this line.
        LineSdkContextManager.getSdkContext().getAuthManager().answerLogin(progress, mid, cause);
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    @Test
    public void loginSendsMidThenLogoutLogsOut() {
        login(Progress.SUCCESS, "U42", null);
        assertEquals(List.of("Line.LoginSuccess: U42"), logs("Unity"));

        plugin.Logout();
        ShadowLooper.idleMainLooper();
        // The auth manager logs a logout only while it holds a token, so this line shows that the
        // success answer kept U42's token.
        assertEquals(List.of("logout U42"), logs("LineSdk"));
    }

    @Test
    public void cancelAndFailureSendLoginFailed() {
        login(Progress.CANCELED, null, null);
        login(Progress.FAILED, null, new IOException("no network"));
        // A cancel is reported with a fixed text, and a failure with its cause's message, in the
        // order the logins were answered.
        assertEquals(List.of("Line.LoginFailed: Don't cancel login!", "Line.LoginFailed: no network"),
                logs("Unity"));
    }
}
