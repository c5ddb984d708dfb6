// Stand-in for the device's biometric sensor: a Robolectric shadow of the framework's
// BiometricPrompt (Robolectric's own succeeds without the CryptoObject, so the vault could not get
// its unlocked cipher back). It keeps the prompt that was shown; touch() and cancel() answer it as
// a person touching the sensor or cancelling would.
package io.daltavex.host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.R)
public class BiometricSensorShadow {
    private static BiometricPrompt.CryptoObject shownCrypto;
    private static Executor shownExecutor;
    private static BiometricPrompt.AuthenticationCallback shownCallback;

    /**
     * Only records the prompt. Nothing is shown and the CancellationSignal is ignored, whereas the
     * framework's prompt closes when that signal is cancelled.
     */
    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        shownCrypto = crypto;
        shownExecutor = executor;
        shownCallback = callback;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    public static boolean isShowing() {
        return shownCallback != null;
    }

    /** A recognised finger: the prompt succeeds with the CryptoObject it was shown with. */
    public static void touch() {
        BiometricPrompt.AuthenticationCallback callback = take();
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, shownCrypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        shownExecutor.execute(() -> callback.onAuthenticationSucceeded(result));
    }

    /** The prompt ends with an error, such as the person cancelling it. */
    public static void cancel(int code, String message) {
        BiometricPrompt.AuthenticationCallback callback = take();
        shownExecutor.execute(() -> callback.onAuthenticationError(code, message));
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        if (shownCallback == null) {
            throw new IllegalStateException("No biometric prompt is showing");
        }
        BiometricPrompt.AuthenticationCallback callback = shownCallback;
        shownCallback = null;
        return callback;
    }

    @Resetter
    public static void reset() {
        shownCrypto = null;
        shownExecutor = null;
        shownCallback = null;
    }
}
