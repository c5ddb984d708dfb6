/*
 * A foreground Android service that records a workout's route and can also share live location
 * with a server. Commands arrive as intent actions in onStartCommand. Each command updates a
 * TrackingStore, turns location updates and a partial wake lock on or off, and decides whether the
 * service keeps running. Each location fix passes through onLocationChanged into the store. While
 * a share is active, the fix is also uploaded on a single background thread, and every fix
 * refreshes the notification and a package-scoped state broadcast. A 5-second heartbeat does the
 * same refresh between fixes, and once nothing is recorded or shared it ends the service. The
 * store is read by both the main thread and the upload thread.
 */
package io.daltavex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {
    /**
     * These action strings name the commands that onStartCommand accepts; the notification buttons
     * send PAUSE, RESUME, FINISH and STOP_LIVE back to this same service.
     */
    static final String ACTION_START = "io.daltavex.app.action.START";
    static final String ACTION_PAUSE = "io.daltavex.app.action.PAUSE";
    static final String ACTION_RESUME = "io.daltavex.app.action.RESUME";
    static final String ACTION_FINISH = "io.daltavex.app.action.FINISH";
    static final String ACTION_START_LIVE = "io.daltavex.app.action.START_LIVE";
    static final String ACTION_STOP_LIVE = "io.daltavex.app.action.STOP_LIVE";
    static final String ACTION_STATE = "io.daltavex.app.action.STATE";
    /**
     * EXTRA_STATE carries the JSON snapshot in the ACTION_STATE broadcast; the other extras are
     * read only by the START and START_LIVE branches.
     */
    static final String EXTRA_STATE = "state";
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_API_BASE = "apiBase";
    static final String EXTRA_SESSION_ID = "sessionId";
    static final String EXTRA_OWNER_TOKEN = "ownerToken";
    static final String EXTRA_EXPIRES_AT = "expiresAt";

    private static final String CHANNEL_ID = "daltavex-active-workout";
    /**
     * One fixed id means every notify call and startForeground call replace the same notification
     * instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = 1107;

    /**
     * A single thread runs live uploads one at a time, in the order the fixes arrived, and keeps
     * network work off the main thread.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the heartbeat runs on the same thread as onStartCommand, which
     * is why it can read and change the store and location registrations without extra locking
     * here.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // The heartbeat stops rescheduling itself once nothing is recorded or shared, so it
            // never needs an explicit cancel in that state; a share that expired with no workout
            // ends the service as Stop sharing does.
            if ("idle".equals(store.status()) && !store.liveActive()) {
                // This is sent as a command instead of stopping directly, so the usual STOP_LIVE
                // branch clears the share, removes the notification and calls stopSelf.
                startService(new Intent(TrackingService.this, TrackingService.class).setAction(ACTION_STOP_LIVE));
                return;
            }
            // A pause keeps location on only for a live share, so it goes off once sharing ends.
            if ("paused".equals(store.status()) && !store.liveActive()) {
                stopLocationUpdates();
            }
            store.checkpoint();
            // Re-posting the notification every 5 seconds keeps the duration, the remaining share
            // time and the low-movement check current even when no fixes arrive.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
            broadcastState();
            // The heartbeat reposts itself; onStartCommand removes any pending copy before
            // posting, so repeated commands still leave only one loop running.
            heartbeatHandler.postDelayed(this, 5000);
        }
    };

    private TrackingStore store;
    private LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        store = new TrackingStore(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DaltaVex::ActiveWorkout");
        // Without reference counting, a single release frees the lock no matter how often
        // beginLocationUpdates acquired it.
        wakeLock.setReferenceCounted(false);
        // The channel must exist before the first foreground notification is posted on API 26 and
        // later.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, reaches the final else branch, which restarts
        // location updates only when the store reports tracking or an active share.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            store.start(intent.getStringExtra(EXTRA_MODE));
            beginLocationUpdates();
        } else if (ACTION_PAUSE.equals(action)) {
            store.pause();
            // Pausing the workout does not end a live share, which keeps location flowing.
            if (!store.liveActive()) {
                stopLocationUpdates();
            }
        } else if (ACTION_RESUME.equals(action)) {
            store.resume();
            beginLocationUpdates();
        } else if (ACTION_FINISH.equals(action)) {
            // startForeground runs while the status is not yet idle, so this notification still
            // shows the workout; after finish the service either ends below or continues as a
            // share only.
            if (!"idle".equals(store.status())) {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            store.finish();
            broadcastState();
            // A live share outlives the finished workout, so location keeps flowing and the
            // service stays foreground.
            if (store.liveActive()) {
                beginLocationUpdates();
            } else {
                stopLocationUpdates();
                // The pending heartbeat is removed before stopSelf so it cannot fire on a stopped
                // service.
                heartbeatHandler.removeCallbacks(heartbeat);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            }
        } else if (ACTION_START_LIVE.equals(action)) {
            // A missing EXPIRES_AT extra becomes 0, which the notification shows as 1 minute
            // remaining.
            store.startLive(
                    intent.getStringExtra(EXTRA_API_BASE),
                    intent.getStringExtra(EXTRA_SESSION_ID),
                    intent.getStringExtra(EXTRA_OWNER_TOKEN),
                    intent.getLongExtra(EXTRA_EXPIRES_AT, 0));
            beginLocationUpdates();
        } else if (ACTION_STOP_LIVE.equals(action)) {
            store.stopLive();
            if ("idle".equals(store.status())) {
                stopLocationUpdates();
                heartbeatHandler.removeCallbacks(heartbeat);
                broadcastState();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            }
        } else if ("tracking".equals(store.status()) || store.liveActive()) {
            beginLocationUpdates();
        }

        // Any branch that leaves nothing recorded and nothing shared ends here, without going
        // foreground or starting the heartbeat.
        if ("idle".equals(store.status()) && !store.liveActive()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Every surviving command refreshes the foreground notification and reschedules exactly
        // one heartbeat 5 seconds out.
        startForeground(NOTIFICATION_ID, buildNotification());
        heartbeatHandler.removeCallbacks(heartbeat);
        heartbeatHandler.postDelayed(heartbeat, 5000);
        broadcastState();
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // arrives with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    private void beginLocationUpdates() {
        // Either location permission is enough; with neither, the method returns before taking the
        // wake lock, so no lock is held without updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Clearing old registrations first means a provider that was disabled since the last call
        // stops being listened to, and repeated calls never stack listeners.
        locationManager.removeUpdates(this);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS reports at most every 3 s or 2 m and network at most every 5 s or 5 m; both can
            // run together, and each of their fixes reaches onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 2f, this);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5f, this);
        }
    }

    private void stopLocationUpdates() {
        locationManager.removeUpdates(this);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from either provider go to the store in this order; only an active share triggers
        // an upload, but every fix refreshes the notification and the broadcast.
        store.checkpoint();
        store.updateAccuracy(location.getAccuracy());
        store.addLocation(location);
        if (store.liveActive()) {
            uploadLiveLocation(location);
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification());
        broadcastState();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        // Only the UI is told about the change; updates are not re-requested for the remaining
        // provider.
        broadcastState();
    }

    private Notification buildNotification() {
        JSONObject state = store.snapshot(false);
        boolean paused = "paused".equals(store.status());
        boolean idle = "idle".equals(store.status());
        boolean sharing = store.liveActive();
        // The flag is raised only while sharing and not paused, once more than 300000 ms have
        // passed since the last meaningful movement; it then replaces both the title and the text.
        boolean lowMovement = sharing
                && !"paused".equals(store.status())
                && System.currentTimeMillis() - store.lastMeaningfulMovementAt() > 5 * 60_000L;
        double distance = state.optDouble("distance", 0);
        int duration = state.optInt("duration", 0);
        // This rounds up to whole minutes with a floor of 1: 61000 ms left gives (61000 + 59999) /
        // 60000 = 2, and an expired share, or an expiry of 0, shows 1.
        long minutes = Math.max(1, (store.liveExpiresAt() - System.currentTimeMillis() + 59_999) / 60_000);
        // Idle here means a share with no workout, so the text shows the remaining share time
        // instead of distance and duration.
        String mainText = !idle
                ? String.format(Locale.US, "%.2f km  •  %s%s", distance, formatDuration(duration), sharing ? "  •  Live" : "")
                : String.format(Locale.US, "Live location  •  %d min remaining", minutes);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // One button toggles: while paused it sends RESUME, otherwise PAUSE.
        String primaryAction = paused ? ACTION_RESUME : ACTION_PAUSE;
        PendingIntent primaryPending = PendingIntent.getService(
                this, 2, new Intent(this, TrackingService.class).setAction(primaryAction),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent finishPending = PendingIntent.getService(
                this, 3, new Intent(this, TrackingService.class).setAction(ACTION_FINISH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopLivePending = PendingIntent.getService(
                this, 4, new Intent(this, TrackingService.class).setAction(ACTION_STOP_LIVE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // For example, sharing while paused gives "DaltaVex paused · sharing live", and sharing
        // with an idle workout gives the location-only title.
        String title = sharing && !idle
                ? (paused ? "DaltaVex paused · sharing live" : "DaltaVex is recording & sharing")
                : sharing
                ? "DaltaVex is sharing your location"
                : paused ? "DaltaVex paused" : "DaltaVex is recording";
        if (lowMovement) {
            title = "DaltaVex safety check";
            mainText = "No movement for 5 minutes · Open DaltaVex to check in";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_daltavex)
                .setContentTitle(title)
                .setContentText(mainText)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mainText + (sharing ? " · Stop sharing at any time." : " · Route is saved continuously on this device.")))
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_WORKOUT)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // Pause/Resume and Finish appear only while a workout exists; Stop sharing appears
        // whenever a share is active.
        if (!idle) {
            builder.addAction(0, paused ? "Resume" : "Pause", primaryPending)
                    .addAction(0, "Finish", finishPending);
        }
        if (sharing) {
            builder.addAction(0, "Stop sharing", stopLivePending);
        }
        return builder.build();
    }

    private void uploadLiveLocation(Location location) {
        String apiBase = store.liveApiBase();
        String sessionId = store.liveSessionId();
        String ownerToken = store.liveOwnerToken();
        // If any of the three share settings is empty, the upload is skipped for this fix without
        // touching the network.
        if (apiBase.isEmpty() || sessionId.isEmpty() || ownerToken.isEmpty()) {
            return;
        }
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(apiBase + "/api/live-sessions/" + sessionId);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PATCH");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + ownerToken);
                JSONObject body = new JSONObject();
                body.put("lat", location.getLatitude());
                body.put("lng", location.getLongitude());
                body.put("accuracy", Math.round(location.getAccuracy()));
                // A fix whose time is 0 is stamped with the current clock instead.
                body.put("timestamp", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
                // The snapshot is read on the upload thread, so it reflects the store at send time
                // rather than at the moment of the fix.
                JSONObject snapshot = store.snapshot(false);
                body.put("mode", snapshot.optString("mode", "walk"));
                body.put("activityStatus", snapshot.optString("status", "idle"));
                body.put("distance", snapshot.optDouble("distance", 0));
                body.put("duration", snapshot.optLong("duration", 0));
                BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
                if (batteryManager != null) {
                    // Only a capacity between 0 and 100 is sent; any other value leaves
                    // batteryLevel out of the body.
                    int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    if (level >= 0 && level <= 100) {
                        body.put("batteryLevel", level);
                    }
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                // getResponseCode completes the request; status codes other than 401 and 410 are
                // ignored.
                int code = connection.getResponseCode();
                // 401 or 410 means the session is no longer accepted, so sharing ends locally,
                // through Stop sharing on the main thread, instead of retrying on every fix.
                if (code == 401 || code == 410) {
                    // Inside the lambda, this is the service, so the intent targets this service
                    // on the main thread.
                    startService(new Intent(this, TrackingService.class).setAction(ACTION_STOP_LIVE));
                }
            } catch (Exception ignored) {
                // Local recording continues; live sync is retried on the next location fix.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Active workout", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps DaltaVex recording or sharing location while the screen is locked.");
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    private void broadcastState() {
        Intent intent = new Intent(ACTION_STATE);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE, store.snapshot(true).toString());
        sendBroadcast(intent);
    }

    /**
     * For example, 3725 seconds gives "1:02:05", and 125 seconds gives "02:05" because the hours
     * field is dropped below one hour.
     */
    private static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remaining = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remaining);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, remaining);
    }

    @Override
    public void onDestroy() {
        // The heartbeat is cancelled, updates are removed and the wake lock is released, and then
        // shutdownNow interrupts any upload still in flight.
        heartbeatHandler.removeCallbacks(heartbeat);
        stopLocationUpdates();
        networkExecutor.shutdownNow();
        super.onDestroy();
    }
}
