/*
 * Walks through one session as an app would. It scans, picks the WPA2 network Home from the
 * results, connects with a password, then queries the connection and the saved configurations. It
 * then stops the Wi-Fi manager with deInit and turns to fingerprint, checking hardware and
 * enrolment and running one matching and one non-matching authentication. Every Wi-Fi event is
 * printed and kept in events, which await searches; between steps the test plays the radio and
 * sensor itself through Robolectric shadows.
 */
package com.jaltatia.foundation.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.os.CancellationSignal;

import com.jaltatia.foundation.TPFingerprintManager;
import com.jaltatia.foundation.TPWifiManager;
import com.jaltatia.foundation.bean.TPWifiScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's example: an app's calls to both managers, with Robolectric as the device (Wi-Fi
 * radio, fingerprint sensor). Run it with: mvn -q test -Dtest=FoundationExample
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationExample {

    /**
     * Every event posted to the subscriber, in order. await searches it from the start each time.
     */
    private final List<TPWifiManager.WifiEvent> events = new ArrayList<TPWifiManager.WifiEvent>();

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        WifiManager radio = (WifiManager) context.getSystemService(Application.WIFI_SERVICE);
        shadowOf(radio).setScanResults(Arrays.asList(
                network("Cafe", "02:00:00:00:00:01", "[ESS]"),
                network("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]"),
                network("Office", "02:00:00:00:00:03", "[WPA2-EAP-CCMP][ESS]")));

        TPWifiManager wifiManager = TPWifiManager.getInstance(context);
        wifiManager.registerSubscriber(event -> {
            System.out.println(event);
            events.add(event);
        });
        wifiManager.scan(null, null);
        TPWifiScanResult home = null;
        for (Object result : (List<?>) await(TPWifiManager.WIFI_MSG_SCAN).payload) {
            TPWifiScanResult wifi = (TPWifiScanResult) result;
            System.out.println("  " + wifi.getSsid() + " level " + wifi.getRssi() + " auth "
                    + wifi.getAuth() + " encryption " + wifi.getEncryption());
            if (wifi.getSsid().equals("Home")) {
                home = wifi;
            }
        }

        // Home was scanned with WPA2-PSK, so this becomes its passphrase. With updateConfig true,
        // connect saves it in a configuration.
        home.setPassword("secret-passphrase");
        wifiManager.connect(home, true);
        // The radio's part: once the library has enabled the network and listens, it joins.
        Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Waits until the manager has registered for supplicant broadcasts, so the join broadcast
        // below has a receiver.
        while (shadowOf(context).getReceiversForIntent(supplicant).isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:02");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The connection's network ID is the one the manager just enabled, so queries about the
        // current network find its saved configuration.
        shadowOf(info).setNetworkId(shadowOf(radio).getLastEnabledNetwork().first);
        shadowOf(radio).setConnectionInfo(info);
        Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        joined.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        joined.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        // This CONNECTED broadcast for Home is what completes the pending connect and lets the
        // await below return.
        context.sendBroadcast(joined);
        await(TPWifiManager.WIFI_MSG_CONNECT);
        System.out.println("current SSID " + wifiManager.getCurrentSSID() + ", IP "
                + wifiManager.getIPAddressString());
        for (WifiConfiguration config : radio.getConfiguredNetworks()) {
            System.out.println("saved " + config.SSID + " WPA-PSK "
                    + config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        }
        // Stops the shared instance before the fingerprint part; the Wi-Fi manager is not used
        // after this.
        TPWifiManager.deInit();

        // The sensor is set up as declared, present and holding one enrolled finger, so both
        // checks print true.
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(
                context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        TPFingerprintManager fingerprint = TPFingerprintManager.newInstance(context);
        System.out.println("fingerprint sensor " + fingerprint.isHardwareSupport()
                + ", enrolled " + fingerprint.hasEnrollFingerPrints());
        TPFingerprintManager.FingerprintAuthenticateCallback callback =
                new TPFingerprintManager.FingerprintAuthenticateCallback() {
            public void onAuthenticateError(int errMsgId, String errString) {
                System.out.println("fingerprint error " + errMsgId + ": " + errString);
            }

            public void onAuthenticateSuccess() {
                System.out.println("fingerprint matched");
            }

            public void onAuthenticateFail() {
                System.out.println("fingerprint not matched");
            }
        };
        // Each authenticate leaves one pending platform callback. succeeds and fails answer the
        // latest one, printing "matched" and then "not matched".
        fingerprint.authenticate(callback, new CancellationSignal());
        sensor.authenticationSucceeds();
        fingerprint.authenticate(callback, new CancellationSignal());
        sensor.authenticationFails();
        // Runs anything still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult network(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -50;
        return result;
    }

    /**
     * Has no time limit: it idles the looper and rescans every 10 ms until an event with this ID
     * is in the list. It returns the first such event ever posted.
     */
    private TPWifiManager.WifiEvent await(int msgID) throws InterruptedException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (TPWifiManager.WifiEvent event : events) {
                if (event.msgID == msgID) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
    }
}
