/*
 * Checks PanelImageLoader against a local HttpServer that serves a 404 path, PNGs of 3x2 and 4x5
 * pixels, and a body that is not an image. Each test starts from a new loader singleton with a
 * 3000 ms fetch timeout. It fetches panel images, checks each panel's status, and reads results
 * back from the loader's cache. Native graphics mode lets Robolectric decode the bitmaps with
 * their real sizes.
 */
package io.repro.android.message.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import io.repro.android.message.model.Panel;
import io.repro.android.message.model.PushMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelImageLoaderTest {
    private HttpServer server;
    private String base;
    private Application app;
    private PanelImageLoader loader;

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank RGB image of the given size as PNG, so tests can tell the images apart
        // by width and height.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void serve(String path, int code, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/missing", 404, new byte[1]);
        serve("/a.png", 200, png(3, 2));
        serve("/b.png", 200, png(4, 5));
        serve("/junk", 200, "no image".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The static instance is cleared so that getInstance below builds a loader for this test's
        // application.
        Field instance = PanelImageLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Set again for each test because fetchTimeoutKeepsOnlyValuesBelowOneMinute changes this
        // static value.
        PanelImageLoader.setFetchTimeout(3000);
        app = RuntimeEnvironment.getApplication();
        loader = PanelImageLoader.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fetchNowFallsBackToNextUrlAndCaches() {
        Panel panel = new Panel("shop", base + "/missing", base + "/a.png");

        // The first URL answers 404, so the loader moves on to the second; the cache then holds
        // the working URL with its bitmap, and a single file is written to the cache directory.
        loader.fetchPanelImageNow(panel);

        assertEquals(Panel.Status.LOADED_OK, panel.getStatus());
        Pair<String, Bitmap> cached = loader.findCachedBitmap(panel);
        assertEquals(base + "/a.png", cached.first);
        assertEquals(3, cached.second.getWidth());
        assertEquals(1, new File(app.getCacheDir(), "Repro.Images.DecideChecker").list().length);
    }

    @Test
    public void badBytesFailAndUnusedImagesAreRemoved() {
        Panel junk = new Panel("shop", base + "/junk");
        // The junk body is served with status 200 but cannot be decoded, so the panel is marked as
        // failed.
        loader.fetchPanelImageNow(junk);
        assertEquals(Panel.Status.LOADED_FAILED, junk.getStatus());

        Panel a = new Panel("shop", base + "/a.png");
        Panel b = new Panel("shop", base + "/b.png");
        // The test expects b to be loaded, with its size cached, as soon as these calls return.
        loader.fetchPanelImageLater(a);
        loader.fetchPanelImageLater(b);
        assertEquals(Panel.Status.LOADED_OK, b.getStatus());
        assertEquals(new Point(4, 5), loader.findCachedSize(b).second);

        // Only images used by the given messages' panels stay cached; a is not among them and is
        // removed.
        loader.removeUnusedImages(Collections.singletonList(new PushMessage("m", Collections.singletonList(b))));
        assertNull(loader.findCachedSize(a));
        assertEquals(new Point(4, 5), loader.findCachedSize(b).second);
    }

    @Test
    public void fetchTimeoutKeepsOnlyValuesBelowOneMinute() {
        // Values from 1 to 59999 are kept; 60000 and 0 both give 3000, the value setUp set.
        PanelImageLoader.setFetchTimeout(1);
        assertEquals(1, PanelImageLoader.getFetchTimeout());
        PanelImageLoader.setFetchTimeout(59999);
        assertEquals(59999, PanelImageLoader.getFetchTimeout());
        PanelImageLoader.setFetchTimeout(60000);
        assertEquals(3000, PanelImageLoader.getFetchTimeout());
        PanelImageLoader.setFetchTimeout(0);
        assertEquals(3000, PanelImageLoader.getFetchTimeout());
    }
}
