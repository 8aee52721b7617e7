/*
 * Robolectric tests of the FAN ad loader and native ad. A placement's pid is looked up from a
 * local HTTP server or from the "fan_pid" JSON stored in preferences. loadAsync must resolve the
 * pid before load() can serve ads through the AdLoadCallback. A daily total kept under a
 * day-of-year preference key decides when loads are refused. Every callback appends to the shared
 * results list, and waitForResults pumps the main looper until the expected number of results has
 * arrived.
 */
package com.talbenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.talbenix.sdk.internal.ads.AdHelper;
import com.talbenix.sdk.internal.fan.FanCacheCallback;
import com.talbenix.sdk.internal.fan.FanCacheLoader;
import com.talbenix.sdk.internal.fan.FanNativeAd;
import com.talbenix.sdk.internal.fan.cache.AdLoadCallback;
import com.talbenix.sdk.internal.util.AdRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FanCacheTest {
    private Context context;
    /**
     * Callbacks add ad lists, errors, booleans and strings here in the order they arrive, so the
     * assertions read them by index.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TalbenixAdSDK.init(context);
        // AdRegistry.pids is static, so it is cleared before and after each test to keep one
        // test's ids out of the next.
        AdRegistry.pids.clear();
    }

    @After
    public void tearDown() {
        AdRegistry.pids.clear();
    }

    /**
     * Runs at most 250 rounds of idling the main looper and sleeping 20 ms, about 5 s, and stops
     * early once count results exist. The exact-count assertion then fails on too few results and
     * on too many.
     */
    private void waitForResults(int count) throws InterruptedException {
        for (int i = 0; i < 250 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, results.size());
    }

    private FanCacheLoader loader(String placement, int count) {
        return new FanCacheLoader(placement, count, new AdLoadCallback() {
            @Override
            public void onLoaded(List<AD> ads) {
                results.add(ads);
            }

            @Override
            public void onError(TalbenixError error) {
                results.add(error);
            }
        });
    }

    /**
     * Waits for the single boolean that loadAsync reports, without checking it, then clears
     * results so the caller's indexes start again at 0.
     */
    private FanCacheLoader resolved(String placement, int count) throws InterruptedException {
        final FanCacheLoader loader = loader(placement, count);
        loader.loadAsync(new FanCacheCallback() {
            @Override
            public void onResult(boolean success) {
                results.add(success);
            }
        });
        waitForResults(1);
        results.clear();
        return loader;
    }

    @Test
    public void placementResolvesFromTheServerOrElseFromStoredSettings() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back when building the
        // placement_server URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/placements", exchange -> {
            byte[] body = "{\"home\":\"fan_home\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AdHelper.savePrefString(context, "fan_pid", "{\"result\":\"fan_result\"}");
            AdHelper.savePrefString(context, "placement_server",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/placements");
            // "home" appears only in the server's answer, so this pid can only have come from the
            // server.
            assertEquals("fan_home", resolved("home", 1).getPid());
            // The server's answer is merged into the stored settings.
            assertEquals("fan_result", resolved("result", 1).getPid());
        } finally {
            server.stop(0);
        }
        // With no server and "unknown" in neither source, loadAsync reports false and the pid
        // stays null.
        AdHelper.savePrefString(context, "placement_server", "");
        FanCacheLoader unknown = loader("unknown", 1);
        unknown.loadAsync(new FanCacheCallback() {
            @Override
            public void onResult(boolean success) {
                results.add(success);
            }
        });
        waitForResults(1);
        assertEquals(false, results.get(0));
        assertNull(unknown.getPid());
    }

    @Test
    public void loadRequestsAdsThenServesThemFromTheCache() throws InterruptedException {
        AdHelper.savePrefString(context, "fan_pid", "{\"cached\":\"fan_cached\"}");
        // A count of 2 makes the first load deliver a list of two ads.
        FanCacheLoader loader = resolved("cached", 2);
        loader.load();
        waitForResults(1);
        List<?> first = (List<?>) results.get(0);
        assertEquals(2, first.size());
        // The second load must return the same two tids in the same order, which shows it is
        // served from the cache rather than from new requests.
        loader.load();
        waitForResults(2);
        List<?> second = (List<?>) results.get(1);
        assertEquals(((AD) first.get(0)).getTid(), ((AD) second.get(0)).getTid());
        assertEquals(((AD) first.get(1)).getTid(), ((AD) second.get(1)).getTid());
    }

    @Test
    public void loadIsRefusedWithoutPidOrPastTheDailyLimit() throws InterruptedException {
        // The NO_FILL for an unresolved pid is read without waiting, so it must be delivered
        // before load() returns.
        loader("limited", 1).load();
        assertEquals(TalbenixError.NO_FILL, results.remove(0));
        AdHelper.savePrefString(context, "fan_pid", "{\"limited\":\"fan_limited\"}");
        FanCacheLoader loader = resolved("limited", 1);
        // The key is the day of the year followed by "_fan_total", e.g. "42_fan_total" on day 42;
        // the last test shows one impression raising it to 1.
        String today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + "_fan_total";
        AdHelper.savePrefInt(context, today, 10);
        loader.load();
        waitForResults(1);
        assertTrue(results.get(0) instanceof List);
        // At 10 a load is still served, but at 11 it is refused synchronously with NO_FILL.
        AdHelper.savePrefInt(context, today, 11);
        loader.load();
        assertEquals(TalbenixError.NO_FILL, results.get(1));
    }

    @Test
    public void nativeAdFindsRegistersAndCountsClicksAndImpressions() throws InterruptedException {
        AdHelper.savePrefString(context, "fan_pid", "{\"card\":\"fan_card\"}");
        FanCacheLoader loader = resolved("card", 1);
        loader.load();
        waitForResults(1);
        AD ad = (AD) ((List<?>) results.get(0)).get(0);
        results.clear();

        FanNativeAd nativeAd = new FanNativeAd(new SoftReference<>(context), "card");
        // findAdByTid maps an AD back to the underlying ad whose id equals its tid.
        assertEquals(ad.getTid(), nativeAd.findAdByTid(ad).getId());
        assertNotNull(nativeAd.getAdChoicesView(context, ad.getTid(), null, false));
        nativeAd.setAdListener(new TalbenixAdListener() {
            @Override
            public void onClick(AD clicked, String placementId) {
                results.add("click " + clicked.getTid() + " " + placementId);
            }

            @Override
            public void onShowed(AD shown, String placementId) {
                results.add("show " + shown.getTid() + " " + placementId);
            }
        });
        View view = new View(context);
        // The show callback is posted to the main looper, hence the wait, while the click below is
        // delivered during performClick itself.
        nativeAd.registerView(ad, view);
        waitForResults(1);
        assertEquals("show " + ad.getTid() + " card", results.get(0));
        view.performClick();
        assertEquals("click " + ad.getTid() + " card", results.get(1));
        String today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + "_fan_total";
        assertEquals(1, AdHelper.getPrefInt(context, today, 0));
        // Just shown, the ad is not served from the cache again within the minimum show time.
        results.clear();
        loader.load();
        waitForResults(1);
        assertTrue(!ad.getTid().equals(((AD) ((List<?>) results.get(0)).get(0)).getTid()));
    }
}
