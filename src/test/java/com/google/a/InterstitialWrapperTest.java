/*
 * Starts a JDK HttpServer on a free local port before each test, answering /interstitial with a
 * small HTML page, and points the ads.server system property at it. The After method clears the
 * property and stops the server, so no test sees another's server. The first test waits for j's
 * qi() to turn true, calls show and checks the latest dialog. It also checks that stopLoading
 * leaves qi() false. The second test checks the strings g's toString gives for its sizes.
 */
package com.google.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialWrapperTest {
    private HttpServer server;

    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // building the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/interstitial", exchange -> {
            byte[] body = "<html><body>ad</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("ads.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopAdServer() {
        System.clearProperty("ads.server");
        server.stop(0);
    }

    @Test
    public void anInterstitialLoadsShowsOnceAndStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        j ad = new j(activity, "unit-1");
        // Polls qi() every 20 ms for at most 100 tries, about 2 seconds, because it turns true
        // without any call from the test.
        for (int i = 0; i < 100 && !ad.qi(); i++) {
            Thread.sleep(20);
        }
        assertTrue(ad.qi());
        ad.show();
        // Idling the main looper runs the queued work before the latest dialog is checked. After
        // show, qi() reads false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ad.qi());

        j stopped = new j(activity, "unit-2");
        // stopLoading is called right after construction, and qi() must still be false 300 ms
        // later.
        stopped.stopLoading();
        Thread.sleep(300);
        assertFalse(stopped.qi());
    }

    @Test
    public void onlyTheFourStandardSizesCarryALabel() {
        assertEquals("728x90_as", g.avW.toString());
        assertEquals(728, g.avW.getWidth());
        // A size outside the four labelled ones gives a null toString, as 10 by 20 shows.
        assertNull(new g(10, 20).toString());
    }
}
