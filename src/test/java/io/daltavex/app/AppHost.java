package io.daltavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import io.daltavex.host.AndroidKeyStoreStandIn;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The host's part under Robolectric, and no more: Android launching MainActivity, starting
 * TrackingService for each intent handed to startForegroundService, answering permission prompts,
 * delivering location fixes and moving the clock; and the web layer calling plugins by name.
 */
final class AppHost {
    final Application application = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activityController;
    final MainActivity activity;
    /**
     * Held across intents so later start commands reach the same service; null whenever the
     * service is not running.
     */
    private ServiceController<TrackingService> service;
    /**
     * Each start command gets a new, increasing id, as Android hands out.
     */
    private int startId;

    AppHost() {
        // The device's wall clock, the platform's key store and its HTTP stack (which takes PATCH).
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        AndroidKeyStoreStandIn.install();
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadyInstalled) {
            // The factory can be set once per JVM, and an earlier start did.
        }
        // setup() drives the activity through create, start and resume, so plugins are loaded
        // before any call.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
    }

    /** The web layer calling a plugin method by name with JSON options. */
    PluginCall call(String plugin, String method, String options) {
        try {
            PluginCall call = activity.callPlugin(plugin, method, new JSObject(options));
            settle();
            return call;
        } catch (JSONException error) {
            throw new IllegalArgumentException(options, error);
        }
    }

    /** Runs what is due on the main thread and starts the service for each intent sent to it. */
    void settle() {
        // Work posted during the call runs first; it may start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // Created once; later intents are delivered to the existing instance, as on a device.
            if (service == null) {
                service = Robolectric.buildService(TrackingService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // After stopSelf the controller is destroyed and dropped, so serviceRunning() reads
            // false and the next intent creates a fresh service.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // A start command may post work or start the service again, so the loop idles and
            // checks again until no intent is left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    boolean serviceRunning() {
        return service != null;
    }

    void grant(String... permissions) {
        shadowOf(application).grantPermissions(permissions);
    }

    /** The system dialog closing: the last request is answered with what is granted now. */
    void answerPermissionPrompt() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Results are read from current grants, so grant() must come before this call; anything
        // not granted is answered as denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    String lastPermissionPrompt() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when nothing has been requested yet.
        return request == null ? null : String.join(",", request.requestedPermissions);
    }

    void providers(boolean gps, boolean network) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    LocationManager locationManager() {
        return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix from the GPS provider, some seconds after the last one. */
    void fix(double lat, double lng, float accuracy) {
        fix(LocationManager.GPS_PROVIDER, lat, lng, accuracy);
    }

    void fix(String provider, double lat, double lng, float accuracy) {
        // Each fix is 4 s after the previous one, so two fixes after start put the clock 8 s on.
        advance(4000);
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Both timestamps come from the clocks just moved, so the fix is current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        settle();
    }

    /** The device's wall clock, which moves with the main looper. */
    long now() {
        return System.currentTimeMillis();
    }

    void advance(long millis) {
        // Moves the looper clock and the wall clock together and runs tasks due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1107);
    }

    String notificationTitle() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    String notificationText() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A person tapping one of the ongoing notification's actions. */
    void tap(String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : notification().actions) {
            // contentEquals, because action titles are CharSequences, not always Strings.
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                settle();
                return;
            }
        }
        // A missing action fails the test instead of passing silently.
        throw new AssertionError("No notification action " + title);
    }
}
