/*
 * Tests live sharing in BackgroundTracker against a local LiveSessionsServer: startLive opens the
 * session on the server and the plugin, fixes are uploaded on the service's network thread, and
 * the notification, service and persisted session fields are checked as sharing starts, ends,
 * expires or is stopped. Each test opens a TrackingStore on the same application to read what the
 * plugin persisted, and the server and store are closed after each test. Effects of an upload are
 * awaited by polling, while effects of the clock are checked right after advancing it.
 */
package io.daltavex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.getcapacitor.PluginCall;

import io.daltavex.host.LiveSessionsServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveSharingTest {
    /**
     * One host, server and store per test instance, so no session or stored state is shared
     * between tests.
     */
    private final AppHost host = new AppHost();
    private final LiveSessionsServer server = new LiveSessionsServer();
    private final TrackingStore store = new TrackingStore(host.application);

    /**
     * Location and notifications are granted and only GPS is enabled, so start and startLive
     * settle without prompts.
     */
    public LiveSharingTest() throws Exception {
        host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
        host.providers(true, false);
    }

    @After
    public void stop() {
        server.close();
        store.close();
    }

    /**
     * Opens the session on the server with owner token 'owner-' plus the id, then passes the same
     * details to startLive.
     */
    private PluginCall startLive(String sessionId, long expiresAt) {
        server.open(sessionId, "owner-" + sessionId, expiresAt);
        return host.call("BackgroundTracker", "startLive", "{apiBase: '" + server.apiBase()
                + "', sessionId: '" + sessionId + "', ownerToken: 'owner-" + sessionId
                + "', expiresAt: " + expiresAt + "}");
    }

    /** Uploads run on the service's network thread: waits a bounded time for their effect. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times 50 ms, 5 seconds in all, then asserts once more so a condition
        // that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachFixIsSentToTheLiveSession() throws Exception {
        // A battery capacity of 76 must reach the payload as batteryLevel.
        BatteryManager battery = (BatteryManager) host.application.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        assertTrue(startLive("s1", host.now() + 30 * 60_000L).isSettled());
        assertEquals("DaltaVex is sharing your location", host.notificationTitle());
        // Expiry 30 minutes ahead reads as 30 min remaining.
        assertEquals("Live location  •  30 min remaining",
                host.notificationText());
        assertEquals("Stop sharing", String.valueOf(host.notification().actions[0].title));

        host.fix(52.0, 4.0, 5.4f);
        await(() -> server.latest("s1") != null);
        JSONObject sent = new JSONObject(server.latest("s1"));
        assertEquals(52.0, sent.getDouble("lat"), 1e-9);
        assertEquals(4.0, sent.getDouble("lng"), 1e-9);
        // The fix's 5.4 m accuracy is sent as 5, and activityStatus is idle because no recording
        // was started.
        assertEquals(5, sent.getInt("accuracy"));
        assertEquals("idle", sent.getString("activityStatus"));
        assertEquals("walk", sent.getString("mode"));
        assertEquals(76, sent.getInt("batteryLevel"));
        assertTrue(sent.has("timestamp") && sent.has("distance") && sent.has("duration"));
    }

    @Test
    public void incompleteDetailsAreRejected() {
        // An empty sessionId makes startLive reject without starting the service.
        PluginCall call = host.call("BackgroundTracker", "startLive",
                "{apiBase: 'http://127.0.0.1:9', sessionId: '', ownerToken: 't', expiresAt: 1}");
        assertEquals("Live sharing session details are incomplete.", call.getErrorMessage());
        assertFalse(host.serviceRunning());
    }

    @Test
    public void anEndedSessionEndsSharingAndAnIdleService() throws Exception {
        startLive("s2", host.now() + 30 * 60_000L);
        // The server ends the session, so the upload for the next fix finds it gone.
        server.end("s2");
        host.fix(52.0, 4.0, 5f);
        await(() -> {
            // Settling inside the poll runs the main-thread work that follows the upload, which is
            // what stops the service.
            host.settle();
            return !host.serviceRunning();
        });
        assertEquals("", store.liveSessionId());
    }

    @Test
    public void stopSharingStopsAnIdleServiceOrThePausedLocation() throws Exception {
        startLive("s3", host.now() + 30 * 60_000L);
        // The notification's Stop sharing action and stopLive each stop a service that is only
        // sharing.
        host.tap("Stop sharing");
        assertFalse(host.serviceRunning());
        assertFalse(store.liveActive());

        startLive("s4", host.now() + 30 * 60_000L);
        host.call("BackgroundTracker", "stopLive", "{}");
        assertFalse(host.serviceRunning());
        assertFalse(store.liveActive());

        // With a paused recording open, stopping sharing keeps the service alive but leaves GPS
        // requests off.
        host.call("BackgroundTracker", "start", "{mode: 'walk'}");
        startLive("s8", host.now() + 30 * 60_000L);
        host.call("BackgroundTracker", "pause", "{}");
        host.tap("Stop sharing");
        host.advance(5_000L);
        assertTrue(host.serviceRunning());
        assertTrue(shadowOf(host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void anExpiredSessionReadsAsNotSharingAndStopsAnIdleService() {
        startLive("s5", host.now() + 60_000L);
        // One second past the 60-second expiry the service has stopped and getState reports no
        // sharing, expiry 0 and no stored session id.
        host.advance(61_000);
        assertFalse(host.serviceRunning());
        JSONObject state = host.call("BackgroundTracker", "getState", "{}").getResolved();
        assertFalse(state.optBoolean("liveSharing"));
        assertEquals(0, state.optLong("liveExpiresAt"));
        assertEquals("", store.liveSessionId());
    }

    @Test
    public void pausingOrFinishingARecordingKeepsSharing() throws Exception {
        // Start settles without a prompt because the constructor granted everything; the title
        // then covers both recording and sharing.
        host.call("BackgroundTracker", "start", "{mode: 'walk'}");
        startLive("s6", host.now() + 30 * 60_000L);
        assertEquals("DaltaVex is recording & sharing", host.notificationTitle());
        host.call("BackgroundTracker", "pause", "{}");
        // A fix while paused is still uploaded, marked paused.
        host.fix(52.0, 4.0, 5f);
        await(() -> server.latest("s6") != null);
        assertEquals("paused", new JSONObject(server.latest("s6")).getString("activityStatus"));
        // Finishing the recording keeps the service running for sharing, with the sharing-only
        // title.
        host.call("BackgroundTracker", "finish", "{}");
        assertTrue(host.serviceRunning());
        assertTrue(store.liveActive());
        assertEquals("DaltaVex is sharing your location", host.notificationTitle());
    }

    @Test
    public void fiveMinutesWithoutMovementAsksForASafetyCheck() {
        startLive("s7", host.now() + 30 * 60_000L);
        // At exactly 5 minutes without movement the title is unchanged; 5 seconds later it becomes
        // the safety check.
        host.advance(5 * 60_000L);
        assertEquals("DaltaVex is sharing your location", host.notificationTitle());
        host.advance(5_000L);
        assertEquals("DaltaVex safety check", host.notificationTitle());
    }
}
