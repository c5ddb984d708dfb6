/*
 * Connects web-side calls to the route-tracking foreground service and relays the service's
 * progress back to the page. Each start path checks fine location first. On Android 13 and later
 * it then checks notification permission, and only after that sends an intent to TrackingService.
 * The other commands only send an action intent to the same service. State the service broadcasts
 * as JSON text reaches listeners as "trackingUpdate" events. A TrackingStore opened in load
 * answers saved-state and completed-activity queries. It is closed when the plugin is destroyed.
 */
package io.daltavex.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
  name = "BackgroundTracker",
  permissions = {
    @Permission(strings = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    }, alias = "location"),
    @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications")
  }
)
public class BackgroundTrackerPlugin extends Plugin {
  // Opened in load and closed in handleOnDestroy, so it is null only before load has run.
  private TrackingStore store;
  // Kept so handleOnDestroy can unregister the same receiver instance that load registered.
  private BroadcastReceiver stateReceiver;

  @Override
  public void load() {
    store = new TrackingStore(getContext());
    stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The extra holds a JSON object as text; a broadcast without it is ignored.
        String state = intent.getStringExtra(TrackingService.EXTRA_STATE);
        if (state == null) return;
        try {
          // Malformed JSON is dropped silently, so listeners never see a partial or broken update.
          notifyListeners("trackingUpdate", JSObject.fromJSONObject(new JSONObject(state)));
        } catch (JSONException ignored) {
        }
      }
    };
    // Not exported, so only broadcasts sent from inside this app reach the receiver.
    ContextCompat.registerReceiver(getContext(), stateReceiver,
      new IntentFilter(TrackingService.ACTION_STATE),
      ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Only ACCESS_FINE_LOCATION counts here, so a coarse-only grant still goes through the
    // permission request.
    if (!hasPreciseLocation()) {
      // The callback is found by this method name string; renaming locationPermissionCallback
      // without updating this string breaks the flow.
      requestPermissionForAlias("location", call, "locationPermissionCallback");
      return;
    }
    requestNotificationThenStart(call);
  }

  @PermissionCallback
  private void locationPermissionCallback(PluginCall call) {
    // Checked again because the user may have granted only approximate location in the dialog.
    if (!hasPreciseLocation()) {
      call.reject("Precise location permission is required for background route recording.");
      return;
    }
    requestNotificationThenStart(call);
  }

  private void requestNotificationThenStart(PluginCall call) {
    // TIRAMISU is API 33, the first level where notifications need a runtime grant; older devices
    // go straight to the service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
      return;
    }
    startService(call);
  }

  @PermissionCallback
  private void notificationPermissionCallback(PluginCall call) {
    // Proceeds whether or not notifications were granted; only location decides rejection.
    startService(call);
  }

  private void startService(PluginCall call) {
    // Defaults to "walk" when the caller omits mode; the value is passed on unchecked.
    String mode = call.getString("mode", "walk");
    Intent intent = new Intent(getContext(), TrackingService.class)
      .setAction(TrackingService.ACTION_START)
      .putExtra(TrackingService.EXTRA_MODE, mode);
    // The call resolves once the intent is sent, not once the service has actually begun
    // recording.
    ContextCompat.startForegroundService(getContext(), intent);
    call.resolve();
  }

  @PluginMethod
  public void pause(PluginCall call) {
    command(TrackingService.ACTION_PAUSE);
    call.resolve();
  }

  @PluginMethod
  public void resume(PluginCall call) {
    // Unlike start, resume does not ask for permission; it rejects at once if fine location is
    // missing.
    if (!hasPreciseLocation()) {
      call.reject("Precise location permission is required to resume recording.");
      return;
    }
    command(TrackingService.ACTION_RESUME);
    call.resolve();
  }

  @PluginMethod
  public void finish(PluginCall call) {
    command(TrackingService.ACTION_FINISH);
    call.resolve();
  }

  @PluginMethod
  public void startLive(PluginCall call) {
    if (!hasPreciseLocation()) {
      requestPermissionForAlias("location", call, "liveLocationPermissionCallback");
      return;
    }
    requestNotificationThenStartLive(call);
  }

  @PermissionCallback
  private void liveLocationPermissionCallback(PluginCall call) {
    if (!hasPreciseLocation()) {
      call.reject("Precise location permission is required for live sharing.");
      return;
    }
    requestNotificationThenStartLive(call);
  }

  private void requestNotificationThenStartLive(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "liveNotificationPermissionCallback");
      return;
    }
    startLiveService(call);
  }

  @PermissionCallback
  private void liveNotificationPermissionCallback(PluginCall call) {
    startLiveService(call);
  }

  private void startLiveService(PluginCall call) {
    // Missing strings default to empty, so an absent and an empty value are both caught by the
    // check below.
    String apiBase = call.getString("apiBase", "");
    String sessionId = call.getString("sessionId", "");
    String ownerToken = call.getString("ownerToken", "");
    // getLong returns null when the key is absent, which the check treats as incomplete. For
    // example, a call with all three strings but no expiresAt is rejected.
    Long expiresAt = call.getLong("expiresAt");
    if (apiBase.isEmpty() || sessionId.isEmpty() || ownerToken.isEmpty() || expiresAt == null) {
      call.reject("Live sharing session details are incomplete.");
      return;
    }
    Intent intent = new Intent(getContext(), TrackingService.class)
      .setAction(TrackingService.ACTION_START_LIVE)
      .putExtra(TrackingService.EXTRA_API_BASE, apiBase)
      .putExtra(TrackingService.EXTRA_SESSION_ID, sessionId)
      .putExtra(TrackingService.EXTRA_OWNER_TOKEN, ownerToken)
      .putExtra(TrackingService.EXTRA_EXPIRES_AT, expiresAt);
    ContextCompat.startForegroundService(getContext(), intent);
    call.resolve();
  }

  @PluginMethod
  public void stopLive(PluginCall call) {
    command(TrackingService.ACTION_STOP_LIVE);
    call.resolve();
  }

  @PluginMethod
  public void getState(PluginCall call) {
    try {
      // The stored snapshot is handed over as-is; a JSON failure while building it becomes a
      // rejection instead of a crash.
      call.resolve(JSObject.fromJSONObject(store.snapshot(true)));
    } catch (JSONException error) {
      call.reject("Unable to read the saved tracking session.", error);
    }
  }

  @PluginMethod
  public void locate(PluginCall call) {
    if (!hasPreciseLocation()) {
      requestPermissionForAlias("location", call, "locatePermissionCallback");
      return;
    }
    locateNow(call);
  }

  @PermissionCallback
  private void locatePermissionCallback(PluginCall call) {
    if (!hasPreciseLocation()) {
      call.reject("Precise location permission is required to show your position.");
      return;
    }
    locateNow(call);
  }

  private void locateNow(PluginCall call) {
    final LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    // The network provider is preferred over GPS, because it usually answers faster; GPS is used
    // only when network location is off.
    final String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      ? LocationManager.NETWORK_PROVIDER
      : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        ? LocationManager.GPS_PROVIDER
        : null;
    if (provider == null) {
      call.reject("Turn on device location to find your position.");
      return;
    }

    // The timeout runs on the main looper, the same looper the location update is delivered on, so
    // the shared flag is only touched from one thread.
    final Handler handler = new Handler(Looper.getMainLooper());
    // Shared between the location update and the timeout so the call is settled only once.
    final boolean[] finished = new boolean[] { false };
    final LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // Guards against an update arriving after the timeout has already rejected the call.
        if (finished[0]) return;
        finished[0] = true;
        manager.removeUpdates(this);
        JSObject point = new JSObject();
        point.put("lat", location.getLatitude());
        point.put("lng", location.getLongitude());
        // Accuracy is rounded to whole metres, e.g. 12.6 becomes 13.
        point.put("accuracy", Math.round(location.getAccuracy()));
        point.put("timestamp", location.getTime());
        call.resolve(point);
      }

      @Override public void onProviderEnabled(String provider) { }
      @Override public void onProviderDisabled(String provider) { }
      @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    // After 15 seconds without a fix, updates are cancelled and the call is rejected.
    handler.postDelayed(() -> {
      if (finished[0]) return;
      finished[0] = true;
      manager.removeUpdates(listener);
      call.reject("Location timed out. Move outdoors and try again.");
    }, 15000L);

    try {
      manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
    } catch (SecurityException error) {
      // Marking the call finished stops the already posted timeout from rejecting it a second
      // time.
      finished[0] = true;
      call.reject("Location permission is unavailable.", error);
    }
  }

  @PluginMethod
  public void consumeCompleted(PluginCall call) {
    JSONObject activity = store.consumeCompleted();
    JSObject result = new JSObject();
    // When the store has nothing, the result is an empty object with no activity key, not null.
    if (activity != null) result.put("activity", activity);
    call.resolve(result);
  }

  private void command(String action) {
    Intent intent = new Intent(getContext(), TrackingService.class).setAction(action);
    // Every command goes through startForegroundService so that it can also reach the service when
    // it is not running.
    ContextCompat.startForegroundService(getContext(), intent);
  }

  private boolean hasPreciseLocation() {
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  protected void handleOnDestroy() {
    // Both checks allow for destruction before load finished; the receiver is unregistered before
    // the store closes.
    if (stateReceiver != null) getContext().unregisterReceiver(stateReceiver);
    if (store != null) store.close();
    super.handleOnDestroy();
  }
}
