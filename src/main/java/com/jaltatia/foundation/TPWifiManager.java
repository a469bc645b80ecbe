/*
 * Scans for and joins Wi-Fi networks through the platform WifiManager on a background
 * HandlerThread, and reports results to listeners. Callers get the shared instance from
 * getInstance and submit scan or connect requests, which return a request ID at once. WifiHandler
 * then runs doScan or doConnect on the worker thread and posts a WifiEvent carrying that ID to
 * every registered subscriber on the main thread. The blocking steps wait on mScanLock or
 * mConnectLock until a short-lived broadcast receiver wakes them or a timeout ends the wait. A
 * receiver that lives as long as the instance reports connect and disconnect changes, and deInit
 * quits the thread and unregisters that receiver.
 */
package com.jaltatia.foundation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jaltatia.foundation.bean.TPWifiScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WiFi 管理类
 */
public class TPWifiManager {

    /**
     * Result codes carried in WifiEvent.param1 for scan and connect events; WIFI_EC_GENERAL is
     * also returned in place of a request ID when a request can't be queued.
     */
    public static final int WIFI_EC_OK = 0;

    public static final int WIFI_EC_GENERAL = -1;

    public static final int WIFI_EC_TIMEOUT = -2;

    public static final int WIFI_EC_AUTH = -3;

    /**
     * Authentication kinds read from scan capabilities or from saved configurations; AUTH_UNKNOWN
     * marks EAP networks, which DefaultWifiMatcher drops and createWifiConfiguration refuses.
     */
    public static final int AUTH_UNKNOWN = -1;

    public static final int AUTH_NONE = 0;

    public static final int AUTH_WEP = 1;

    public static final int AUTH_WPA_PSK = 2;

    public static final int AUTH_WPA2_PSK = 3;

    public static final int AUTH_WPA_WPA2_PSK = 4;

    /**
     * Encryption kinds derived in getEncryption from the scan capabilities text; the state-change
     * receiver always reports ENCRYPT_NONE.
     */
    public static final int ENCRYPT_UNKNOWN = -1;

    public static final int ENCRYPT_NONE = 0;

    public static final int ENCRYPT_TKIP = 1;

    public static final int ENCRYPT_CCMP = 2;

    public static final int ENCRYPT_CCMP_TKIP = 3;

    /**
     * Values of WifiEvent.msgID, telling subscribers which kind of event arrived.
     */
    public static final int WIFI_MSG_SCAN = 0;

    public static final int WIFI_MSG_CONNECT = 1;

    public static final int WIFI_MSG_STATE_CHANGED = 2;

    /**
     * WIFI_MSG_STATE_CHANGED
     */
    public static final int STATE_CONNECTED = 0;

    /**
     * Sent in param1 by WifiStateChangedReceiver when the Wi-Fi network reports DISCONNECTED; the
     * payload is then null.
     */
    public static final int STATE_DISCONNECTED = 1;

    // wifi 状态变化广播的ID
    public static final int WIFI_STATE_CHANGE_BROADCAST_ID = 0;

    private final static String TAG = TPWifiManager.class.getSimpleName();

    /**
     * Bounds a whole doScan across all of its rounds, measured from the first startScan, not each
     * single wait.
     */
    private static final long SCAN_TIMEOUT = 10 * 1000;

    /**
     * Bounds the whole enable-and-wait loop in doConnect, measured from its first pass.
     */
    private static final long CONNECT_TIMEOUT = 30 * 1000;

    /**
     * Counter behind getNextReqID; it is pre-incremented, so the first ID handed out is one above
     * this value. It starts positive, so IDs differ from the negative WIFI_EC codes returned when
     * a submit fails.
     */
    private static int sReqID = 0xc0c0;

    /**
     * The shared instance; created by getInstance and cleared by deInit.
     */
    private static TPWifiManager sTPWifiManager;

    private WifiManager mWifiManager;

    private Context mContext;

    /**
     * Copy-on-write, so postEvent can iterate on the main thread while other threads add or remove
     * subscribers, without a ConcurrentModificationException.
     */
    private List<WifiEventSubscriber> mWifiEventSubscriberList;

    /**
     * Monitor that doScan waits on; ScanResultReceiver notifies it when the scan results broadcast
     * arrives.
     */
    private final Object mScanLock;

    /**
     * Monitor that doConnect waits on; EnableWifiReceiver notifies it on a Wi-Fi CONNECTED state
     * or on an authentication error for the target SSID.
     */
    private final Object mConnectLock;

    /**
     * Worker thread whose looper runs WifiHandler, so blocking scans and connects never run on the
     * caller's thread or the main thread; requests run one at a time in queue order.
     */
    private HandlerThread mThread;

    private WifiHandler mHandler;

    /**
     * Handler on the main looper, through which postEvent delivers events to subscribers.
     */
    private Handler mMainHandler;

    /**
     * Receiver for network state changes that lasts as long as the instance: registered in the
     * constructor and unregistered in stop.
     */
    private BroadcastReceiver mNetworkReceiver;

    /**
     * Set by EnableWifiReceiver and read and cleared by doConnect, both while holding
     * mConnectLock; true makes the current connect end with WIFI_EC_AUTH.
     */
    private boolean mHasAuthError;

    /**
     * Builds all shared state, starts the worker thread and registers WifiStateChangedReceiver, so
     * state-change events start flowing as soon as the instance exists. The given context is kept
     * for the instance's life and is used for every later receiver registration, so it should
     * outlive the instance.
     */
    private TPWifiManager(final Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        mWifiEventSubscriberList = new CopyOnWriteArrayList<WifiEventSubscriber>();
        mScanLock = new Object();
        mConnectLock = new Object();

        mThread = new HandlerThread(TAG);
        // The thread must be started before getLooper, which blocks until the thread has prepared
        // its looper.
        mThread.start();
        mHandler = new WifiHandler(mThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());

        mNetworkReceiver = new WifiStateChangedReceiver();
        mContext.registerReceiver(mNetworkReceiver,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Returns the shared instance and creates it on the first call with the given context; later
     * calls ignore their context argument. The method is synchronized and also locks the class, so
     * only one instance is built between deInit calls.
     */
    public static synchronized TPWifiManager getInstance(Context context) {
        if (sTPWifiManager == null) {
            synchronized (TPWifiManager.class) {
                if (sTPWifiManager == null) {
                    sTPWifiManager = new TPWifiManager(context);
                }
            }
        }
        return sTPWifiManager;
    }
    
    /**
     * Stops and drops the shared instance; the next getInstance builds a new one with a fresh
     * thread and receiver. Quitting the looper discards requests that are still queued, so their
     * events are never posted.
     */
    public static synchronized void deInit(){
        if (sTPWifiManager != null) {
            synchronized (TPWifiManager.class) {
                if (sTPWifiManager != null) {
                    sTPWifiManager.stop();
                    sTPWifiManager = null;
                }
            }
        }
    }

    /**
     * Quits the worker looper and unregisters the lifetime receiver; the receivers that doScan and
     * doConnect register are unregistered by those methods themselves.
     */
    private void stop() {
        if (mHandler != null) {
            mHandler.getLooper().quit();
        }

        if (mContext != null) {
            if (mNetworkReceiver != null) {
                mContext.unregisterReceiver(mNetworkReceiver);
            }
        }
    }

    /**
     * Hands out the next request ID; subscribers match WifiEvent.reqID against the value that scan
     * or connect returned.
     */
    private synchronized int getNextReqID() {
        return ++sReqID;
    }

    /**
     * Adding the same subscriber twice makes it receive each event twice.
     */
    public void registerSubscriber(WifiEventSubscriber wifiEventSubscriber) {
        mWifiEventSubscriberList.add(wifiEventSubscriber);
    }

    /**
     * Removes every entry equal to the given subscriber, duplicates included. The copy-on-write
     * iterator walks a snapshot, so removing inside the loop does not disturb it. The argument
     * must be non-null because equals is called on it.
     */
    public void unRegisterSubscriber(WifiEventSubscriber wifiEventSubscriber) {
        Iterator<WifiEventSubscriber> it = mWifiEventSubscriberList.iterator();
        while (it.hasNext()) {
            WifiEventSubscriber tempSubscriber = it.next();
            if (wifiEventSubscriber.equals(tempSubscriber)) {
                mWifiEventSubscriberList.remove(wifiEventSubscriber);
            }
        }
    }

    /**
     * Wraps the arguments in one WifiEvent and hands it to each subscriber in turn on the main
     * thread. The subscriber list is read when the runnable runs, not when the event is posted.
     */
    private void postEvent(final int msgID, final int reqID, final int param1, final int param2,
            final Object payload) {
        final WifiEvent event = new WifiEvent(msgID, reqID, param1, param2, payload);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiEventSubscriber wifiEventSubscriber : mWifiEventSubscriberList) {
                    wifiEventSubscriber.onEventMainThread(event);
                }
            }
        });
    }

    /**
     * Queues a scan with no delay; the return value is as in scanDelayed.
     */
    public int scan(IWiFiMatcher wiFiMatcher, Comparator<TPWifiScanResult> comparator) {
        return scanDelayed(0, wiFiMatcher, comparator);
    }

    /**
     * Queues a scan to run after delayMillis on the worker thread and returns its request ID, or
     * WIFI_EC_GENERAL if the handler refuses the message, as it does once its looper has quit.
     * handleScan replaces a null matcher or comparator with the defaults, and the result arrives
     * later as a WIFI_MSG_SCAN event with the same reqID.
     */
    public int scanDelayed(long delayMillis, IWiFiMatcher wiFiMatcher,
            Comparator<TPWifiScanResult> comparator) {
        int reqID = getNextReqID();
        WifiRequestMessage requestMessage = new WifiRequestMessage(WifiRequestMessage.REQ_SCAN,
                reqID, wiFiMatcher, comparator);
        if (!mHandler.submitDelayed(requestMessage, delayMillis)) {
            reqID = WIFI_EC_GENERAL;
        }
        return reqID;
    }

    /**
     * Queues a connect and returns its request ID or WIFI_EC_GENERAL. updateConfig decides in
     * getNetworkId whether a saved configuration may be replaced. The outcome arrives as a
     * WIFI_MSG_CONNECT event with the code in param1, and wifi must be non-null because doConnect
     * reads it at once.
     */
    public int connect(TPWifiScanResult wifi, boolean updateConfig) {
        int reqID = getNextReqID();
        WifiRequestMessage requestMessage = new WifiRequestMessage(WifiRequestMessage.REQ_CONNECT,
                reqID);
        requestMessage.param1 = wifi;
        requestMessage.param2 = updateConfig;
        if (!mHandler.submit(requestMessage)) {
            reqID = WIFI_EC_GENERAL;
        }
        return reqID;
    }

    /**
     * Scans with the default matcher, which accepts any non-empty SSID with a known auth, and with
     * strongest-first ordering.
     */
    private List<TPWifiScanResult> doScan() {
        return doScan(new DefaultWifiMatcher(""), new DefaultWifiSortComparetor());
    }

    /**
     * Blocking scan. It enables Wi-Fi, then starts a scan and waits for the results broadcast,
     * round after round, until at least one network passes the matcher or SCAN_TIMEOUT has passed
     * overall. The two maps drop repeated SSIDs across rounds, and the list is sorted with the
     * comparator before it is returned. The result is empty, never null, when the matcher is null,
     * Wi-Fi can't be enabled or nothing matches in time.
     */
    private List<TPWifiScanResult> doScan(IWiFiMatcher wiFiMatcher,
            Comparator<TPWifiScanResult> comparator) {
        TPLog.d(TAG, "Scan begin...");

        List<TPWifiScanResult> results = new ArrayList<TPWifiScanResult>();

        if (wiFiMatcher == null) {
            TPLog.w(TAG, "WifiMatcher is null!");
            return results;
        }

        // Make sure the Wifi is enabled
        if (!enableWifi()) {
            TPLog.w(TAG, "EnableWifi failed!");
            return results;
        }

        // Registered only for this scan and unregistered after the loop, so its notifies wake only
        // this wait.
        BroadcastReceiver receiver = new ScanResultReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(receiver, filter);

        long start = System.currentTimeMillis();
        long timeout = SCAN_TIMEOUT;
        List<ScanResult> scanResultList;

        // Created once per scan and kept across rounds, so an SSID handled in an earlier round is
        // skipped in later ones.
        Map<String, ScanResult> ssidMap = new HashMap<String, ScanResult>();
        Map<String, ScanResult> bssidMap = new HashMap<String, ScanResult>();

        // Each round waits at most the time left. For example, if a first round returns after 4000
        // ms with no match, the next wait is at most 10000 - 4000 = 6000 ms, and once 10000 ms
        // have passed the loop ends.
        while (timeout > 0) {
            // A failed startScan is only logged; getScanResults below still returns whatever
            // results the system already holds.
            if (mWifiManager.startScan()) {
                TPLog.d(TAG, "start scan successfully");
            } else {
                TPLog.d(TAG, "start scan failed");
            }

            synchronized (mScanLock) {
                try {
                    mScanLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            scanResultList = mWifiManager.getScanResults();

            if (scanResultList.isEmpty()) {
                TPLog.d(TAG, "scanResult is empty");
            }
            // Rejected networks also enter the maps, so they are not offered to the matcher again
            // in later rounds.
            addScanResults(results, scanResultList, ssidMap, bssidMap, wiFiMatcher);
            // Stops at the first round that yields any match, so the list holds only the networks
            // seen up to that round.
            if (!results.isEmpty()) {
                break;
            }
            timeout = SCAN_TIMEOUT - (System.currentTimeMillis() - start);
        }

        mContext.unregisterReceiver(receiver);

        Collections.sort(results, comparator);

        return results;
    }

    /**
     * 使能WiFi模块
     */
    private boolean enableWifi() {

        TPLog.d(TAG, "enableWifi");
        // Asks once, on the first pass, to turn Wi-Fi on, then polls once a second for up to ten
        // passes, about ten seconds in all. It returns at once when Wi-Fi is already on; otherwise
        // the result is whatever isWifiEnabled reports after the loop.
        final int TOTAL_RETRY_TIMES = 10;
        final int RETRY_INTERVAL = 1000;
        int retry = TOTAL_RETRY_TIMES;
        while (!mWifiManager.isWifiEnabled() && retry > 0) {
            TPLog.d(TAG, "retry : " + retry);
            // setWifiEnabled runs only on the first pass; later passes just wait for the radio to
            // finish switching on.
            if (retry == TOTAL_RETRY_TIMES) {
                mWifiManager.setWifiEnabled(true);
            }
            retry--;

            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        TPLog.d(TAG, "Wifi enabled? " + mWifiManager.isWifiEnabled());
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Turns raw scan results into TPWifiScanResult entries and appends the ones the matcher
     * accepts. Only the first result for each SSID is considered; a later access point with the
     * same SSID, even a stronger one, is logged and skipped. A repeated BSSID is only logged and
     * then goes through the same SSID check.
     */
    private void addScanResults(List<TPWifiScanResult> results, List<ScanResult> scanResults,
            Map<String, ScanResult> ssidMap, Map<String, ScanResult> bssidMap,
            IWiFiMatcher wiFiMatcher) {
        for (ScanResult scanResult : scanResults) {
            if (bssidMap.containsKey(scanResult.BSSID)) {
                ScanResult addedScanResult = bssidMap.get(scanResult.BSSID);
                TPLog.w(TAG, "ScanResult'BSSID conflict ! Already has BSSID: "
                        + addedScanResult.BSSID + "#SSID: " + addedScanResult.SSID
                        + "#New found SSID: " + scanResult.SSID);
            }

            if (ssidMap.containsKey(scanResult.SSID)) {
                TPLog.w(TAG, "ScanResult'SSID conflict ! Already has SSID: " + scanResult.SSID);
            } else {
                ssidMap.put(scanResult.SSID, scanResult);
                bssidMap.put(scanResult.BSSID, scanResult);

                // The signal level is bucketed to 0..4 by calculateSignalLevel, and auth and
                // encryption come from the capabilities text.
                TPWifiScanResult wifiInfoEntity = new TPWifiScanResult(scanResult.SSID,
                        scanResult.BSSID, calculateSignalLevel(scanResult.level),
                        getAuth(scanResult), getEncryption(scanResult));

                if (wiFiMatcher != null && wiFiMatcher.match(wifiInfoEntity)) {
                    results.add(wifiInfoEntity);
                } else {
                    TPLog.w(TAG, "Match fail! Invalid wifi : " + wifiInfoEntity.toString());
                }
            }
        }

    }

    /**
     * doConnect 连接一个指定WiFi
     */
    private int doConnect(TPWifiScanResult wifi, boolean updateConfig) {

        // Blocking connect that returns a WIFI_EC code. It rejects an empty SSID and returns OK if
        // the device is already on that network. For a visible network it confirms the SSID
        // appears in a fresh scan, then gets or builds a saved configuration, enables it and waits
        // for a connected or auth-error broadcast.
        TPLog.d(TAG, "connect wifi : " + wifi.toString());

        if (TextUtils.isEmpty(wifi.getSsid())) {
            TPLog.w(TAG, "SSID is empty!");
            return WIFI_EC_GENERAL;
        }

        // Checked before any scan, so a network the device is already on returns without scanning
        // or touching saved configurations.
        if (isConnectedWifi(wifi.getSsid())) {
            TPLog.d(TAG, wifi.getSsid() + " is the connected wifi");
            return WIFI_EC_OK;
        }

        // Hidden networks are not in scan results, so the lookup is skipped and the caller's auth
        // and password are used as given.
        if (!wifi.isHidden()) {
            List<TPWifiScanResult> results;
            boolean isSsidFound = false;

            // 查找SSID是否找到
            results = doScan(new DefaultWifiMatcher(""), new DefaultWifiSortComparetor());
            for (TPWifiScanResult result : results) {
                if (wifi.getSsid().equals(result.getSsid())) {
                    TPLog.d(TAG, "SSID is found ");
                    isSsidFound = true;

                    // The scanned entry carries the auth and encryption read from the access
                    // point; the caller's password is copied onto it so the configuration built
                    // later still has the key.
                    result.setPassword(wifi.getPassword());
                    wifi = result;// 使用扫描出来的网络配置
                    break;
                }
            }

            // A visible network missing from the scan ends the connect with WIFI_EC_GENERAL, after
            // a scan that may itself have taken up to SCAN_TIMEOUT.
            if (!isSsidFound) {
                TPLog.w(TAG, "SSID not found");
                return WIFI_EC_GENERAL;
            }

        }

        // Checked again because the scan takes time, during which the device may have joined the
        // network.
        if (isConnectedWifi(wifi.getSsid())) {
            TPLog.d(TAG, wifi.getSsid() + " is the connected wifi");
            return WIFI_EC_OK;
        }

        // 获取已有的WifiConfiguration
        WifiConfiguration wifiConfig = getWifiConfiguration(wifi.getSsid());

        // 已有需认证的配置、WiFi 无加密或提供了密码时才尝试连接
        if (wifiConfig != null && !wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                || wifi.getAuth() == AUTH_NONE || !TextUtils.isEmpty(wifi.getPassword())) {

            // getNetworkId returns -1 when no configuration can be built or when addNetwork fails,
            // and both cases end here.
            int netId = getNetworkId(wifi, updateConfig);
            if (netId == -1) {
                TPLog.e(TAG, "netId is -1.Can't enableNetwork");
                return WIFI_EC_GENERAL;
            }

            long start = System.currentTimeMillis();
            long timeout = CONNECT_TIMEOUT;

            // enableNetwork 返回true并不代表 Wifi就已经连接上了
            while (timeout > 0) {
                // Each pass enables the network and waits up to the time left. A wake without the
                // target connected, such as a Wi-Fi CONNECTED broadcast for another network, falls
                // to the recheck, and the next pass works out a new time left. When enableNetwork
                // returns false the pass skips the wait and the loop goes straight to the next
                // pass.
                if (enableNetwork(netId)) {
                    // A fresh receiver for each pass, registered after enableNetwork and
                    // unregistered after the wait.
                    EnableWifiReceiver receiver = new EnableWifiReceiver(wifi.getSsid());
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                    mContext.registerReceiver(receiver, filter);

                    synchronized (mConnectLock) {
                        try {
                            mConnectLock.wait(timeout);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mContext.unregisterReceiver(receiver);

                        // An authentication failure ends the whole connect at once with
                        // WIFI_EC_AUTH instead of retrying; the flag is cleared so the next
                        // connect starts with it false.
                        if (mHasAuthError) {
                            mHasAuthError = false;
                            return WIFI_EC_AUTH;
                        }
                    }

                    // double check the wifi connected
                    if (isConnectedWifi(wifi.getSsid())) {
                        return WIFI_EC_OK;
                    }

                }
                // For example, after 12000 ms with no connection, the next wait is at most 30000 -
                // 12000 = 18000 ms.
                timeout = CONNECT_TIMEOUT - (System.currentTimeMillis() - start);
            }

            // Reached when CONNECT_TIMEOUT runs out without the SSID being connected or an auth
            // error arriving.
            return WIFI_EC_TIMEOUT;
        }
        // Reached when the network needs a key, none was given and no saved configuration with a
        // key exists, because && binds tighter than || in the condition above. For example, a WPA2
        // network with an empty password and nothing saved ends here.
        TPLog.d(TAG, "Auth Error For WifiConfiguration Configured With NoPassword And Wifi Needs Auth");
        return WIFI_EC_AUTH;
    }

    /**
     * 获取可用的WiFi配置networkId，必要时重新创建配置
     */
    private int getNetworkId(TPWifiScanResult wifi, boolean updateConfig) {
        // Picks the networkId to enable. A saved configuration for the SSID is reused when
        // updateConfig is false, when the network needs a key but none was supplied, or when both
        // the request and the saved entry are open. Otherwise the old entry is removed and a new
        // one is built from wifi and added, and addNetwork's id or -1 is returned.
        TPLog.w(TAG, "getNetworkId : " + wifi.getSsid());
        if (TextUtils.isEmpty(wifi.getSsid())) {
            TPLog.w(TAG, "SSID is empty!");
            return -1;
        }

        // 获取旧的配置并删除
        WifiConfiguration oldConfiguration = getWifiConfiguration(wifi.getSsid());

        if (oldConfiguration != null) {
            if (updateConfig == false) {
                TPLog.d(TAG, "Use old WifiConfiguration!");
                return oldConfiguration.networkId;
            } else if (wifi.getAuth() != AUTH_NONE && TextUtils.isEmpty(wifi.getPassword())) {
                TPLog.d(TAG, "Use old WifiConfiguration!");
                return oldConfiguration.networkId;
            } else if (wifi.getAuth() == AUTH_NONE && this.getAuth(oldConfiguration) == AUTH_NONE) {
                TPLog.d(TAG, "Use old WifiConfiguration!");
                return oldConfiguration.networkId;
            }

            // Removed before the add so only one saved entry matches the SSID, since
            // getWifiConfiguration returns the first match.
            removeWifiConfiguration(oldConfiguration);
        }

        WifiConfiguration configuration = createWifiConfiguration(wifi);
        if (configuration == null) {
            TPLog.w(TAG, "Configuration is null");
            return -1;// WIFI_EC_GENERAL
        }
        // addNetwork returns -1 on failure, which doConnect treats the same as a configuration
        // that could not be built.
        return mWifiManager.addNetwork(configuration);
    }

    /**
     * Builds a new configuration from the entry's auth. Open networks get key management NONE, WEP
     * puts the key in slot 0 with NONE, and all three PSK kinds share WPA_PSK with the password
     * quoted as a passphrase. It returns null for an empty SSID, a secured network without a
     * password, or any other auth such as AUTH_UNKNOWN, and quotes the SSID, the form
     * getWifiConfiguration matches on.
     */
    private WifiConfiguration createWifiConfiguration(TPWifiScanResult wifi) {

        TPLog.w(TAG, "CreateWifiConfiguration : " + wifi.getSsid());
        if (TextUtils.isEmpty(wifi.getSsid())) {
            TPLog.w(TAG, "SSID is empty!");
            return null;
        }

        WifiConfiguration config = new WifiConfiguration();

        config.SSID = "\"" + wifi.getSsid() + "\"";

        // WiFi 无加密
        if (wifi.getAuth() == AUTH_NONE) {
            config.wepKeys[0] = null;
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // WEP
        else if (wifi.getAuth() == AUTH_WEP) {
            if (TextUtils.isEmpty(wifi.getPassword())) {
                TPLog.w(TAG, "Password is empty!");
                return null;
            }
            TPLog.i(TAG, "----WEP CONFIG");
            // Marked hidden so the network can still be joined when it does not broadcast its
            // SSID; open networks here are not marked.
            config.hiddenSSID = true;
            // A key of 10, 26 or 58 hex digits is stored as given; any other key is ASCII text,
            // which goes in double quotes, as preSharedKey does.
            if (wifi.getPassword().matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")) {
                config.wepKeys[0] = wifi.getPassword();
            } else {
                config.wepKeys[0] = '"' + wifi.getPassword() + '"';
            }
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // WPA WPA2
        else if (wifi.getAuth() == AUTH_WPA_PSK || wifi.getAuth() == AUTH_WPA2_PSK
                || wifi.getAuth() == AUTH_WPA_WPA2_PSK) {

            if (TextUtils.isEmpty(wifi.getPassword())) {
                TPLog.w(TAG, "Password is empty!");
                return null;
            }

            // Always quoted, so every password here is taken as a passphrase; unlike the String
            // overload below, a 64-hex-digit key is not passed raw.
            config.preSharedKey = "\"" + wifi.getPassword() + "\"";

            config.hiddenSSID = true;

            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            TPLog.w(TAG, "Unsupport auth : " + wifi.getAuth());
            return null;
        }

        return config;
    }

    /**
     * 判断指定WiFi是否已经连接
     */
    public boolean isWifiConnected(TPWifiScanResult wifi) {
        // Returns false for a null entry instead of reading its SSID.
        return wifi != null && isConnectedWifi(wifi.getSsid());
    }

    /**
     * @param ssid
     * @return
     * @Description: 判断当前WiFi是否已经连接
     */
    public boolean isConnectedWifi(String ssid) {

        // True only when every check passes, in order: a non-empty ssid, a non-zero IP, connection
        // info present, supplicant COMPLETED, and the current SSID equal to ssid. The IP check
        // comes first, so a link that has associated but not yet got an address counts as not
        // connected and doConnect keeps waiting.
        TPLog.d(TAG, "IsConnectedWifi ? ssid:" + ssid);

        // Ssid为空直接返回false
        if (TextUtils.isEmpty(ssid)) {
            TPLog.d(TAG, "Ssid is empty");
            return false;
        }

        // ip为0直接返回false
        if (getIPAddress() == 0) {
            TPLog.d(TAG, "mIp is 0");
            return false;
        }

        // 连接失败直接返回
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            TPLog.w(TAG, "WifiInfo is null");
            return false;
        }

        // 获取WiFi连接状态
        SupplicantState state = wifiInfo.getSupplicantState();
        TPLog.d(TAG, "SupplicantState = " + state);

        // WiFi 还没有准备好
        if (state != SupplicantState.COMPLETED) {
            TPLog.w(TAG, "state is not completed");
            return false;
        }

        // SSID 不一致
        String currentSsid = getCurrentSSID();
        // Calling equals on ssid, which is known non-empty, also gives false when currentSsid is
        // null.
        if (!ssid.equals(currentSsid)) {
            TPLog.d(TAG, "ssid is not equal.Current connected ssid is " + currentSsid);
            return false;
        }
        return true;
    }

    /**
     * 获取已连接的WiFi的SSID
     */
    public String getCurrentSSID() {
        TPLog.d(TAG, "GetConnectedSSID");
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            TPLog.w(TAG, "WifiInfo is null");
            return null;
        }
        String ssid = wifiInfo.getSSID();
        // From API 17 the platform wraps a UTF-8 SSID in double quotes, so they are stripped to
        // compare with bare names; for example "Home" in quotes becomes Home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ssid = removeDoubleQuotes(ssid);
        return ssid;

    }

    /**
     * 检测WiFi(不包括3G)是否连接
     */
    public boolean isWifiConnected() {
        // Asks ConnectivityManager for the Wi-Fi state, whatever the SSID; unlike isConnectedWifi
        // it checks neither the IP nor the supplicant state.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();
        TPLog.i(TAG, "wifiState=" + wifiState);
        if (wifiState == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * 创建WiFi配置对象
     */
    private WifiConfiguration createWifiConfiguration(String ssid, String password) {
        // Builds a configuration from a bare SSID and password without scan data: an empty
        // password means an open network, and any other password means WPA_PSK. Both kinds are
        // marked hidden.
        WifiConfiguration config = new WifiConfiguration();

        // ssid 要带引号
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = true;

        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // If the password is 64 Hex number without ",
            // It is PSK key for WPA. Don't add " " in this case.
            // And 64Hex with " " will be seem as PASSWORD not PSK.
            if (password.matches("[0-9A-Fa-f]{64}")) {
                config.preSharedKey = password;
            } else {
                config.preSharedKey = '"' + password + '"';
            }
        }
        return config;
    }

    /**
     * Replaces the saved configuration for ssid: it removes any existing entry (doing nothing when
     * none is found), adds a fresh one and saves. Failures of addNetwork or saveConfiguration are
     * only logged, and the method returns nothing.
     */
    public void updateWifiConfiguration(String ssid, String password) {
        WifiConfiguration wifiConfiguration = getWifiConfiguration(ssid);

        removeWifiConfiguration(wifiConfiguration);

        WifiConfiguration newConfiguration = createWifiConfiguration(ssid, password);

        int iAddRet = mWifiManager.addNetwork(newConfiguration);

        if (iAddRet == -1) {
            TPLog.d(TAG, "add error");
        }

        if (!mWifiManager.saveConfiguration()) {
            TPLog.d(TAG, "Save Configuration Error");
        }
    }

    /**
     * 根据SSID获取已保存的WiFi配置
     */
    private WifiConfiguration getWifiConfiguration(String ssid) {

        // Linear search of saved networks using the quoted form, so Home matches a saved SSID
        // stored as "Home" in quotes. It returns the first match, or null when nothing matches or
        // the platform returns no list.
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (null != existingConfigs && existingConfigs.size() > 0) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (null != existingConfig.SSID && existingConfig.SSID.equals("\"" + ssid + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * @param ssid
     * @Description: 删除已存在的WiFi配置文件
     */
    private void removeOldWifiConfig(String ssid) {
        // Removes the saved configuration found by name; an empty ssid, no match or a networkId of
        // -1 does nothing. saveConfiguration runs only after a successful remove.
        TPLog.d(TAG, "RemoveOldWifiConfig ： " + ssid);
        if (TextUtils.isEmpty(ssid)) {
            return;
        }

        WifiConfiguration oldWifiConfiguration = getWifiConfiguration(ssid);

        if (oldWifiConfiguration == null || oldWifiConfiguration.networkId == -1) {
            TPLog.d(TAG, "No such wifi configuration");
            return;
        }
        if (mWifiManager.removeNetwork(oldWifiConfiguration.networkId) == true) {
            mWifiManager.saveConfiguration();
            TPLog.d(TAG, "RemoveNetwork " + ssid + " succ!");
        } else {
            TPLog.w(TAG, "RemoveNetwork " + ssid + " fail!");
        }
    }

    /**
     * Same removal for a configuration already in hand; null or a networkId of -1 does nothing.
     */
    private void removeWifiConfiguration(WifiConfiguration wifiConfiguration) {
        if (wifiConfiguration == null || wifiConfiguration.networkId == -1) {
            TPLog.d(TAG, "No such wifi configuration");
            return;
        }
        if (mWifiManager.removeNetwork(wifiConfiguration.networkId) == true) {
            mWifiManager.saveConfiguration();
            TPLog.d(TAG, "removeWifiConfiguration success!");
        } else {
            TPLog.w(TAG, "removeWifiConfiguration fail!");
        }
    }

    /**
     * @param netId
     * @Description: 调用连接WiFi
     */
    private boolean enableNetwork(int netId) {
        // Switches the device to netId. If the current network id is above 0 it is disabled, and
        // disconnected too if Wi-Fi reports connected; ids of 0 or below, including -1 for none,
        // skip this step. Then netId is enabled, the configuration saved and a reconnect
        // requested, and only enableNetwork's result is returned.
        TPLog.d(TAG, "EnableNetwork netId=" + netId);
        int currentNetworkId = getNetworkId();
        if (currentNetworkId > 0) {
            TPLog.d(TAG, "disable current netId : " + currentNetworkId);
            mWifiManager.disableNetwork(getNetworkId());
            if (isWifiConnected() == true) {
                mWifiManager.disconnect();
            }
        }
        // The true argument asks the platform to disable every other saved network;
        // enableAllNetwork turns them back on.
        boolean enableResult = mWifiManager.enableNetwork(netId, true);
        TPLog.d(TAG, "enableResult : " + enableResult);
        if (enableResult == false) {
            TPLog.w(TAG, "Unknown error while calling WiFiManager.enableNetwork");
        }
        boolean saveResult = mWifiManager.saveConfiguration();
        if (saveResult == false) {
            TPLog.e(TAG, "Unknown error while calling WiFiManager.saveConfiguration()");
        }

        mWifiManager.reconnect();
        return enableResult;
    }

    /**
     * Reads the upper-cased capabilities text; for example "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]"
     * holds both tags and yields AUTH_WPA_WPA2_PSK. PSK tags are tested before WEP and EAP, so a
     * mixed entry is classed by its PSK part. An EAP-only network gives AUTH_UNKNOWN, and text
     * with none of these tags counts as open.
     */
    private int getAuth(ScanResult result) {
        String capabilities = result.capabilities.toUpperCase(Locale.US);
        if (capabilities.contains("WPA2-PSK") && capabilities.contains("WPA-PSK")) {
            return AUTH_WPA_WPA2_PSK;
        } else if (capabilities.contains("WPA2-PSK")) {
            return AUTH_WPA2_PSK;
        } else if (capabilities.contains("WPA-PSK")) {
            return AUTH_WPA_PSK;
        } else if (capabilities.contains("WEP")) {
            return AUTH_WEP;
        } else if (capabilities.contains("EAP")) {
            return AUTH_UNKNOWN;
        } else {
            return AUTH_NONE;
        }
    }

    /**
     * The combined tag is checked first because "CCMP+TKIP" also contains "CCMP"; for example
     * "[WPA2-PSK-CCMP+TKIP]" yields ENCRYPT_CCMP_TKIP. A WEP network has none of these tags and
     * gets ENCRYPT_NONE.
     */
    private int getEncryption(ScanResult result) {
        String capabilities = result.capabilities.toUpperCase(Locale.US);
        if (capabilities.contains("CCMP+TKIP")) {
            return ENCRYPT_CCMP_TKIP;
        } else if (capabilities.contains("CCMP")) {
            return ENCRYPT_CCMP;
        } else if (capabilities.contains("TKIP")) {
            return ENCRYPT_TKIP;
        } else {
            return ENCRYPT_NONE;
        }
    }

    /**
     * Auth of the current connection, read from the saved configuration whose quoted SSID and
     * networkId both match it. It is AUTH_NONE when nothing matches or no list is returned, and
     * WifiStateChangedReceiver uses it for the state-change payload.
     */
    public int getAuth() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
        if (wifiConfigurations != null) {
            String currentSSid = "\"" + getCurrentSSID() + "\"";
            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                if (currentSSid.equals(wifiConfiguration.SSID)) {
                    if (wifiInfo.getNetworkId() == wifiConfiguration.networkId) {
                        return getAuth(wifiConfiguration);
                    }

                }
            }
        }

        return AUTH_NONE;
    }

    /**
     * Saved configurations don't record WPA versus WPA2, so every PSK entry maps to AUTH_WPA_PSK,
     * and 802.1X kinds give AUTH_UNKNOWN. Otherwise a WEP key in slot 0 means AUTH_WEP, and
     * anything else is open.
     */
    private int getAuth(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return AUTH_WPA_PSK;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return AUTH_UNKNOWN;
        } else {
            if (config.wepKeys[0] != null) {
                return AUTH_WEP;
            }
            return AUTH_NONE;
        }
    }

    /**
     * 使得所有网络可用
     */
    public void enableAllNetwork() {
        // Enables every saved network without disabling the others, which reverses the
        // disable-others step in enableNetwork. Any exception, including one from a null list, is
        // caught and printed.
        List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
        try {
            for (int i = 0; i < wifiConfigurations.size(); i++) {
                mWifiManager.enableNetwork(wifiConfigurations.get(i).networkId, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getMacAddress 获取本机MAC地址 所有方法在wifi未开启的时候返回null或0
     */
    public String getMacAddress() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // Null when there is no connection info.
        return wifiInfo == null ? null : wifiInfo.getMacAddress();
    }

    /**
     * getRssi 获取接收到的信号强度指示
     */
    public int getRssi() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // 0 when there is no connection info.
        return wifiInfo == null ? 0 : wifiInfo.getRssi();

    }

    /**
     * BSSID无线访问节点的唯一标识
     */
    public String getBSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    /**
     * getIPAddress 获取IP地址
     */
    public int getIPAddress() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // The address is an int with the first octet in the low byte, as ipIntToString expects; it
        // is 0 without connection info, and isConnectedWifi treats 0 as no address.
        return wifiInfo == null ? 0 : wifiInfo.getIpAddress();
    }

    /**
     * getIPAddressString 获取IP地址的字符串形式
     */
    public String getIPAddressString() {
        return ipIntToString(getIPAddress());
    }

    /**
     * getNetWorkMask 获取子网掩码
     */
    public int getNetWorkMask() {
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        int netMask = dhcpInfo == null ? 0 : dhcpInfo.netmask;
        return netMask == 0 ? 0xffffff : netMask;
    }

    public String getNetWorkMaskString() {
        return ipIntToString(getNetWorkMask());
    }

    /**
     * getGateWay 从DHCP请求获得的本地路由器的IP
     */
    public int getGateWay() {
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        // 0 when there is no DHCP info.
        return dhcpInfo == null ? 0 : dhcpInfo.gateway;
    }

    public String getGateWayString() {
        return ipIntToString(getGateWay());
    }

    /**
     * getNetworkId 在已配置网络列表中的当前网络的ID，WifiInfo 为空时返回0
     */
    public int getNetworkId() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // 0 when there is no connection info; enableNetwork only disables ids above 0.
        return wifiInfo == null ? 0 : wifiInfo.getNetworkId();
    }

    public String getConnectIP() {
        return ipIntToString(getIPAddress());
    }

    public String getServerAddress() {
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        // Null, not a dotted string, when there is no DHCP info.
        return dhcpInfo == null ? null : ipIntToString(dhcpInfo.serverAddress);
    }

    public String getLocalIpAddress() {
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        return dhcpInfo == null ? null : ipIntToString(dhcpInfo.ipAddress);
    }

    /**
     * Prints the low byte first, which is the byte order of WifiInfo and DhcpInfo addresses; for
     * example 0x0101A8C0 gives 192.168.1.1. The shift is arithmetic, but each byte is masked with
     * 0xff, so negative ints still print as four values from 0 to 255.
     */
    public static String ipIntToString(int ipAddress) {
        StringBuffer ipIntToString = new StringBuffer();

        ipIntToString.append(ipAddress & 0xff);
        ipIntToString.append(".");
        ipIntToString.append(ipAddress >> 8 & 0xff);
        ipIntToString.append(".");
        ipIntToString.append(ipAddress >> 16 & 0xff);
        ipIntToString.append(".");
        ipIntToString.append(ipAddress >> 24 & 0xff);
        return ipIntToString.toString();
    }

    /**
     * Strips one pair of quotes only when the string has at least two characters and both ends are
     * quotes. A lone pair of quotes becomes empty, and a string with a quote at one end only is
     * returned unchanged. The input must be non-null.
     */
    public static String removeDoubleQuotes(String string) {
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }

        return string;
    }

    public static int calculateSignalLevel(int level) {
        // Buckets an RSSI in dBm into 5 levels, 0 to 4; TPWifiScanResult is given this level, not
        // the dBm value.
        return WifiManager.calculateSignalLevel(level, 5);
    }

    /**
     * Accepts entries with a non-empty SSID, a known auth and the given prefix. A null prefix is
     * treated as empty, and the empty prefix used throughout this class lets every such SSID
     * through.
     */
    public static class DefaultWifiMatcher implements IWiFiMatcher {

        private String ssidPrefix;

        public DefaultWifiMatcher(String ssidPrefix) {
            this.ssidPrefix = ssidPrefix;
            if (this.ssidPrefix == null) {
                this.ssidPrefix = "";
            }

        }

        @Override
        public boolean match(TPWifiScanResult wifiInfoEntity) {
            if (wifiInfoEntity == null) {
                return false;
            }

            if (TextUtils.isEmpty(wifiInfoEntity.getSsid())) {
                return false;
            }
            if (wifiInfoEntity.getAuth() == AUTH_UNKNOWN) {
                return false;
            }

            return wifiInfoEntity.getSsid().startsWith(ssidPrefix);
        }

    }

    /**
     * Orders by getRssi from high to low and breaks ties by SSID in ascending order; for example
     * entries (4, "B"), (4, "A"), (2, "C") sort to A, B, C. Ties need non-null SSIDs, which the
     * default matcher ensures.
     */
    public static class DefaultWifiSortComparetor implements Comparator<TPWifiScanResult> {

        @Override
        public int compare(TPWifiScanResult lhs, TPWifiScanResult rhs) {
            if (lhs.getRssi() > rhs.getRssi()) {
                return -1;
            } else if (lhs.getRssi() < rhs.getRssi()) {
                return 1;
            } else {
                return lhs.getSsid().compareTo(rhs.getSsid());
            }
        }

    }

    /**
     * Filter applied once to each new SSID during a scan; entries it rejects are logged and
     * dropped.
     */
    public interface IWiFiMatcher {
        boolean match(TPWifiScanResult wifiInfoEntity);
    }

    /**
     * Receives every posted WifiEvent on the main thread, whatever its reqID, so subscribers pick
     * out their own events by msgID and reqID.
     */
    public interface WifiEventSubscriber {
        void onEventMainThread(WifiEvent event);
    }

    /**
     * Non-static inner class, so each event keeps a reference to its manager. param1 holds the
     * WIFI_EC code for scan and connect events and the STATE_ value for state changes. The payload
     * is the scan list, null, or the connected network.
     */
    public class WifiEvent {
        public int msgID;

        public int reqID;

        public int param1;

        public int param2;

        public Object payload;

        public WifiEvent(int msgID, int reqID, int param1, int param2, Object payload) {
            this.msgID = msgID;
            this.reqID = reqID;
            this.param1 = param1;
            this.param2 = param2;
            this.payload = payload;
        }

        /**
         * With this constructor param1 stays 0, which reads as WIFI_EC_OK or STATE_CONNECTED.
         */
        public WifiEvent(int msgID, int reqID) {
            this.msgID = msgID;
            this.reqID = reqID;
        }

        @Override
        public String toString() {
            // Labels param1 as the error code, its meaning for scan and connect events.
            return getClass().getSimpleName()
                    + String.format("( msgID = %d , errorCode = %d )", msgID, param1);
        }
    }

    /**
     * A request queued on WifiHandler. msgID selects scan or connect, and reqID is returned to the
     * caller and echoed in the event. For a scan param1 and param2 carry the matcher and
     * comparator; for a connect they carry the TPWifiScanResult and a Boolean updateConfig.
     */
    protected final class WifiRequestMessage {

        protected static final int REQ_SCAN = 0;

        protected static final int REQ_CONNECT = 1;

        protected int msgID;

        protected int reqID;

        protected Object param1;

        protected Object param2;

        public WifiRequestMessage(int msgID, int reqID) {
            this.msgID = msgID;
            this.reqID = reqID;
        }

        public WifiRequestMessage(int msgID, int reqID, Object param1, Object param2) {
            this.msgID = msgID;
            this.reqID = reqID;
            this.param1 = param1;
            this.param2 = param2;
        }
    }

    /**
     * Runs on mThread's looper, so requests run one after another and a long connect delays every
     * scan queued behind it.
     */
    protected final class WifiHandler extends Handler {

        public WifiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Messages sent through submitDelayed carry a WifiRequestMessage in obj, and unknown
            // request kinds are ignored.
            WifiRequestMessage request = (WifiRequestMessage) msg.obj;
            switch (request.msgID) {
                case WifiRequestMessage.REQ_CONNECT:
                    handleConnect(request);
                    break;
                case WifiRequestMessage.REQ_SCAN:
                    handleScan(request);
                    break;
                default:
                    break;
            }
        }

        protected boolean submit(WifiRequestMessage request) {
            return submitDelayed(request, 0);
        }

        /**
         * sendMessageDelayed returns false once the looper has quit, which scan and connect turn
         * into WIFI_EC_GENERAL.
         */
        protected boolean submitDelayed(WifiRequestMessage request, long delayMillis) {
            Message message = obtainMessage();
            message.obj = request;
            return sendMessageDelayed(message, delayMillis);
        }

        protected void handleScan(WifiRequestMessage request) {

            IWiFiMatcher wifiMatcher;
            if (request.param1 != null) {
                wifiMatcher = (IWiFiMatcher) request.param1;
            } else {
                wifiMatcher = new DefaultWifiMatcher("");
            }

            Comparator<TPWifiScanResult> wifiComparator;
            if (request.param2 != null) {
                wifiComparator = (Comparator<TPWifiScanResult>) request.param2;
            } else {
                wifiComparator = new DefaultWifiSortComparetor();
            }

            List<TPWifiScanResult> wifiInfoEntities = doScan(wifiMatcher, wifiComparator);

            // An empty list is reported as WIFI_EC_GENERAL but still sent as the payload, so
            // subscribers get an empty list rather than null.
            int ec = WIFI_EC_OK;
            if (wifiInfoEntities == null || wifiInfoEntities.isEmpty()) {
                ec = WIFI_EC_GENERAL;
            }

            postEvent(WIFI_MSG_SCAN, request.reqID, ec, 0, wifiInfoEntities);
        }

        protected void handleConnect(WifiRequestMessage request) {

            TPWifiScanResult wifiInfoEntity = (TPWifiScanResult) request.param1;
            boolean updateConfig = (Boolean) request.param2;

            int ec = doConnect(wifiInfoEntity, updateConfig);

            // A connect event carries only the code in param1; the payload is null.
            postEvent(WIFI_MSG_CONNECT, request.reqID, ec, 0, null);

        }

    }

    /**
     * @ClassName: ScanResultReceiver
     * @Description: Scan请求的广播接收
     */
    private final class ScanResultReceiver extends BroadcastReceiver {

        /**
         * Registered without a handler, so it runs on the main thread and only wakes doScan;
         * doScan reads the results itself through getScanResults.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            TPLog.d(TAG, "ScanResultReceiver onReceive thread id = "
                    + Thread.currentThread().getId());
            String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                synchronized (mScanLock) {
                    mScanLock.notifyAll();
                }
            }
        }

    }

    /**
     * 监听到开启指定WiFi后的消息，此一次性对象，用后释放
     */
    private final class EnableWifiReceiver extends BroadcastReceiver {

        /**
         * SSID of the network this connect attempt is waiting for.
         */
        private String mSsid;

        public EnableWifiReceiver(String ssid) {
            mSsid = ssid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            TPLog.d(TAG, "EnableWifiReceiver.onReceive " + action);
            /**
             * 网络可连接 仍有可能为3G
             */
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                /**
                 * 判断下是不是wifi连接成功
                 */
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Any Wi-Fi CONNECTED broadcast wakes the wait, whatever the network; doConnect
                // then checks the SSID with isConnectedWifi.
                int type = netInfo.getType();
                NetworkInfo.State state = netInfo.getState();
                if (ConnectivityManager.TYPE_WIFI == type && NetworkInfo.State.CONNECTED == state) {
                    synchronized (mConnectLock) {
                        mConnectLock.notifyAll();
                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                String currentSsid = getCurrentSSID();
                TPLog.d(TAG, "SUPPLICANT state:" + state.toString() + " connect wifi: "
                        + getCurrentSSID());

                // While joining, the supplicant passes through states in which another SSID is
                // still current; the connect wait goes on through them.
                if (!mSsid.equals(currentSsid)) {
                    TPLog.d(TAG, "current SSID is not the connected id");
                    return;
                }

                // 判断是否存在"ERROR"
                boolean hasError = intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
                // Supplicant broadcasts without an error extra are ignored and the wait goes on.
                if (!hasError) {
                    TPLog.d(TAG, "SUPPLICANT has no error");
                    return;
                }

                int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                TPLog.d(TAG, "EXTRA_SUPPLICANT_ERROR = " + errorCode);
                // Only ERROR_AUTHENTICATING for the target SSID sets the flag; other error codes
                // are logged and the wait goes on. The flag is set and the notify sent under
                // mConnectLock, so doConnect sees the flag as soon as it wakes.
                if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                    TPLog.d(TAG, "mSsid = " + mSsid);
                    TPLog.d(TAG, "WifiInfo's ssid = " + currentSsid);
                    /**
                     * 判断连上的wifi是不是这一个
                     */
                    if (mSsid.equals(currentSsid)) {
                        synchronized (mConnectLock) {
                            mHasAuthError = true;
                            mConnectLock.notifyAll();
                        }
                    }
                }

            }
        }
    }

    /**
     * Receiver that lives as long as the instance and turns Wi-Fi CONNECTED and DISCONNECTED
     * changes into WIFI_MSG_STATE_CHANGED events with reqID WIFI_STATE_CHANGE_BROADCAST_ID. Other
     * states, such as CONNECTING, post nothing.
     */
    private final class WifiStateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.State wifiState = networkInfo.getState();
                    if (NetworkInfo.State.CONNECTED == wifiState) {
                        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                        // The SSID is passed as the broadcast reports it, without
                        // removeDoubleQuotes; the level is bucketed, auth comes from the saved
                        // configuration through getAuth(), and encryption is fixed at
                        // ENCRYPT_NONE.
                        TPWifiScanResult tpWifiInfo = new TPWifiScanResult(wifiInfo.getSSID(),
                                wifiInfo.getBSSID(),
                                TPWifiManager.calculateSignalLevel(wifiInfo.getRssi()), getAuth(),
                                ENCRYPT_NONE);
                        postEvent(WIFI_MSG_STATE_CHANGED, WIFI_STATE_CHANGE_BROADCAST_ID, STATE_CONNECTED, 0,
                                tpWifiInfo);
                    } else if (NetworkInfo.State.DISCONNECTED == wifiState) {
                        postEvent(WIFI_MSG_STATE_CHANGED, WIFI_STATE_CHANGE_BROADCAST_ID, STATE_DISCONNECTED, 0,
                                null);
                    }
                }
            }
        }
    }

}
