/*
 * Checks TPFingerprintManager against Robolectric's fingerprint sensor: hardware detection,
 * enrolment, and how each authentication outcome reaches the library's callback. setUp declares
 * the fingerprint feature and takes the sensor's shadow. Each test then configures that shadow
 * before it builds a manager with newInstance. The shared callback turns every call into a string
 * in calls, so one list comparison checks both the order of the callbacks and the codes and texts
 * they carried.
 */
package com.jaltatia.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.os.CancellationSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TPFingerprintManagerTest {

    private Application context;
    private ShadowFingerprintManager sensor;
    /**
     * Holds one entry per callback, in arrival order: "success", "fail", or the error code and
     * text joined by a space.
     */
    private final List<String> calls = new ArrayList<String>();
    private final TPFingerprintManager.FingerprintAuthenticateCallback callback =
            new TPFingerprintManager.FingerprintAuthenticateCallback() {
        public void onAuthenticateError(int errMsgId, String errString) {
            calls.add(errMsgId + " " + errString);
        }

        public void onAuthenticateSuccess() {
            calls.add("success");
        }

        public void onAuthenticateFail() {
            calls.add("fail");
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Declares the fingerprint feature in the package manager before the sensor shadow is
        // fetched, and every test runs with it declared.
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
    }

    @Test
    public void hardwareSupportFollowsTheSensor() {
        // A fresh sensor reports no hardware, so the first manager says unsupported. A new manager
        // is built after each sensor change, so the result does not depend on when a manager reads
        // the sensor.
        assertFalse(TPFingerprintManager.newInstance(context).isHardwareSupport());
        sensor.setIsHardwareDetected(true);
        assertTrue(TPFingerprintManager.newInstance(context).isHardwareSupport());
    }

    @Test
    public void enrolmentFollowsTheSensor() {
        sensor.setIsHardwareDetected(true);
        // Hardware is present, but no finger counts as enrolled until setDefaultFingerprints adds
        // one.
        assertFalse(TPFingerprintManager.newInstance(context).hasEnrollFingerPrints());
        sensor.setDefaultFingerprints(1);
        assertTrue(TPFingerprintManager.newInstance(context).hasEnrollFingerPrints());
    }

    @Test
    public void authenticateReportsMatchNonMatchAndEachError() {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        TPFingerprintManager manager = TPFingerprintManager.newInstance(context);
        // Each authenticate hands the platform a new callback. authenticationSucceeds and
        // authenticationFails answer the pending one, which records "success" and then "fail".
        manager.authenticate(callback, new CancellationSignal());
        sensor.authenticationSucceeds();
        manager.authenticate(callback, new CancellationSignal());
        sensor.authenticationFails();
        FingerprintManager.AuthenticationCallback platform =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        int[] codes = {FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE,
                FingerprintManager.FINGERPRINT_ERROR_TIMEOUT,
                FingerprintManager.FINGERPRINT_ERROR_CANCELED,
                FingerprintManager.FINGERPRINT_ERROR_LOCKOUT,
                FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS};
        for (int code : codes) {
            platform.onAuthenticationError(code, "platform text");
        }
        // The platform's "platform text" is not passed on. Each platform code maps to the
        // library's own code and string resource, and UNABLE_TO_PROCESS falls to EC_COMMON.
        assertEquals(Arrays.asList("success", "fail",
                TPFingerprintManager.FingerprintAuthenticateCallback.EC_HW_UNVAILABLE + " "
                        + context.getString(R.string.fingerprint_error_hw_unvailable),
                TPFingerprintManager.FingerprintAuthenticateCallback.EC_TIMEOUT + " "
                        + context.getString(R.string.fingerprint_error_hw_timeout),
                TPFingerprintManager.FingerprintAuthenticateCallback.EC_CANCELED + " "
                        + context.getString(R.string.fingerprint_error_hw_canceled),
                TPFingerprintManager.FingerprintAuthenticateCallback.EC_LOCKOUT + " "
                        + context.getString(R.string.fingerprint_error_hw_lockout),
                TPFingerprintManager.FingerprintAuthenticateCallback.EC_COMMON + " "
                        + context.getString(R.string.fingerprint_error_hw_common)), calls);
    }
}
