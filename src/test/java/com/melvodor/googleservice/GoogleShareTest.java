package com.melvodor.googleservice;

import static com.melvodor.unity.PlayServicesHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvodor.unity.PlayServicesHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleShareTest {
    /**
     * Shares from the game as Unity does, runs the GoogleProxyActivity it starts, and answers the
     * share screen with result; returns the share intent (null when none was started).
     */
    private Intent share(int result) {
        Activity host = PlayServicesHost.launch();
        GoogleShare.init("Share");
        GoogleShare.share("Play with me", "https://example.com/game");
        Intent proxyIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity proxy = Robolectric.buildActivity(GoogleProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(proxy).getNextStartedActivityForResult();
        if (started != null) {
            shadowOf(proxy).receiveResult(started.intent, result, null);
        }
        assertTrue(proxy.isFinishing());
        return started == null ? null : started.intent;
    }

    /** The proxy shares the text and link, and a finished share sends 1 to the listener. */
    @Test
    public void sharesTextAndLink() {
        PlayServicesHost.installPlayServices();
        Intent shareIntent = share(Activity.RESULT_OK);
        assertEquals(Intent.ACTION_SEND, shareIntent.getAction());
        assertEquals("Play with me https://example.com/game", shareIntent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("1"), sent("Share.GoogleServiceListener"));
    }

    /** Without Play services nothing is shared and -1 is sent; a cancelled share sends 0. */
    @Test
    public void unavailableOrCancelledShare() {
        assertNull(share(Activity.RESULT_OK));
        PlayServicesHost.installPlayServices();
        share(Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList("-1", "0"), sent("Share.GoogleServiceListener"));
    }
}
