/*
 * Confirms the user with the device's screen lock before continuing, choosing the mechanism by
 * Android version. From API 29 a system prompt accepts strong biometrics or the PIN, pattern or
 * password. On API 28 with enrolled fingerprints a biometric prompt falls back to the credential
 * screen through its negative button. In all other cases the keyguard's confirm-credential screen
 * opens directly. Results come either through Callback or, when that screen is launched, to the
 * activity's onActivityResult with requestCode, where onSuccess is not called by this class.
 */
package com.talnovo.pay;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

final class DeviceUnlock {
    /**
     * onCancelled carries text to show the user; after a prompt error it is the system's own error
     * string.
     */
    interface Callback { void onSuccess(); void onCancelled(String message); }

    private DeviceUnlock() {}

    /**
     * True only when a PIN, pattern or password is set; false if the keyguard service is
     * unavailable.
     */
    static boolean isDeviceSecure(Activity activity) {
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return manager != null && manager.isDeviceSecure();
    }

    static void authenticate(Activity activity, int requestCode, Callback callback) {
        if (!isDeviceSecure(activity)) {
            callback.onCancelled("Este aparelho não possui PIN, senha ou padrão de bloqueio configurado.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            authenticateApi29Plus(activity, callback);
            return;
        }
        // On API 28 the prompt cannot offer the device credential itself, so without enrolled
        // fingerprints the keyguard screen is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasFingerprint(activity)) {
            authenticateApi28(activity, requestCode, callback);
            return;
        }
        if (!launchDeviceCredential(activity, requestCode)) {
            callback.onCancelled("Não foi possível abrir a autenticação segura do Android.");
        }
    }

    private static void authenticateApi29Plus(Activity activity, Callback callback) {
        try {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                    .setTitle("Demo Wallet")
                    .setSubtitle("Use seu método de desbloqueio");
            // setAllowedAuthenticators exists only from API 30; API 29 falls back to
            // setDeviceCredentialAllowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                builder.setDeviceCredentialAllowed(true);
            }
            BiometricPrompt prompt = builder.build();
            // Results are dispatched through runOnUiThread, so Callback runs on the UI thread.
            prompt.authenticate(new CancellationSignal(), activity::runOnUiThread,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            callback.onSuccess();
                        }
                        // A fingerprint that is not recognised does not end the prompt; only
                        // errors, including the user cancelling, report back here.
                        @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                            callback.onCancelled(errString == null ? "Autenticação cancelada." : errString.toString());
                        }
                    });
        } catch (Throwable error) {
            callback.onCancelled("Não foi possível iniciar a autenticação segura do Android.");
        }
    }

    private static void authenticateApi28(Activity activity, int requestCode, Callback callback) {
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle("Demo Wallet")
                    .setSubtitle("Use seu método de desbloqueio")
                    .setNegativeButton("Usar PIN ou senha", activity::runOnUiThread,
                            (dialog, which) -> {
                                // The negative button opens the credential screen, whose result
                                // goes to onActivityResult.
                                if (!launchDeviceCredential(activity, requestCode)) {
                                    callback.onCancelled("Não foi possível abrir o bloqueio de tela.");
                                }
                            })
                    .build();
            prompt.authenticate(new CancellationSignal(), activity::runOnUiThread,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            callback.onSuccess();
                        }
                        @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // The negative-button press is already handled by the button's
                            // listener above, so it is not also reported as a cancel.
                            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) return;
                            callback.onCancelled(errString == null ? "Autenticação cancelada." : errString.toString());
                        }
                    });
        } catch (Throwable error) {
            // If the biometric prompt cannot be built or started, the credential screen is tried
            // instead.
            if (!launchDeviceCredential(activity, requestCode)) {
                callback.onCancelled("Não foi possível abrir a autenticação segura.");
            }
        }
    }

    /**
     * Returns true once the screen is started, not when the user confirms. Returns false if the
     * keyguard service or intent is missing or starting the activity throws; the intent is null
     * when no lock is set.
     */
    static boolean launchDeviceCredential(Activity activity, int requestCode) {
        try {
            KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (manager == null) return false;
            Intent intent = manager.createConfirmDeviceCredentialIntent(
                    "Demo Wallet", "Confirme para continuar.");
            if (intent == null) return false;
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Requires both fingerprint hardware and at least one enrolled finger; any error while
     * querying counts as no fingerprint.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasFingerprint(Activity activity) {
        try {
            FingerprintManager manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
