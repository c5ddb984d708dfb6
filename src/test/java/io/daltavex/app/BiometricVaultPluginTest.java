/*
 * Tests of the BiometricVault plugin: availability reasons taken from the shadowed
 * BiometricManager, enable storing the session token encrypted under a key-store key once the
 * prompt is answered, unlock returning it, and disable or a failed decrypt wiping the vault and
 * the key. Prompts are answered through BiometricSensorShadow, after which the main looper is
 * idled so the prompt's callback can settle the pending call. The key alias is deleted before each
 * test, so key checks start from no key.
 */
package io.daltavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import io.daltavex.host.BiometricSensorShadow;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricVaultPluginTest {
    /**
     * A token in the shape enable accepts; 'tps_short' below is one it refuses.
     */
    private static final String TOKEN = "tps_0123456789abcdef0123456789abcdef";
    /**
     * The alias the plugin's key is looked up under when checking that it exists.
     */
    private static final String KEY_ALIAS = "daltavex_biometric_session_v1";

    private final AppHost host = new AppHost();

    @Before
    public void freshKeyStore() throws Exception {
        // A KeyStore must be loaded before entries can be deleted or queried; load(null) opens the
        // platform store without a file.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(KEY_ALIAS);
    }

    /**
     * The shadow sets what canAuthenticate reports, standing in for the device's sensor and
     * enrolment.
     */
    private ShadowBiometricManager sensor() {
        return Shadow.extract(host.application.getSystemService(BiometricManager.class));
    }

    /**
     * The preferences file the vault writes encrypted_session and session_iv into.
     */
    private SharedPreferences vault() {
        return host.application.getSharedPreferences("daltavex_biometric_vault", Context.MODE_PRIVATE);
    }

    private static boolean keyExists() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.containsAlias(KEY_ALIAS);
    }

    /** The web layer's call, answered at the sensor by a recognised finger. */
    private PluginCall withTouch(String method, String options) {
        // The call stays pending until the prompt is answered; the assertion fails if no prompt
        // was shown.
        PluginCall call = host.call("BiometricVault", method, options);
        assertTrue(BiometricSensorShadow.isShowing());
        BiometricSensorShadow.touch();
        // Idling runs the prompt's success callback on the main thread, which settles the call.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private void enable() {
        PluginCall call = withTouch("enable", "{token: '" + TOKEN + "', email: 'ana@example.com'}");
        assertTrue(call.getResolved().optBoolean("enabled"));
    }

    @Test
    public void availabilityTellsWhyTheSensorCannotBeUsed() {
        // Each sensor setting below is followed by an availability call, so each reason is checked
        // against the setting just made.
        sensor().setCanAuthenticate(false);
        assertEquals("This device has no supported biometric sensor.",
                host.call("BiometricVault", "availability", "{}").getResolved().optString("reason"));
        sensor().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("Add a fingerprint or strong biometric in Android settings first.",
                host.call("BiometricVault", "availability", "{}").getResolved().optString("reason"));
        sensor().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        assertEquals("The biometric sensor is temporarily unavailable.",
                host.call("BiometricVault", "availability", "{}").getResolved().optString("reason"));
    }

    @Test
    public void enableStoresTheEncryptedTokenAndAvailabilityShowsIt() throws Exception {
        sensor().setCanAuthenticate(true);
        enable();
        assertTrue(keyExists());
        // The stored ciphertext must not contain the token's plain prefix, and an IV must be
        // stored next to it.
        assertFalse(vault().getString("encrypted_session", "").contains("tps_"));
        assertFalse(vault().getString("session_iv", "").isEmpty());

        PluginCall availability = host.call("BiometricVault", "availability", "{}");
        // The exact JSON, including key order and an empty reason when the sensor can be used.
        assertEquals("{\"available\":true,\"enabled\":true,\"email\":\"ana@example.com\",\"reason\":\"\"}",
                availability.getResolved().toString());
    }

    @Test
    public void enableRejectsABadTokenOrACancelledPrompt() throws Exception {
        // The short token is refused before any prompt is shown or any key is made.
        PluginCall shortToken = host.call("BiometricVault", "enable", "{token: 'tps_short', email: 'a@b.c'}");
        assertEquals("Sign in with your account password before enabling biometric unlock.",
                shortToken.getErrorMessage());
        assertFalse(BiometricSensorShadow.isShowing());
        assertFalse(keyExists());

        PluginCall cancelled = host.call("BiometricVault", "enable", "{token: '" + TOKEN + "', email: 'a@b.c'}");
        // The prompt ends with the user-cancel code, whose value 10 comes back as the error code;
        // nothing is written to the vault.
        BiometricSensorShadow.cancel(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancelled by user", cancelled.getErrorMessage());
        assertEquals("10", cancelled.getErrorCode());
        assertFalse(vault().contains("encrypted_session"));
    }

    @Test
    public void unlockReturnsTheEnabledToken() {
        enable();
        PluginCall call = withTouch("unlock", "{}");
        assertEquals(TOKEN, call.getResolved().optString("token"));
        assertEquals("ana@example.com", call.getResolved().optString("email"));
    }

    @Test
    public void unlockRejectsWhenNotEnabledAndWipesAVaultThatNoLongerDecrypts() throws Exception {
        // With no vault, unlock rejects without showing a prompt.
        assertEquals("Biometric unlock has not been enabled.",
                host.call("BiometricVault", "unlock", "{}").getErrorMessage());

        enable();
        // The ciphertext is replaced with a value the key cannot decrypt, so unlock must fail
        // after the touch.
        vault().edit().putString("encrypted_session", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        PluginCall call = withTouch("unlock", "{}");
        assertEquals("Biometric data changed. Sign in with your password and enable it again.",
                call.getErrorMessage());
        // The failed decrypt clears every vault entry and deletes the key.
        assertTrue(vault().getAll().isEmpty());
        assertFalse(keyExists());
    }

    @Test
    public void disableWipesTheVaultAndTheKey() throws Exception {
        enable();
        PluginCall call = host.call("BiometricVault", "disable", "{}");
        // Disable resolves with enabled false; the default of true makes a missing field fail the
        // check.
        assertFalse(call.getResolved().optBoolean("enabled", true));
        assertTrue(vault().getAll().isEmpty());
        assertFalse(keyExists());
        // Afterwards unlock has no resolved value, since it rejects.
        assertNull(host.call("BiometricVault", "unlock", "{}").getResolved());
    }
}
