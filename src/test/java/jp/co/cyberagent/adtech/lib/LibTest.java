/*
 * Checks ArrayUtil.join, including its null-delimiter, empty-array and null-array cases, and
 * checks WindowEX's dp and px conversions on an xhdpi screen under Robolectric.
 */
package jp.co.cyberagent.adtech.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
    @Test
    public void joinsWithTheDelimiter() {
        assertEquals("a,b,c", ArrayUtil.join(",", new String[] {"a", "b", "c"}));
        assertEquals("ab", ArrayUtil.join(null, new String[] {"a", "b"}));
        assertEquals("", ArrayUtil.join(",", new String[0]));
        assertNull(ArrayUtil.join(",", null));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void convertsBetweenDpAndPx() {
        Application app = RuntimeEnvironment.getApplication();
        // xhdpi has a density of 2 (320 dpi over 160), so 10 dp is 20 px and 20 px is 10 dp; the
        // 0.001 delta allows for float rounding.
        assertEquals(20f, WindowEX.getPX(app, 10f), 0.001f);
        assertEquals(10f, WindowEX.getDP(app, 20f), 0.001f);
    }
}
