/*
 * Wraps the support-library fingerprint manager, taken from the given context at construction, so
 * callers can check for a sensor and enrolled prints and then run a scan. authenticate starts the
 * scan and turns the framework's three callback kinds into calls on the nested
 * FingerprintAuthenticateCallback. The stored context is used only to look up the localized error
 * messages.
 */
package com.jaltatia.foundation;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

public class TPFingerprintManager {

    private FingerprintManagerCompat mFingerprintManager;
    private Context mContext;

    public static TPFingerprintManager newInstance(Context context) {
        return new TPFingerprintManager(context);
    }

    public TPFingerprintManager(Context context) {
        mFingerprintManager = FingerprintManagerCompat.from(context);
        mContext = context;
    }

    /**
     * Returns false when the wrapped manager is null or no sensor is found; hasEnrollFingerPrints
     * below calls the manager without this null check.
     */
    public boolean isHardwareSupport() {
        if (mFingerprintManager != null && mFingerprintManager.isHardwareDetected())
            return true;
        return false;
    }

    public boolean hasEnrollFingerPrints() {
        return mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * No crypto object, flags 0 and a null handler are passed, so the scan is not tied to a key.
     * Cancelling the given signal stops the scan, and the framework then reports
     * FINGERPRINT_ERROR_CANCELED through onAuthenticationError.
     */
    public void authenticate(final FingerprintAuthenticateCallback callback, CancellationSignal cancellationSignal) {
        mFingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Known error codes are passed through; anything else is reported as EC_COMMON
                switch (errMsgId) {
                    case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                        // Each known case swaps the framework's errString for an app string
                        // resource and keeps the framework code, so it equals the matching EC_
                        // constant.
                        callback.onAuthenticateError(errMsgId, mContext.getString(R.string.fingerprint_error_hw_unvailable));
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                        callback.onAuthenticateError(errMsgId, mContext.getString(R.string.fingerprint_error_hw_timeout));
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                        callback.onAuthenticateError(errMsgId, mContext.getString(R.string.fingerprint_error_hw_canceled));
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                        callback.onAuthenticateError(errMsgId, mContext.getString(R.string.fingerprint_error_hw_lockout));
                        break;
                    default:
                        // The real errMsgId is dropped here, so callers can't tell unlisted codes
                        // apart; for example, an "unable to process" error arrives as 0 with the
                        // common message.
                        callback.onAuthenticateError(FingerprintAuthenticateCallback.EC_COMMON, mContext.getString(R.string.fingerprint_error_hw_common));
                        break;
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                callback.onAuthenticateSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                // Called when a finger was read but did not match; unlike an error, the scan keeps
                // running, so this can fire more than once per authenticate call.
                callback.onAuthenticateFail();
            }
        }, null);
    }

    /**
     * The EC_ constants equal the framework codes that authenticate passes through, so callers can
     * compare errMsgId to them directly; EC_COMMON (0) stands for every other code.
     */
    public interface FingerprintAuthenticateCallback {
        int EC_COMMON = 0;
        int EC_HW_UNVAILABLE = FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE;
        int EC_TIMEOUT = FingerprintManager.FINGERPRINT_ERROR_TIMEOUT;
        int EC_CANCELED = FingerprintManager.FINGERPRINT_ERROR_CANCELED;
        int EC_LOCKOUT = FingerprintManager.FINGERPRINT_ERROR_LOCKOUT;

        void onAuthenticateError(int errMsgId, String errString);

        void onAuthenticateSuccess();

        void onAuthenticateFail();
    }
}
