/*
 * Exercises TPWifiManager on Robolectric's Wi-Fi radio: scanning, connecting, connection-state
 * broadcasts, connection queries and saved configurations. getInstance gives one shared instance.
 * setUp records every event that instance posts into events, and tearDown calls deInit so that
 * each test starts from a new instance. Events come back through the main looper, so the helpers
 * idle that looper and poll until the wanted event appears. Tests that join a network play the
 * radio's part: they wait until the manager listens for supplicant broadcasts, then set the
 * connection info and send the broadcasts the platform would.
 */
package com.jaltatia.foundation;

import static com.jaltatia.foundation.TPWifiManager.AUTH_NONE;
import static com.jaltatia.foundation.TPWifiManager.AUTH_WEP;
import static com.jaltatia.foundation.TPWifiManager.AUTH_WPA2_PSK;
import static com.jaltatia.foundation.TPWifiManager.AUTH_WPA_PSK;
import static com.jaltatia.foundation.TPWifiManager.WIFI_EC_AUTH;
import static com.jaltatia.foundation.TPWifiManager.WIFI_EC_GENERAL;
import static com.jaltatia.foundation.TPWifiManager.WIFI_EC_OK;
import static com.jaltatia.foundation.TPWifiManager.WIFI_MSG_CONNECT;
import static com.jaltatia.foundation.TPWifiManager.WIFI_MSG_SCAN;
import static com.jaltatia.foundation.TPWifiManager.WIFI_MSG_STATE_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import com.jaltatia.foundation.bean.TPWifiScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TPWifiManagerTest {

    /**
     * Sixty-four hex digits in mixed case; updateWifiConfiguration stores it without quotes,
     * unlike a passphrase.
     */
    private static final String HEX_KEY =
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789ABCDEF";

    /**
     * Counter behind network()'s BSSIDs. It is static, so it keeps rising across tests and no two
     * fake results in a run share a BSSID; past 255 the last field grows to three hex digits.
     */
    private static int sBssids;

    private Application context;
    private WifiManager radio;
    private TPWifiManager manager;
    private final List<TPWifiManager.WifiEvent> events = new ArrayList<TPWifiManager.WifiEvent>();
    /**
     * Index of the next entry in events that await has not yet examined. An event skipped while
     * await looks for another message ID is never seen again.
     */
    private int taken;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        radio = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A radio that has scanned nothing gives an empty list.
        shadowOf(radio).setScanResults(new ArrayList<ScanResult>());
        manager = TPWifiManager.getInstance(context);
        // This subscriber stays for the whole test, so events holds every posted event in order.
        manager.registerSubscriber(events::add);
    }

    @After
    public void tearDown() {
        // Without deInit, getInstance in the next test would return this same instance with this
        // test's subscriber still registered.
        TPWifiManager.deInit();
    }

    @Test
    public void deInitStopsTheInstanceAndGetInstanceBuildsANewOne() {
        assertSame(manager, TPWifiManager.getInstance(context));
        TPWifiManager.deInit();
        // A de-initialised instance returns WIFI_EC_GENERAL where a live one returns a request ID.
        assertEquals(WIFI_EC_GENERAL, manager.scan(null, null));
        assertEquals(WIFI_EC_GENERAL, manager.connect(wifi("Home", AUTH_NONE, null), true));
        TPWifiManager next = TPWifiManager.getInstance(context);
        assertNotSame(manager, next);
        // The 60 s delay is not run here; the check is only that the new instance accepts a
        // request and returns a positive ID.
        assertTrue(next.scanDelayed(60000, null, null) > 0);
    }

    @Test
    public void eventsReachSubscribersOnTheMainThreadUntilUnregistered() throws Exception {
        shadowOf(radio).setScanResults(Arrays.asList(network("Home", "[ESS]")));
        final List<Boolean> onMainThread = new ArrayList<Boolean>();
        TPWifiManager.WifiEventSubscriber twice = event ->
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        final List<TPWifiManager.WifiEvent> once = new ArrayList<TPWifiManager.WifiEvent>();
        // A subscriber may unregister itself in its callback; those after it still get the event.
        manager.registerSubscriber(new TPWifiManager.WifiEventSubscriber() {
            @Override
            public void onEventMainThread(TPWifiManager.WifiEvent event) {
                once.add(event);
                manager.unRegisterSubscriber(this);
            }
        });
        // The same subscriber registered twice receives each event twice, hence two entries after
        // one scan.
        manager.registerSubscriber(twice);
        manager.registerSubscriber(twice);
        manager.scan(null, null);
        await(WIFI_MSG_SCAN);
        assertEquals(Arrays.asList(true, true), onMainThread);
        assertEquals(1, once.size());
        // One unregister removes both registrations: the second scan adds nothing, so the count
        // stays at 2.
        manager.unRegisterSubscriber(twice);
        manager.scan(null, null);
        await(WIFI_MSG_SCAN);
        assertEquals(2, onMainThread.size());
    }

    @Test
    public void scanPostsTheMatchedNetworksSorted() throws Exception {
        shadowOf(radio).setScanResults(Arrays.asList(network("Office", "[WPA2-PSK-CCMP]"),
                network("Cafe", "[ESS]")));
        int reqID = manager.scan(null, null);
        TPWifiManager.WifiEvent event = await(WIFI_MSG_SCAN);
        assertEquals(reqID, event.reqID);
        assertEquals(WIFI_EC_OK, event.param1);
        // Both networks have level -50, so the default order falls back to SSID order, which puts
        // Cafe before Office.
        assertEquals(Arrays.asList("Cafe", "Office"), ssids(event));

        int delayed = manager.scanDelayed(5000, null, null);
        // idleFor moves the main looper's clock forward by the 5000 ms delay, which lets the
        // queued scan run; its event carries the ID that scanDelayed returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(delayed, await(WIFI_MSG_SCAN).reqID);
    }

    @Test
    public void scanReadsCapabilitiesAndAppliesMatcherAndComparator() throws Exception {
        shadowOf(radio).setScanResults(Arrays.asList(network("Open", "[ESS]"),
                network("Wep", "[WEP]"),
                network("Wpa", "[WPA-PSK-TKIP]"),
                network("Wpa2", "[WPA2-PSK-CCMP]"),
                network("Mixed", "[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP]"),
                network("Eap", "[WPA2-EAP-CCMP]"),
                network("Wpa2", "[ESS]"),
                network("", "[ESS]")));
        manager.scan(null, null);
        List<String> found = new ArrayList<String>();
        for (Object result : (List<?>) await(WIFI_MSG_SCAN).payload) {
            TPWifiScanResult wifi = (TPWifiScanResult) result;
            found.add(wifi.getSsid() + " " + wifi.getAuth() + " " + wifi.getEncryption());
        }
        // Traced from the list above: Eap (EAP, not PSK) and the empty SSID are dropped, the
        // second Wpa2 adds nothing, and the rest sort by SSID. Auth is 0 open, 1 WEP, 2 WPA-PSK, 3
        // WPA2-PSK and 4 for both. Encryption is 0 for open and WEP, 1 TKIP, 2 CCMP and 3
        // CCMP+TKIP.
        assertEquals(Arrays.asList("Mixed 4 3", "Open 0 0", "Wep 1 0", "Wpa 2 1", "Wpa2 3 2"),
                found);

        // The matcher built from "Wp" leaves Wpa and Wpa2. The comparator orders SSIDs descending,
        // so Wpa2 comes first.
        manager.scan(new TPWifiManager.DefaultWifiMatcher("Wp"),
                (lhs, rhs) -> rhs.getSsid().compareTo(lhs.getSsid()));
        assertEquals(Arrays.asList("Wpa2", "Wpa"), ssids(await(WIFI_MSG_SCAN)));

        List<TPWifiScanResult> byLevel = Arrays.asList(new TPWifiScanResult("B", null, 1, 0, 0),
                new TPWifiScanResult("C", null, 3, 0, 0), new TPWifiScanResult("A", null, 3, 0, 0));
        // The default comparator puts the higher level first and breaks a tie by SSID. A and C
        // both have level 3, so the order is A, C, then B at level 1.
        Collections.sort(byLevel, new TPWifiManager.DefaultWifiSortComparetor());
        assertEquals("A C B", byLevel.get(0).getSsid() + " " + byLevel.get(1).getSsid() + " "
                + byLevel.get(2).getSsid());

        // Nothing matches: the scan goes on for its whole 10 s budget, then reports the failure.
        manager.scan(new TPWifiManager.DefaultWifiMatcher("Attic"), null);
        // await allows 15 s, which is enough for the 10 s scan budget to run out.
        TPWifiManager.WifiEvent none = await(WIFI_MSG_SCAN);
        assertEquals(WIFI_EC_GENERAL, none.param1);
        assertTrue(((List<?>) none.payload).isEmpty());
    }

    @Test
    public void connectSavesTheNetworkAndReportsOkOnceJoined() throws Exception {
        shadowOf(radio).setScanResults(Arrays.asList(network("Home", "[WPA2-PSK-CCMP]")));
        // The auth type comes from the scan, the password from the caller.
        assertEquals(WIFI_EC_OK, join(wifi("Home", AUTH_NONE, "secret"), true));
        WifiConfiguration saved = radio.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", saved.SSID);
        assertEquals("\"secret\"", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The network the radio was last told to enable is the one this connect just saved.
        assertEquals(saved.networkId, (int) shadowOf(radio).getLastEnabledNetwork().first);
    }

    @Test
    public void connectRefusesWhatItCannotJoin() throws Exception {
        shadowOf(radio).setScanResults(Arrays.asList(network("Cafe", "[ESS]"),
                network("Home", "[WPA2-PSK-CCMP]")));
        // An empty SSID is refused with WIFI_EC_GENERAL. So is an SSID that the scan did not list
        // on a network not marked hidden.
        assertEquals(WIFI_EC_GENERAL, connect(wifi("", AUTH_NONE, null), true));
        assertEquals(WIFI_EC_GENERAL, connect(wifi("Attic", AUTH_NONE, null), true));
        // A WPA2 network with no password is refused as an authentication error, before any join
        // is attempted.
        assertEquals(WIFI_EC_AUTH, connect(wifi("Home", AUTH_WPA2_PSK, null), true));

        // With a wrong password the manager does start joining. awaitListening makes sure its
        // receiver is in place before the failure broadcast is sent.
        manager.connect(wifi("Home", AUTH_WPA2_PSK, "wrong"), true);
        awaitListening();
        WifiInfo target = ShadowWifiInfo.newInstance();
        shadowOf(target).setSSID("Home");
        shadowOf(radio).setConnectionInfo(target);
        // A disconnect carrying ERROR_AUTHENTICATING, while the radio names Home, is reported as
        // WIFI_EC_AUTH.
        Intent error = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        error.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED);
        error.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        context.sendBroadcast(error);
        assertEquals(WIFI_EC_AUTH, await(WIFI_MSG_CONNECT).param1);

        // The radio is now on Cafe, so connecting to Cafe reports WIFI_EC_OK with no join
        // broadcast played out.
        connectionInfo("Cafe");
        assertEquals(WIFI_EC_OK, connect(wifi("Cafe", AUTH_NONE, null), true));
        // The refused attempts and the connect to the already joined Cafe leave a single saved
        // configuration.
        assertEquals(1, radio.getConfiguredNetworks().size());
    }

    @Test
    public void connectJoinsHiddenNetworksAndReusesSavedConfigurations() throws Exception {
        TPWifiScanResult lobby = wifi("Lobby", AUTH_NONE, null);
        // Hidden lets connect go ahead even though setUp's empty scan list has no Lobby.
        lobby.setHidden(true);
        assertEquals(WIFI_EC_OK, join(lobby, true));
        TPWifiScanResult shed = wifi("Shed", AUTH_WEP, "0123456789");
        shed.setHidden(true);
        assertEquals(WIFI_EC_OK, join(shed, true));
        assertEquals(2, radio.getConfiguredNetworks().size());
        WifiConfiguration open = saved("Lobby");
        WifiConfiguration wep = saved("Shed");
        // Open and WEP both use KeyMgmt.NONE. They differ in wepKeys[0]: null for open, and for
        // WEP the ten hex digits without quotes.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(open.wepKeys[0]);
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("0123456789", wep.wepKeys[0]);

        // The last join left the radio on Shed. Pointing it at Lobby keeps the next connect from
        // finding Shed already joined.
        connectionInfo("Lobby");
        shed.setPassword("9876543210");
        // With updateConfig false the new password is ignored: the saved key stays, no
        // configuration is added, and the saved network's ID is the one enabled.
        assertEquals(WIFI_EC_OK, join(shed, false));
        assertEquals(2, radio.getConfiguredNetworks().size());
        assertEquals("0123456789", saved("Shed").wepKeys[0]);
        assertEquals(wep.networkId, (int) shadowOf(radio).getLastEnabledNetwork().first);

        // A WEP key that is not 10, 26 or 58 hex digits is ASCII text, which goes in quotes.
        TPWifiScanResult barn = wifi("Barn", AUTH_WEP, "abcde");
        barn.setHidden(true);
        assertEquals(WIFI_EC_OK, join(barn, true));
        assertEquals("\"abcde\"", saved("Barn").wepKeys[0]);
    }

    @Test
    public void connectWaitsThroughTheSupplicantStatesOfJoining() throws Exception {
        TPWifiScanResult home = wifi("Home", AUTH_NONE, null);
        home.setHidden(true);
        // Hidden, so the connect proceeds with no scan result for Home.
        manager.connect(home, true);
        awaitListening();
        // While it associates with Home, the radio still reports the network it is leaving.
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"Cafe\"";
        int cafeId = radio.addNetwork(cafe);
        radio.enableNetwork(cafeId, false);
        shadowOf(connectionInfo("Cafe")).setNetworkId(cafeId);
        Intent associating = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        associating.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.ASSOCIATING);
        context.sendBroadcast(associating);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the manager's thread time to react to ASSOCIATING before the enabled state of Cafe
        // is checked.
        Thread.sleep(500);
        // Woken by that state, the library would enable Home again, disabling Cafe first.
        assertTrue(shadowOf(radio).isNetworkEnabled(cafeId));
        // Only the CONNECTED broadcast for Home ends the wait, with WIFI_EC_OK.
        sendNetworkState(NetworkInfo.State.CONNECTED, connectionInfo("Home"));
        assertEquals(WIFI_EC_OK, await(WIFI_MSG_CONNECT).param1);
    }

    @Test
    public void stateBroadcastsPostStateChanged() throws Exception {
        // No connect is pending. A state broadcast alone posts WIFI_MSG_STATE_CHANGED, with the
        // joined network as payload.
        sendNetworkState(NetworkInfo.State.CONNECTED, connectionInfo("Home"));
        TPWifiManager.WifiEvent connected = await(WIFI_MSG_STATE_CHANGED);
        assertEquals(TPWifiManager.STATE_CONNECTED, connected.param1);
        TPWifiScanResult network = (TPWifiScanResult) connected.payload;
        // The SSID may arrive in quotes, so they are stripped before comparing. The BSSID is the
        // one connectionInfo set.
        assertEquals("Home", TPWifiManager.removeDoubleQuotes(network.getSsid()));
        assertEquals("02:00:00:00:00:01", network.getBssid());

        // A disconnect with no WifiInfo extra posts STATE_DISCONNECTED with a null payload.
        sendNetworkState(NetworkInfo.State.DISCONNECTED, null);
        TPWifiManager.WifiEvent disconnected = await(WIFI_MSG_STATE_CHANGED);
        assertEquals(TPWifiManager.STATE_DISCONNECTED, disconnected.param1);
        assertNull(disconnected.payload);
    }

    @Test
    public void connectionQueriesReadTheCurrentConnection() throws Exception {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // getAuth below reports AUTH_WPA_PSK once the connection's network ID matches this saved
        // configuration with WPA_PSK key management.
        int netId = radio.addNetwork(config);
        WifiInfo info = connectionInfo("Home");
        shadowOf(info).setNetworkId(netId);
        assertEquals("Home", manager.getCurrentSSID());
        assertTrue(manager.isConnectedWifi("Home"));
        assertFalse(manager.isConnectedWifi("Cafe"));
        // The scan-result form matches Home here although the result has no BSSID; null gives
        // false.
        assertTrue(manager.isWifiConnected(wifi("Home", AUTH_NONE, null)));
        assertFalse(manager.isWifiConnected((TPWifiScanResult) null));
        assertEquals(AUTH_WPA_PSK, manager.getAuth());

        // isConnectedWifi needs the supplicant in COMPLETED; associating with the right SSID is
        // not enough.
        shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATING);
        assertFalse(manager.isConnectedWifi("Home"));

        // The no-argument isWifiConnected follows ConnectivityManager's Wi-Fi network state, not
        // the radio's connection info.
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                wifiNetworkInfo(NetworkInfo.State.DISCONNECTED));
        assertFalse(manager.isWifiConnected());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                wifiNetworkInfo(NetworkInfo.State.CONNECTED));
        assertTrue(manager.isWifiConnected());
    }

    @Test
    public void connectionDetailsComeFromTheConnectionAndDhcp() throws Exception {
        WifiInfo info = connectionInfo("Home");
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(info).setRssi(-42);
        shadowOf(info).setNetworkId(7);
        // These ints hold the first octet in the low byte. 0x1701a8c0 read from the low end is c0,
        // a8, 01, 17, that is 192.168.1.23.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1701a8c0;
        dhcp.gateway = 0x0101a8c0;
        // Read the same way, 0x00ffffff is 255.255.255.0.
        dhcp.netmask = 0x00ffffff;
        dhcp.serverAddress = 0x0201a8c0;
        shadowOf(radio).setDhcpInfo(dhcp);

        assertEquals("02:00:00:aa:bb:cc", manager.getMacAddress());
        assertEquals(-42, manager.getRssi());
        assertEquals("02:00:00:00:00:01", manager.getBSSID());
        // getIPAddress returns the int unconverted; the string getters give the dotted form.
        assertEquals(0x1701a8c0, manager.getIPAddress());
        assertEquals("192.168.1.23", manager.getIPAddressString());
        assertEquals("192.168.1.23", manager.getConnectIP());
        assertEquals("255.255.255.0", manager.getNetWorkMaskString());
        assertEquals("192.168.1.1", manager.getGateWayString());
        assertEquals("192.168.1.2", manager.getServerAddress());
        assertEquals("192.168.1.23", manager.getLocalIpAddress());
        assertEquals(7, manager.getNetworkId());
    }

    @Test
    public void updateWifiConfigurationSavesOpenPassphraseAndHexKeys() {
        // A null password saves an open network.
        manager.updateWifiConfiguration("Lobby", null);
        manager.updateWifiConfiguration("Home", "secret");
        WifiConfiguration home = saved("Home");
        assertEquals("\"secret\"", home.preSharedKey);
        assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // Saving the same SSID again updates its configuration instead of adding one. The 64 hex
        // digits are stored as the raw key, without quotes.
        manager.updateWifiConfiguration("Home", HEX_KEY);
        assertEquals(2, radio.getConfiguredNetworks().size());
        assertEquals(HEX_KEY, saved("Home").preSharedKey);
        assertTrue(saved("Lobby").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        manager.enableAllNetwork();
        for (WifiConfiguration config : radio.getConfiguredNetworks()) {
            assertTrue(shadowOf(radio).isNetworkEnabled(config.networkId));
        }
    }

    @Test
    public void helpersConvertAddressesQuotesAndLevels() {
        assertEquals("192.168.1.23", TPWifiManager.ipIntToString(0x1701a8c0));
        assertEquals("ab", TPWifiManager.removeDoubleQuotes("\"ab\""));
        // Quotes are removed only when the string starts and ends with one. A lone quote does not
        // count as a pair, so it is returned unchanged.
        assertEquals("\"ab", TPWifiManager.removeDoubleQuotes("\"ab"));
        assertEquals("\"", TPWifiManager.removeDoubleQuotes("\""));
        // Robolectric's radio reports every signal as full: the top of five levels.
        assertEquals(4, TPWifiManager.calculateSignalLevel(-50));
        // No DHCP netmask: a /24 mask is assumed.
        assertEquals("255.255.255.0", manager.getNetWorkMaskString());
    }

    /**
     * Every fake result has level -50, so between them only the SSID decides the default order.
     */
    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = String.format("02:00:00:00:01:%02x", ++sBssids);
        result.capabilities = capabilities;
        result.level = -50;
        return result;
    }

    private static TPWifiScanResult wifi(String ssid, int auth, String password) {
        // Builds the caller's side of a request: SSID, requested auth and password, with no BSSID,
        // level 0 and ENCRYPT_NONE.
        TPWifiScanResult wifi = new TPWifiScanResult(ssid, null, 0, auth,
                TPWifiManager.ENCRYPT_NONE);
        wifi.setPassword(password);
        return wifi;
    }

    private static List<String> ssids(TPWifiManager.WifiEvent event) {
        List<String> ssids = new ArrayList<String>();
        for (Object result : (List<?>) event.payload) {
            ssids.add(((TPWifiScanResult) result).getSsid());
        }
        return ssids;
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration config : radio.getConfiguredNetworks()) {
            // Saved SSIDs are held in double quotes, so the lookup adds them. It returns null when
            // nothing matches.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    private static NetworkInfo wifiNetworkInfo(NetworkInfo.State state) {
        // Only the state varies between calls; the detailed state passed is always IDLE.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /** The radio's part: it is connected to ssid. */
    private WifiInfo connectionInfo(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The state and detail tests expect this fixed BSSID back. COMPLETED is what
        // isConnectedWifi requires.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(radio).setConnectionInfo(info);
        return info;
    }

    private void sendNetworkState(NetworkInfo.State state, WifiInfo info) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiNetworkInfo(state));
        // info is null for a disconnect.
        intent.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        context.sendBroadcast(intent);
    }

    private int connect(TPWifiScanResult wifi, boolean updateConfig) throws Exception {
        int reqID = manager.connect(wifi, updateConfig);
        TPWifiManager.WifiEvent event = await(WIFI_MSG_CONNECT);
        // await takes the first connect event not yet examined, so the ID check ties that event to
        // this request.
        assertEquals(reqID, event.reqID);
        return event.param1;
    }

    /** Connects, and joins the network as the radio once the library has enabled it. */
    private int join(TPWifiScanResult wifi, boolean updateConfig) throws Exception {
        manager.connect(wifi, updateConfig);
        // The broadcast must come after the manager listens; sent earlier, no receiver would get
        // it.
        awaitListening();
        sendNetworkState(NetworkInfo.State.CONNECTED, connectionInfo(wifi.getSsid()));
        return await(WIFI_MSG_CONNECT).param1;
    }

    private void awaitListening() throws Exception {
        Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // After 5 s, idleUntil fails the test.
        long deadline = System.currentTimeMillis() + 5000;
        // Listening: its receiver is registered and its thread waits for the radio.
        while (shadowOf(context).getReceiversForIntent(supplicant).isEmpty() || !libraryWaits()) {
            idleUntil(deadline);
        }
    }

    private static boolean libraryWaits() {
        // Finds the manager's worker thread by its name. TIMED_WAITING means the thread is parked
        // in a wait with a timeout.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TPWifiManager")
                    && thread.getState() == Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    private TPWifiManager.WifiEvent await(int msgID) throws Exception {
        // 15 s covers the longest wait in these tests, a 10 s scan that matches nothing.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Events of other types are passed over and stay consumed.
            while (taken < events.size()) {
                TPWifiManager.WifiEvent event = events.get(taken++);
                if (event.msgID == msgID) {
                    return event;
                }
            }
            idleUntil(deadline);
        }
    }

    private static void idleUntil(long deadline) throws InterruptedException {
        if (System.currentTimeMillis() > deadline) {
            fail("the library did not answer in time");
        }
        // Subscribers get events only when the main looper runs, so it is idled each round; the
        // short sleep gives the manager's thread time to progress.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }
}
