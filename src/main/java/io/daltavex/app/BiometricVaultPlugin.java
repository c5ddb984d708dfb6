/*
 * Keeps a session token encrypted under an Android Keystore AES-GCM key that can be used only
 * after a strong biometric check. enable builds an encrypting cipher and shows the biometric
 * prompt. Only after the prompt succeeds does it encrypt the token and save the ciphertext, IV and
 * email in private preferences. unlock rebuilds a decrypting cipher from the stored IV and returns
 * the token after the prompt succeeds. Any crypto failure wipes both the preferences and the key,
 * so the user must enable it again after a password sign-in.
 */
package io.daltavex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "BiometricVault")
public class BiometricVaultPlugin extends Plugin {
  /**
   * Name of the private preferences file; clearVault erases all of it, not just the keys below.
   */
  private static final String PREFS = "daltavex_biometric_vault";
  /**
   * Keystore alias of the single AES key; deleting it makes any stored ciphertext undecryptable.
   */
  private static final String KEY_ALIAS = "daltavex_biometric_session_v1";
  private static final String VALUE = "encrypted_session";
  private static final String IV = "session_iv";
  private static final String EMAIL = "account_email";

  @PluginMethod
  public void availability(PluginCall call) {
    int status = BiometricManager.from(getContext())
      .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    JSObject result = new JSObject();
    result.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
    // Enabled means both the ciphertext and its IV are present; one without the other counts as
    // off.
    result.put("enabled", preferences().contains(VALUE) && preferences().contains(IV));
    result.put("email", preferences().getString(EMAIL, ""));
    result.put("reason", availabilityReason(status));
    call.resolve(result);
  }

  @PluginMethod
  public void enable(PluginCall call) {
    String token = call.getString("token", "");
    String email = call.getString("email", "");
    // Only tokens starting with "tps_" and at least 36 characters long are accepted; a
    // 35-character token is rejected before any key is made.
    if (!token.startsWith("tps_") || token.length() < 36) {
      call.reject("Sign in with your account password before enabling biometric unlock.");
      return;
    }
    try {
      // The cipher is set up before the prompt; the prompt's success then authorises this exact
      // cipher object.
      Cipher cipher = encryptionCipher();
      authenticate(call, cipher, "Enable biometric unlock",
        "Confirm it is you to protect this DaltaVex account",
        result -> {
          try {
            // Encryption happens only inside the success callback, because the key cannot be used
            // before authentication.
            byte[] encrypted = result.getCryptoObject().getCipher()
              .doFinal(token.getBytes(StandardCharsets.UTF_8));
            // The IV is read from the cipher after encryption; GCM chose it, and decryption needs
            // it.
            preferences()
              .edit()
              .putString(VALUE, Base64.encodeToString(encrypted, Base64.NO_WRAP))
              .putString(IV, Base64.encodeToString(result.getCryptoObject().getCipher().getIV(), Base64.NO_WRAP))
              .putString(EMAIL, email)
              .apply();
            JSObject response = new JSObject();
            response.put("enabled", true);
            call.resolve(response);
          } catch (Exception error) {
            // On failure any half-written vault and the key are wiped so enabled never reports a
            // broken state.
            clearVault();
            call.reject("Biometric unlock could not be secured.", error);
          }
        });
    } catch (Exception error) {
      clearVault();
      call.reject("Biometric unlock is unavailable on this device.", error);
    }
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    String encrypted = preferences().getString(VALUE, "");
    String ivValue = preferences().getString(IV, "");
    if (encrypted.isEmpty() || ivValue.isEmpty()) {
      call.reject("Biometric unlock has not been enabled.");
      return;
    }
    try {
      // Cipher init can throw KeyPermanentlyInvalidatedException here once biometrics are
      // re-enrolled, because the key is invalidated by enrollment.
      Cipher cipher = decryptionCipher(Base64.decode(ivValue, Base64.NO_WRAP));
      authenticate(call, cipher, "Unlock DaltaVex",
        "Use your fingerprint or biometric to sign in",
        result -> {
          try {
            byte[] decrypted = result.getCryptoObject().getCipher()
              .doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            JSObject response = new JSObject();
            response.put("token", new String(decrypted, StandardCharsets.UTF_8));
            response.put("email", preferences().getString(EMAIL, ""));
            call.resolve(response);
          } catch (Exception error) {
            // A decryption failure after a successful prompt is treated like changed biometrics
            // and wipes the vault.
            clearVault();
            call.reject("Biometric data changed. Sign in with your password and enable it again.", error);
          }
        });
    } catch (KeyPermanentlyInvalidatedException error) {
      clearVault();
      call.reject("Biometric data changed. Sign in with your password and enable it again.", error);
    } catch (Exception error) {
      clearVault();
      call.reject("Biometric unlock is unavailable. Sign in with your password.", error);
    }
  }

  @PluginMethod
  public void disable(PluginCall call) {
    clearVault();
    JSObject response = new JSObject();
    response.put("enabled", false);
    call.resolve(response);
  }

  private void authenticate(
    PluginCall call,
    Cipher cipher,
    String title,
    String subtitle,
    AuthenticationSuccess success
  ) {
    // The prompt needs a FragmentActivity host; without one the call is rejected before any UI
    // appears.
    if (!(getActivity() instanceof FragmentActivity)) {
      call.reject("Biometric authentication needs the DaltaVex activity.");
      return;
    }
    FragmentActivity activity = (FragmentActivity) getActivity();
    Executor executor = ContextCompat.getMainExecutor(getContext());
    // BiometricPrompt must be created and shown on the UI thread, and its callbacks run on the
    // main executor.
    activity.runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(activity, executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int code, CharSequence message) {
            super.onAuthenticationError(code, message);
            // Cancellation, lockout and the password button all arrive here; the numeric code
            // becomes the rejection's error code.
            call.reject(message.toString(), String.valueOf(code));
          }

          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // Success without a cipher means the key was not unlocked, so the token must not be
            // processed.
            if (result.getCryptoObject() == null || result.getCryptoObject().getCipher() == null) {
              call.reject("Biometric authentication did not unlock the secure key.");
              return;
            }
            success.run(result);
          }
        });
      // A negative button is required when device credentials are not allowed; choosing it ends in
      // onAuthenticationError.
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .setNegativeButtonText("Use account password")
        .build();
      prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
    });
  }

  private Cipher encryptionCipher() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    return cipher;
  }

  private Cipher decryptionCipher(byte[] iv) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length must match the default that encryption used; the stored IV must be
    // the one GCM produced.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
    return cipher;
  }

  private SecretKey getOrCreateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // Loading with null is how AndroidKeyStore is opened; there is no password or stream.
    keyStore.load(null);
    // An existing key is reused, so an IV saved earlier still matches the key that encrypted the
    // token.
    if (keyStore.containsAlias(KEY_ALIAS)) {
      KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)
        keyStore.getEntry(KEY_ALIAS, null);
      return entry.getSecretKey();
    }
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore"
    );
    // The key needs user authentication and is invalidated when new biometrics are enrolled.
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(true);
    // Duration 0 with strong biometrics, and -1 on older APIs, both require authentication for
    // every single use of the key.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    } else {
      builder.setUserAuthenticationValidityDurationSeconds(-1);
    }
    generator.init(builder.build());
    return generator.generateKey();
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private void clearVault() {
    // Clears the token, IV and email together; the key deletion below may fail quietly, leaving
    // only prefs cleared.
    preferences().edit().clear().apply();
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) { }
  }

  private String availabilityReason(int status) {
    // An empty reason goes with available true; every other status maps to a message, with a
    // generic fallback.
    if (status == BiometricManager.BIOMETRIC_SUCCESS) return "";
    if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
      return "Add a fingerprint or strong biometric in Android settings first.";
    }
    if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
      return "This device has no supported biometric sensor.";
    }
    if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
      return "The biometric sensor is temporarily unavailable.";
    }
    return "Strong biometric authentication is unavailable.";
  }

  /**
   * Run with an authentication result that has already been checked to carry a non-null cipher.
   */
  private interface AuthenticationSuccess {
    void run(BiometricPrompt.AuthenticationResult result);
  }
}
