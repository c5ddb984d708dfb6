/*
 * Tests of the BackgroundTracker plugin, driven the way the app runs it: each test gets its own
 * AppHost with a new MainActivity, calls plugin methods by name with JSON options, and checks the
 * promise outcome, the getState snapshot, whether the tracking service is alive, the location
 * requests and the ongoing notification. Permissions and providers are set before the call that
 * needs them, while fixes and clock steps go through the host, which settles the main looper and
 * starts the service for each intent sent to it. A call that raises a permission prompt stays
 * unsettled until answerPermissionPrompt replies with whatever is granted by then.
 */
package io.daltavex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTrackerPluginTest {
    /**
     * The rejection expected when coarse location is granted but precise location is not.
     */
    private static final String PRECISE_REQUIRED =
            "Precise location permission is required for background route recording.";

    /**
     * JUnit builds a new test instance for each test method, so every test starts from its own
     * host and activity.
     */
    private final AppHost host = new AppHost();

    /**
     * Grants every permission start can ask for and enables both providers, so start settles at
     * once without a prompt; the assertion fails the test if it stays pending.
     */
    private void recording(String mode) {
        host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
        host.providers(true, true);
        assertTrue(host.call("BackgroundTracker", "start", "{mode: '" + mode + "'}").isSettled());
    }

    /**
     * The snapshot getState resolves with; callers read status, mode, duration, distance, points
     * and live-sharing fields from it.
     */
    private JSONObject state() {
        return host.call("BackgroundTracker", "getState", "{}").getResolved();
    }

    @Test
    public void startRecordsInTheForegroundWithBothProviders() {
        // Mode 'auto' is reported back as mode walk with modeSelection auto.
        recording("auto");
        JSONObject state = state();
        assertEquals("tracking", state.optString("status"));
        assertEquals("walk", state.optString("mode"));
        assertEquals("auto", state.optString("modeSelection"));
        assertTrue(host.serviceRunning());
        LocationManager manager = host.locationManager();
        // One request per provider: recording listens to GPS and network together.
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        assertEquals("DaltaVex is recording", host.notificationTitle());
    }

    @Test
    public void startWithoutPreciseLocationPromptsAndRejectsCoarseOnly() {
        // Nothing is granted yet, so start waits on a prompt that asks for coarse and then fine
        // location.
        PluginCall call = host.call("BackgroundTracker", "start", "{mode: 'run'}");
        assertFalse(call.isSettled());
        assertEquals(ACCESS_COARSE_LOCATION + "," + ACCESS_FINE_LOCATION, host.lastPermissionPrompt());
        // Only coarse is granted when the dialog closes, so the answer carries fine as denied and
        // start rejects without starting the service.
        host.grant(ACCESS_COARSE_LOCATION);
        host.answerPermissionPrompt();
        assertEquals(PRECISE_REQUIRED, call.getErrorMessage());
        assertFalse(host.serviceRunning());
    }

    @Test
    public void refusedNotificationsStillStartRecording() {
        // Location is granted at the first prompt; the second prompt asks for notifications and is
        // answered with nothing new granted, yet start still resolves.
        PluginCall call = host.call("BackgroundTracker", "start", "{mode: 'ride'}");
        host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        host.answerPermissionPrompt();
        assertEquals(POST_NOTIFICATIONS, host.lastPermissionPrompt());
        host.answerPermissionPrompt();
        assertTrue(call.isSettled());
        assertNull(call.getErrorMessage());
        assertEquals("ride", state().optString("mode"));
    }

    @Test
    public void fixesBuildASmoothedRoute() {
        // Each fix advances the clock 4 seconds and lies 0.0001 degrees of latitude, about 11.1 m,
        // north of the last.
        recording("walk");
        host.fix(52.0, 4.0, 5f);
        host.fix(52.0001, 4.0, 5f);
        host.fix(52.0002, 4.0, 5f);
        JSONObject state = state();
        // One stored point per fix; distance is in kilometres, so 0.01825 is 18.25 m.
        assertEquals(3, state.optJSONArray("points").length());
        // Each point is stored 72% of the way from the last stored point toward the fix:
        // 8.0 m, then 10.25 m.
        assertEquals(0.01825, state.optDouble("distance"), 0.0001);
        assertTrue(state.optBoolean("gpsReady"));
    }

    @Test
    public void pauseBanksTimeAndResumeNeedsPreciseLocation() {
        recording("walk");
        // 20 seconds of tracking are banked before the pause.
        host.advance(20_000);
        assertTrue(host.call("BackgroundTracker", "pause", "{}").isSettled());
        assertEquals("paused", state().optString("status"));
        // Pausing removes the GPS request, so no fixes arrive while paused.
        assertTrue(shadowOf(host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        host.advance(60_000);
        // The 60 seconds spent paused are not counted: duration stays at 20.
        assertEquals(20, state().optInt("duration"));

        // With precise location revoked, resume rejects and the session stays paused.
        shadowOf(host.application).denyPermissions(ACCESS_FINE_LOCATION);
        PluginCall refused = host.call("BackgroundTracker", "resume", "{}");
        assertEquals("Precise location permission is required to resume recording.", refused.getErrorMessage());
        assertEquals("paused", state().optString("status"));

        host.grant(ACCESS_FINE_LOCATION);
        host.call("BackgroundTracker", "resume", "{}");
        host.advance(10_000);
        assertEquals("tracking", state().optString("status"));
        // 20 banked seconds plus 10 after resuming give 30.
        assertEquals(30, state().optInt("duration"));
    }

    @Test
    public void finishedActivityIsConsumedOnce() throws Exception {
        recording("run");
        host.fix(52.0, 4.0, 5f);
        host.fix(52.0001, 4.0, 5f);
        // Two fixes at 4 seconds each plus this 1 second give the 9 seconds of duration checked
        // below.
        host.advance(1_000);
        host.call("BackgroundTracker", "finish", "{}");
        assertEquals("idle", state().optString("status"));
        assertFalse(host.serviceRunning());

        JSONObject activity = host.call("BackgroundTracker", "consumeCompleted", "{}").getResolved()
                .getJSONObject("activity");
        assertEquals("run", activity.getString("mode"));
        assertEquals(9, activity.getInt("duration"));
        assertEquals(2, activity.getJSONArray("points").length());
        // A single smoothed step of 72% of about 11.1 m is roughly 8 m, above the 7 m bound.
        assertTrue(activity.getDouble("distance") > 0.007);
        assertTrue(activity.getString("date").endsWith("Z"));
        assertFalse(activity.getString("id").isEmpty());
        // The finished activity is handed out once: a second consume resolves with an empty
        // object.
        assertEquals(0, host.call("BackgroundTracker", "consumeCompleted", "{}").getResolved().length());
    }

    @Test
    public void getStateReadsTheSavedSessionWithoutTheService() throws Exception {
        recording("walk");
        host.fix(52.0, 4.0, 5f);
        // The first activity is destroyed and a second host is built on the same application,
        // whose service is not yet started, so getState must answer from the saved session.
        host.activityController.destroy();
        host.settle();

        AppHost restarted = new AppHost();
        JSONObject state = restarted.call("BackgroundTracker", "getState", "{}").getResolved();
        assertEquals("tracking", state.getString("status"));
        assertEquals(52.0, state.getJSONArray("points").getJSONObject(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void serviceStateReachesListenersAndTheHeartbeatAdvancesTime() {
        List<JSObject> updates = new ArrayList<>();
        // Collects every trackingUpdate the plugin emits to the web layer.
        host.activity.addListener("BackgroundTracker", "trackingUpdate", updates::add);
        recording("walk");
        assertEquals("tracking", updates.get(updates.size() - 1).optString("status"));
        int before = updates.size();
        host.advance(15_000);
        // Three updates arrive over 15 seconds without any fix, the last carrying a duration of
        // 15.
        assertEquals(before + 3, updates.size());
        assertEquals(15, updates.get(updates.size() - 1).optInt("duration"));
    }

    @Test
    public void locatePrefersTheNetworkProvider() {
        host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        host.providers(true, true);
        // With location granted and both providers on, locate waits for the first fix.
        PluginCall call = host.call("BackgroundTracker", "locate", "{}");
        assertFalse(call.isSettled());
        host.fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 12.6f);
        JSObject point = call.getResolved();
        assertEquals(48.85, point.optDouble("lat"), 1e-9);
        // A network fix with accuracy 12.6 m resolves locate, and the accuracy comes back rounded
        // to 13.
        assertEquals(13, point.optInt("accuracy"));
        // The fix is stamped with the wall clock after its 4-second step and settling does not
        // move the clock, so the timestamp equals now.
        assertEquals(host.now(), point.optLong("timestamp"));
    }

    @Test
    public void locateRejectsWithLocationOffAndAfterFifteenSeconds() {
        host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // With both providers off, locate rejects at once instead of waiting.
        host.providers(false, false);
        assertEquals("Turn on device location to find your position.",
                host.call("BackgroundTracker", "locate", "{}").getErrorMessage());

        host.providers(true, false);
        PluginCall call = host.call("BackgroundTracker", "locate", "{}");
        // With GPS only, locate is still pending at 14 seconds and rejects at 15, after which its
        // GPS request is gone.
        host.advance(14_000);
        assertFalse(call.isSettled());
        host.advance(1_000);
        assertEquals("Location timed out. Move outdoors and try again.", call.getErrorMessage());
        assertTrue(shadowOf(host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        recording("walk");
        host.fix(52.0, 4.0, 5f);
        host.fix(52.0001, 4.0, 5f);
        // 8 m shows as 0.01 km, and two 4-second fixes give 00:08.
        assertEquals("0.01 km  •  00:08", host.notificationText());

        // Each tap sends that action's pending intent, and settling delivers it to the service.
        host.tap("Pause");
        assertEquals("paused", state().optString("status"));
        assertEquals("DaltaVex paused", host.notificationTitle());
        host.tap("Resume");
        assertEquals("tracking", state().optString("status"));
        host.tap("Finish");
        assertEquals("idle", state().optString("status"));
        assertFalse(host.serviceRunning());
    }

    @Test
    public void rebootPausesAnOpenRecordingAndStopsSharing() {
        recording("walk");
        // Loopback port 9 is given as the API base; only the liveSharing flag is checked here.
        host.call("BackgroundTracker", "startLive",
                "{apiBase: 'http://127.0.0.1:9', sessionId: 's1', ownerToken: 't1', expiresAt: "
                        + (host.now() + 3_600_000L) + "}");
        assertTrue(state().optBoolean("liveSharing"));

        // The boot broadcast leaves the recording paused and live sharing off.
        host.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        JSONObject state = state();
        assertEquals("paused", state.optString("status"));
        assertFalse(state.optBoolean("liveSharing"));
    }
}
