/*
 * Runs the app end to end under Robolectric and prints each plugin answer: the starting state, a
 * walk recorded after both permission prompts, live sharing against a local LiveSessionsServer,
 * then enabling, unlocking and disabling the biometric vault. Calls made through the local call
 * helper print right away, so a call waiting on a prompt or touch shows as waiting and is printed
 * again once answered.
 */
package io.daltavex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import io.daltavex.host.BiometricSensorShadow;
import io.daltavex.host.LiveSessionsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android (Robolectric here) launches MainActivity, then the web layer calls the
 * plugins by name and each answer is printed. Run with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private AppHost host;

    /**
     * Makes the call through the host, which settles the looper first, then prints what the call
     * looks like at that point.
     */
    private PluginCall call(String plugin, String method, String options) {
        PluginCall call = host.call(plugin, method, options);
        print(plugin + "." + method + " " + options, call);
        return call;
    }

    private static void print(String what, PluginCall call) {
        // A pending call prints as waiting, a resolved one as its JSON, anything else as its
        // rejection message.
        String answer = !call.isSettled() ? "(waiting)"
                : call.getResolved() != null ? call.getResolved().toString()
                : "rejected: " + call.getErrorMessage();
        System.out.println(what + " -> " + answer);
    }

    @Test
    public void run() throws Exception {
        host = new AppHost();
        System.out.println("MainActivity started; the web layer calls:");
        call("BackgroundTracker", "getState", "{}");
        call("BiometricVault", "availability", "{}");

        System.out.println("-- Recording a walk (the person grants precise location and notifications)");
        // Prints status, distance in km and duration in seconds for every trackingUpdate the
        // plugin sends.
        host.activity.addListener("BackgroundTracker", "trackingUpdate",
                state -> System.out.println("   trackingUpdate: " + state.optString("status")
                        + ", " + state.optDouble("distance") + " km, " + state.optInt("duration") + " s"));
        // Nothing is granted yet, so start waits; the first prompt is answered with location
        // granted and the second with notifications granted.
        PluginCall start = call("BackgroundTracker", "start", "{mode: 'walk'}");
        host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        host.answerPermissionPrompt();
        host.grant(POST_NOTIFICATIONS);
        host.answerPermissionPrompt();
        print("   after the prompts, start", start);
        // Each fix is 4 seconds after the last, so the route has three points over about 12
        // seconds.
        host.fix(52.37000, 4.89000, 6f);
        host.fix(52.37010, 4.89000, 6f);
        host.fix(52.37020, 4.89010, 6f);
        call("BackgroundTracker", "getState", "{}");
        call("BackgroundTracker", "finish", "{}");
        call("BackgroundTracker", "consumeCompleted", "{}");

        System.out.println("-- Live sharing");
        try (LiveSessionsServer server = new LiveSessionsServer()) {
            // The share expires 30 minutes from the device's wall clock.
            long expiresAt = host.now() + 30 * 60_000L;
            server.open("walk-home", "owner-secret", expiresAt);
            call("BackgroundTracker", "startLive", "{apiBase: '" + server.apiBase()
                    + "', sessionId: 'walk-home', ownerToken: 'owner-secret', expiresAt: " + expiresAt + "}");
            host.fix(52.37030, 4.89010, 6f);
            host.fix(52.37040, 4.89020, 6f);
            // Uploads go out on another thread, so this polls up to 100 times 50 ms, 5 seconds in
            // all, until the server holds the second fix's longitude.
            for (int i = 0; i < 100 && !String.valueOf(server.latest("walk-home")).contains("4.8902"); i++) {
                Thread.sleep(50);
            }
            System.out.println("   the server received: " + server.latest("walk-home"));
            call("BackgroundTracker", "stopLive", "{}");
        }

        System.out.println("-- Biometric vault (the person touches the sensor)");
        // The shadow makes the sensor report it can authenticate.
        ShadowBiometricManager sensor = Shadow.extract(host.application.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        call("BiometricVault", "availability", "{}");
        PluginCall enable = call("BiometricVault", "enable",
                "{token: 'tps_0123456789abcdef0123456789abcdef', email: 'ana@example.com'}");
        // The touch answers the pending prompt and idling the main looper lets the callback settle
        // the call before it is printed.
        BiometricSensorShadow.touch();
        ShadowLooper.idleMainLooper();
        print("   after the touch, enable", enable);
        PluginCall unlock = call("BiometricVault", "unlock", "{}");
        BiometricSensorShadow.touch();
        ShadowLooper.idleMainLooper();
        print("   after the touch, unlock", unlock);
        call("BiometricVault", "disable", "{}");
        // Destroys the activity once the walkthrough is done.
        host.activityController.destroy();
    }
}
