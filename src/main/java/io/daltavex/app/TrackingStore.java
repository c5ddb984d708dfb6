/*
 * Keeps one route-tracking session on the device. Session state (status, mode, timing, distance,
 * GPS readiness and live-sharing credentials) lives in private SharedPreferences, and accepted GPS
 * fixes go into the SQLite table route_points. start clears old points and resets state. pause,
 * resume and checkpoint move time between a banked elapsedMs and an open segment. addLocation
 * filters, smooths and appends fixes while adding up distance. finish packs everything into a
 * completed record, returns to idle and deletes the points. Every method apart from the two
 * database callbacks and the private helpers is synchronized, so these multi-key read-then-write
 * sequences cannot interleave.
 */
package io.daltavex.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackingStore extends SQLiteOpenHelper {
  private static final String PREFS = "daltavex-native-tracker";
  private static final String DATABASE_NAME = "daltavex-tracking.db";
  private static final int DATABASE_VERSION = 1;
  /**
   * Speed cap in metres per second (about 234 km/h) for the auto and drive selections, and the
   * clamp applied to samples fed into automatic mode smoothing.
   */
  private static final double MAX_MODE_SPEED_MPS = 65.0;

  private final SharedPreferences preferences;

  TrackingStore(Context context) {
    // Uses the application context for both the helper and the preferences, so this object never
    // holds a shorter-lived context.
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The AUTOINCREMENT id gives insertion order, which points() and lastPoint() sort on.
    db.execSQL(
        "CREATE TABLE route_points ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "lat REAL NOT NULL,"
            + "lng REAL NOT NULL,"
            + "timestamp INTEGER NOT NULL,"
            + "accuracy REAL NOT NULL"
            + ")");
    db.execSQL("CREATE INDEX route_points_timestamp ON route_points(timestamp)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // No database upgrades exist yet in version 1.
  }

  /**
   * Any unknown mode becomes walk. Auto is stored as the selection but starts with walk as the
   * displayed mode. For example, start("auto") gives mode walk and modeSelection auto, while
   * start("bike") gives walk for both.
   */
  synchronized void start(String selectedMode) {
    String requestedMode =
        "drive".equals(selectedMode)
                || "ride".equals(selectedMode)
                || "run".equals(selectedMode)
                || "auto".equals(selectedMode)
            ? selectedMode
            : "walk";
    String initialMode = "auto".equals(requestedMode) ? "walk" : requestedMode;
    // Points from any earlier session are deleted first. Removing "completed" below also drops a
    // finished record that was never consumed.
    getWritableDatabase().delete("route_points", null, null);
    long now = System.currentTimeMillis();
    preferences
        .edit()
        .putString("status", "tracking")
        .putString("mode", initialMode)
        .putString("modeSelection", requestedMode)
        .putString("modeCandidate", initialMode)
        .putInt("modeCandidateSamples", 0)
        .putFloat("smoothedSpeedMps", 0f)
        .putLong("startedAt", now)
        .putLong("elapsedMs", 0L)
        .putLong("segmentStartedAt", now)
        .putLong("lastMeaningfulMovementAt", now)
        .putFloat("distanceKm", 0f)
        .putBoolean("gpsReady", false)
        .putFloat("accuracy", 0f)
        .remove("completed")
        .apply();
  }

  synchronized void pause() {
    // Only a tracking session can pause.
    if (!"tracking".equals(status())) {
      return;
    }
    preferences
        .edit()
        .putLong("elapsedMs", durationMs())
        .putLong("segmentStartedAt", 0L)
        .putString("status", "paused")
        .apply();
  }

  synchronized void resume() {
    if (!"paused".equals(status())) {
      return;
    }
    preferences
        .edit()
        .putLong("segmentStartedAt", System.currentTimeMillis())
        .putString("status", "tracking")
        .apply();
  }

  /**
   * Banks the running time and restarts the segment at now. The total stays the same, but
   * elapsedMs on disk is current.
   */
  synchronized void checkpoint() {
    if (!"tracking".equals(status())) {
      return;
    }
    preferences
        .edit()
        .putLong("elapsedMs", durationMs())
        .putLong("segmentStartedAt", System.currentTimeMillis())
        .apply();
  }

  /**
   * Unlike pause, this does not bank the open segment. Time between segmentStartedAt and the call
   * is not added to elapsedMs.
   */
  synchronized void markInterruptedByReboot() {
    if (!"tracking".equals(status())) {
      return;
    }
    preferences
        .edit()
        .putString("status", "paused")
        .putLong("segmentStartedAt", 0L)
        .apply();
  }

  synchronized JSONObject finish() {
    String status = status();
    // When idle, it returns the stored completed record, or null if there is none, and changes
    // nothing.
    if ("idle".equals(status)) {
      return completed();
    }
    if ("tracking".equals(status)) {
      // Tracking time is banked first, and the segment closed so it is not counted twice, so the
      // snapshot below reports the full duration.
      preferences.edit().putLong("elapsedMs", durationMs()).putLong("segmentStartedAt", 0L).apply();
    }
    // Reads duration in whole seconds and includes every stored point before the table is cleared
    // below.
    JSONObject snapshot = snapshot(true);
    JSONObject completed = new JSONObject();
    try {
      completed.put("id", UUID.randomUUID().toString());
      completed.put("mode", snapshot.optString("mode", "walk"));
      completed.put("distance", snapshot.optDouble("distance", 0));
      completed.put("duration", snapshot.optInt("duration", 0));
      // The date is taken from startedAt in UTC, falling back to now if startedAt was never
      // stored.
      completed.put("date", isoDate(preferences.getLong("startedAt", System.currentTimeMillis())));
      completed.put("points", snapshot.optJSONArray("points"));
    } catch (JSONException ignored) {
    }
    // mode and modeSelection are not reset, so snapshot() still reports the last session's mode
    // while idle.
    preferences
        .edit()
        .putString("completed", completed.toString())
        .putString("status", "idle")
        .putLong("startedAt", 0L)
        .putLong("elapsedMs", 0L)
        .putLong("segmentStartedAt", 0L)
        .putFloat("distanceKm", 0f)
        .putBoolean("gpsReady", false)
        .putFloat("accuracy", 0f)
        .apply();
    // Points are deleted only after they have been copied into the completed record.
    getWritableDatabase().delete("route_points", null, null);
    return completed;
  }

  /**
   * Returns null when no record is stored. Either way the key is removed, so a second call returns
   * null.
   */
  synchronized JSONObject consumeCompleted() {
    JSONObject completed = completed();
    preferences.edit().remove("completed").apply();
    return completed;
  }

  synchronized boolean addLocation(Location location) {
    // Fixes are accepted only while tracking and with an accuracy radius of 35 m or less. The
    // first accepted fix is stored as-is, with no distance added.
    if (!"tracking".equals(status()) || location.getAccuracy() > 35f) {
      return false;
    }
    Point previous = lastPoint();
    double lat = location.getLatitude();
    double lng = location.getLongitude();
    long timestamp = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
    if (previous != null) {
      double segmentKm = distanceBetween(previous.lat, previous.lng, lat, lng);
      // Clamped to at least one second, so two fixes with the same timestamp cannot divide by
      // zero.
      double elapsedSeconds = Math.max((timestamp - previous.timestamp) / 1000d, 1d);
      // The device-reported speed is used only when it is at least 0.3 m/s. Otherwise speed is
      // derived, for example 20 m over 4 s gives 5 m/s.
      double speedMps =
          location.hasSpeed() && location.getSpeed() >= 0.3f
              ? location.getSpeed()
              : segmentKm * 1000d / elapsedSeconds;
      String selection = modeSelection();
      // Per-selection ceiling: 65 m/s for auto and drive, 25 for ride, 12 for run, and 4.5 for
      // walk. A faster fix is dropped entirely.
      double maximumSpeedMps =
          "auto".equals(selection) || "drive".equals(selection)
              ? MAX_MODE_SPEED_MPS
              : "ride".equals(selection) ? 25d : "run".equals(selection) ? 12d : 4.5d;
      if (speedMps > maximumSpeedMps) {
        return false;
      }
      if ("auto".equals(selection)) {
        // Mode detection runs before the noise check, so a fix discarded as jitter still counts
        // toward automatic mode.
        updateAutomaticMode(speedMps);
      }
      // The minimum movement is 35% of the accuracy radius, but at least 3 m. Accuracy 20 gives 7
      // m, and accuracy 5 gives 3 m.
      double noiseThresholdMeters = Math.max(3d, location.getAccuracy() * 0.35d);
      if (segmentKm * 1000d < noiseThresholdMeters) {
        return false;
      }
      // The stored point moves only part of the way toward the raw fix. At accuracy 8 the blend is
      // 0.72, so a raw fix 100 m away is stored about 72 m from the previous point.
      double blend =
          location.getAccuracy() <= 10 ? 0.72d : location.getAccuracy() <= 20 ? 0.52d : 0.35d;
      lat = previous.lat + (lat - previous.lat) * blend;
      lng = previous.lng + (lng - previous.lng) * blend;
      double smoothedSegmentKm = distanceBetween(previous.lat, previous.lng, lat, lng);
      // A smoothed jump of half a kilometre or more is treated as a glitch and neither stored nor
      // counted.
      if (smoothedSegmentKm >= 0.5d) {
        return false;
      }
      preferences.edit().putFloat("distanceKm", (float) (distanceKm() + smoothedSegmentKm)).apply();
    }
    ContentValues values = new ContentValues();
    values.put("lat", lat);
    values.put("lng", lng);
    values.put("timestamp", timestamp);
    values.put("accuracy", location.getAccuracy());
    getWritableDatabase().insertOrThrow("route_points", null, values);
    preferences
        .edit()
        .putBoolean("gpsReady", true)
        .putFloat("accuracy", location.getAccuracy())
        .putLong("lastMeaningfulMovementAt", System.currentTimeMillis())
        .apply();
    return true;
  }

  synchronized void updateAccuracy(float accuracy) {
    // Changes only the displayed accuracy. gpsReady and the stored points are untouched.
    preferences.edit().putFloat("accuracy", accuracy).apply();
  }

  synchronized void startLive(String apiBase, String sessionId, String ownerToken, long expiresAt) {
    preferences
        .edit()
        .putString("liveApiBase", apiBase)
        .putString("liveSessionId", sessionId)
        .putString("liveOwnerToken", ownerToken)
        .putLong("liveExpiresAt", expiresAt)
        .putLong("lastMeaningfulMovementAt", System.currentTimeMillis())
        .apply();
  }

  synchronized void stopLive() {
    preferences
        .edit()
        .remove("liveApiBase")
        .remove("liveSessionId")
        .remove("liveOwnerToken")
        .remove("liveExpiresAt")
        .apply();
  }

  synchronized boolean liveActive() {
    long expiresAt = preferences.getLong("liveExpiresAt", 0L);
    // Active means a session id is stored and the expiry is still in the future.
    boolean active = preferences.getString("liveSessionId", null) != null
        && expiresAt > System.currentTimeMillis();
    // An expired or incomplete share is cleared here, so reading liveActive(), including through
    // snapshot(), can remove stored credentials. When expiresAt is 0, nothing is stored and the
    // clear is skipped.
    if (!active && expiresAt > 0L) {
      stopLive();
    }
    return active;
  }

  synchronized String liveApiBase() {
    return preferences.getString("liveApiBase", "");
  }

  synchronized String liveSessionId() {
    return preferences.getString("liveSessionId", "");
  }

  synchronized String liveOwnerToken() {
    return preferences.getString("liveOwnerToken", "");
  }

  synchronized long liveExpiresAt() {
    return preferences.getLong("liveExpiresAt", 0L);
  }

  synchronized long lastMeaningfulMovementAt() {
    // Returns now when the key has never been written.
    return preferences.getLong("lastMeaningfulMovementAt", System.currentTimeMillis());
  }

  synchronized JSONObject snapshot(boolean includePoints) {
    JSONObject value = new JSONObject();
    try {
      value.put("status", status());
      value.put("mode", mode());
      value.put("modeSelection", modeSelection());
      // Integer division to seconds, for example 125999 ms gives 125.
      value.put("duration", durationMs() / 1000L);
      value.put("distance", distanceKm());
      value.put("gpsReady", preferences.getBoolean("gpsReady", false));
      // Rounded to whole metres.
      value.put("accuracy", Math.round(preferences.getFloat("accuracy", 0f)));
      value.put("startedAt", preferences.getLong("startedAt", 0L));
      value.put("liveSharing", liveActive());
      value.put("liveExpiresAt", liveExpiresAt());
      if (includePoints) {
        value.put("points", points());
      }
      JSONObject completed = completed();
      if (completed != null) {
        value.put("completed", completed);
      }
    } catch (JSONException ignored) {
    }
    return value;
  }

  synchronized String status() {
    return preferences.getString("status", "idle");
  }

  synchronized String mode() {
    return preferences.getString("mode", "walk");
  }

  synchronized String modeSelection() {
    // If the key is absent, the fallback is auto when idle and the current mode otherwise.
    if (preferences.contains("modeSelection")) {
      return preferences.getString("modeSelection", "auto");
    }
    return "idle".equals(status()) ? "auto" : mode();
  }

  private void updateAutomaticMode(double speedMps) {
    float previousSpeed = preferences.getFloat("smoothedSpeedMps", 0f);
    // Exponential smoothing with 65% old and 35% new. For example, a previous 2.0 m/s and a new
    // 6.0 m/s give 1.3 + 2.1 = 3.4 m/s, which falls in the run band.
    double smoothedSpeed =
        previousSpeed > 0f
            ? previousSpeed * 0.65d + Math.min(speedMps, MAX_MODE_SPEED_MPS) * 0.35d
            : Math.min(speedMps, MAX_MODE_SPEED_MPS);
    String candidate;
    // Bands in m/s: below 2.4 is walk, below 5.2 is run, below 9.5 is ride, and anything else is
    // drive.
    if (smoothedSpeed < 2.4d) {
      candidate = "walk";
    } else if (smoothedSpeed < 5.2d) {
      candidate = "run";
    } else if (smoothedSpeed < 9.5d) {
      candidate = "ride";
    } else {
      candidate = "drive";
    }
    boolean sameCandidate = candidate.equals(preferences.getString("modeCandidate", mode()));
    // The counter restarts at 1 whenever the candidate changes. Mode switches only after 3
    // consecutive agreeing samples, or 2 for drive.
    int samples = sameCandidate ? preferences.getInt("modeCandidateSamples", 0) + 1 : 1;
    int requiredSamples = "drive".equals(candidate) ? 2 : 3;
    SharedPreferences.Editor editor =
        preferences
            .edit()
            .putFloat("smoothedSpeedMps", (float) smoothedSpeed)
            .putString("modeCandidate", candidate)
            .putInt("modeCandidateSamples", samples);
    if (samples >= requiredSamples && !candidate.equals(mode())) {
      editor.putString("mode", candidate);
    }
    editor.apply();
  }

  /**
   * Banked time plus, while tracking with an open segment, the time since that segment began.
   */
  private long durationMs() {
    long elapsed = preferences.getLong("elapsedMs", 0L);
    if ("tracking".equals(status())) {
      long segmentStartedAt = preferences.getLong("segmentStartedAt", 0L);
      if (segmentStartedAt > 0L) {
        // Clamped at zero so a clock set backwards cannot subtract time.
        elapsed += Math.max(0L, System.currentTimeMillis() - segmentStartedAt);
      }
    }
    return elapsed;
  }

  private double distanceKm() {
    return preferences.getFloat("distanceKm", 0f);
  }

  private JSONArray points() {
    JSONArray values = new JSONArray();
    try (Cursor cursor =
        getReadableDatabase()
            .query("route_points", new String[] {"lat", "lng", "timestamp", "accuracy"}, null, null, null, null, "id ASC")) {
      while (cursor.moveToNext()) {
        JSONObject point = new JSONObject();
        point.put("lat", cursor.getDouble(0));
        point.put("lng", cursor.getDouble(1));
        point.put("timestamp", cursor.getLong(2));
        point.put("accuracy", cursor.getDouble(3));
        values.put(point);
      }
    } catch (JSONException ignored) {
    }
    return values;
  }

  /**
   * Returns the most recently inserted row, or null when the table is empty, which marks the first
   * fix of a session.
   */
  private Point lastPoint() {
    try (Cursor cursor =
        getReadableDatabase()
            .query("route_points", new String[] {"lat", "lng", "timestamp"}, null, null, null, null, "id DESC", "1")) {
      if (!cursor.moveToFirst()) {
        return null;
      }
      return new Point(cursor.getDouble(0), cursor.getDouble(1), cursor.getLong(2));
    }
  }

  /**
   * Returns null when nothing is stored or the stored text does not parse as JSON.
   */
  private JSONObject completed() {
    String value = preferences.getString("completed", null);
    if (value == null) {
      return null;
    }
    try {
      return new JSONObject(value);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Haversine great-circle distance in kilometres on a sphere with a 6371 km radius.
   */
  private static double distanceBetween(
      double lat1, double lng1, double lat2, double lng2) {
    double earthKm = 6371d;
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double a =
        Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2)
                * Math.sin(dLng / 2);
    return earthKm * 2 * Math.asin(Math.sqrt(a));
  }

  /**
   * UTC ISO-8601 with milliseconds, for example 0 formats as 1970-01-01T00:00:00.000Z.
   */
  private static String isoDate(long timestamp) {
    SimpleDateFormat formatter =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(new Date(timestamp));
  }

  /**
   * Last stored route row, used by addLocation as the reference for distance, speed and smoothing.
   */
  private static final class Point {
    final double lat;
    final double lng;
    final long timestamp;

    Point(double lat, double lng, long timestamp) {
      this.lat = lat;
      this.lng = lng;
      this.timestamp = timestamp;
    }
  }
}
