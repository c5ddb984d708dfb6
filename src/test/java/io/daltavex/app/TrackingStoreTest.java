package io.daltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingStoreTest {
    /**
     * Degrees of latitude in one metre. A degree spans about 111,195 m on a sphere of radius 6,371
     * km, so 30 m north is 30 / 111,195 ≈ 0.00027°.
     */
    private static final double METRE = 1 / 111_195d;

    private final TrackingStore store = new TrackingStore(RuntimeEnvironment.getApplication());
    private long time = 1_000_000L;

    @After
    public void close() {
        store.close();
    }

    /** A fix metresNorth of the origin, seconds after the last one. */
    private boolean fix(double metresNorth, long seconds, float accuracy, float reportedSpeed) {
        // The clock moves before the fix is made, so with time at 1,000,000 a 4 s fix is stamped
        // 1,004,000 ms.
        time += seconds * 1000;
        Location location = new Location("gps");
        location.setLatitude(52 + metresNorth * METRE);
        location.setLongitude(4);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // With zero, hasSpeed() stays false, so the store must derive the speed from distance and
        // time.
        if (reportedSpeed > 0) {
            location.setSpeed(reportedSpeed);
        }
        return store.addLocation(location);
    }

    private static void advance(long seconds) {
        // Runs the main looper's clock forward; the duration checks count these seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private long duration() {
        return store.snapshot(false).optLong("duration");
    }

    @Test
    public void fixFiltersDropInaccurateTooFastJitteryAndJumpingFixes() {
        store.start("walk");
        // A 36 m accuracy is refused, while the same spot at 5 m is accepted.
        assertFalse(fix(0, 4, 36f, 0));
        assertTrue(fix(0, 4, 5f, 0));
        // 30 m in 4 s is 7.5 m/s, over the walking ceiling of 4.5 m/s.
        assertFalse(fix(30, 4, 5f, 0));
        // A reported speed counts over the derived one.
        assertFalse(fix(10, 4, 5f, 6f));
        // At 20 m accuracy a move has to reach 7 m.
        assertFalse(fix(5, 4, 20f, 0));
        assertTrue(fix(5, 4, 5f, 0));

        // A new start also drops the walk's points, as the count of one below shows.
        store.start("drive");
        assertTrue(fix(0, 4, 5f, 0));
        // 1 km at 50 m/s is under the driving ceiling, but its smoothed 720 m step is a jump.
        assertFalse(fix(1000, 20, 5f, 0));
        // Only the drive's first fix is kept; the jump was refused.
        assertEquals(1, store.snapshot(true).optJSONArray("points").length());
    }

    @Test
    public void automaticModeChangesAfterRepeatedSamples() {
        store.start("auto");
        assertEquals("walk", store.mode());
        fix(0, 4, 5f, 0);
        fix(10, 4, 5f, 4f);
        fix(20, 4, 5f, 4f);
        assertEquals("walk", store.mode());
        // The third 4 m/s sample in a row switches to run; after two the mode was still walk.
        fix(30, 4, 5f, 4f);
        assertEquals("run", store.mode());
        // Driving speeds need two samples in a row: smoothed 13.1, then 19.0 m/s.
        fix(40, 4, 5f, 30f);
        assertEquals("run", store.mode());
        fix(50, 4, 5f, 30f);
        assertEquals("drive", store.mode());
        // Automatic changes move mode() but leave the user's selection at auto.
        assertEquals("auto", store.modeSelection());
    }

    @Test
    public void timeIsBankedAcrossPausesButNotAcrossAReboot() {
        store.start("walk");
        advance(30);
        store.pause();
        advance(100);
        // The 100 s spent paused don't count, so only the first 30 s remain.
        assertEquals(30, duration());
        store.resume();
        advance(10);
        // Banks 30 + 10 = 40 s, the figure a reboot falls back to.
        store.checkpoint();
        advance(7);
        assertEquals(47, duration());
        // Time since the last checkpoint is lost with the reboot.
        store.markInterruptedByReboot();
        assertEquals("paused", store.status());
        assertEquals(40, duration());
        // The reboot left the session paused, so it must be resumed before time counts again.
        store.resume();
        advance(5);
        // 40 banked + 5 after resuming = 45.
        assertEquals(45, store.finish().optLong("duration"));
    }
}
