/*
 * Checks, under Robolectric, that starting the app host gives a portrait activity whose two
 * plugins answer calls by name, and that destroying the activity unregisters the single receiver
 * for the tracking-state broadcast.
 */
package io.daltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsBothPluginsAndDestroyReleasesThem() {
        AppHost host = new AppHost();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        PluginCall state = host.call("BackgroundTracker", "getState", "{}");
        assertEquals("idle", state.getResolved().optString("status"));
        PluginCall availability = host.call("BiometricVault", "availability", "{}");
        assertTrue(availability.getResolved().has("available"));
        Intent stateBroadcast = new Intent(TrackingService.ACTION_STATE);
        // Exactly one receiver has to match, so a second registration on load fails this just as a
        // missing one does.
        assertEquals(1, shadowOf(host.application).getReceiversForIntent(stateBroadcast).size());

        host.activityController.destroy();
        assertTrue(shadowOf(host.application).getReceiversForIntent(stateBroadcast).isEmpty());
    }
}
