package com.melvodor.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host side of the Play services plug-ins' tests. */
public class PlayServicesHost {
    /** Launches the game's activity as Android does; the Unity player stand-in makes it current. */
    public static Activity launch() {
        return Robolectric.buildActivity(MelvodorUnityActivity.class).setup().get();
    }

    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The messages Unity got for target ("Object.Method"), oldest first. */
    public static List<String> sent(String target) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(target + ": ")) {
                messages.add(item.msg.substring(target.length() + 2));
            }
        }
        return messages;
    }

    /** Runs the main thread until done holds, for at most 5 s, while background threads work. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until Unity has count messages for target, and returns the last of them. */
    public static String await(String target, int count) throws InterruptedException {
        waitFor(() -> sent(target).size() >= count);
        return sent(target).get(count - 1);
    }
}
