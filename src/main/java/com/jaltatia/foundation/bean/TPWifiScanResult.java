/*
 * Serializable holder for one Wi-Fi network. The constructor sets the scan data (SSID, BSSID,
 * signal strength, auth and encryption values), and the connection details (password, IP, netmask,
 * gateway, hidden flag) are set later through setters. The object is mutable, with no checks on
 * any value.
 */
package com.jaltatia.foundation.bean;

import java.io.Serializable;

public class TPWifiScanResult implements Serializable{

    /**
     * A fixed serialVersionUID keeps stored or passed instances readable across builds, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String mSsid;
    private String mPassword;
    private String mBssid;
    private int mRssi;
    private int mAuth;
    private int mEncryption;
    private String mNetmask;
    private String mGateway;
    private boolean mIsHidden;
    private String mIp;

    /**
     * Password, IP, netmask and gateway stay null until their setters are called.
     */
    public TPWifiScanResult(String SSID, String BSSID, int rssi, int authAlg, int encAlg) {
        this.mSsid = SSID;
        this.mBssid = BSSID;
        this.mRssi = rssi;
        this.mAuth = authAlg;
        this.mEncryption = encAlg;
        // A network counts as visible until setHidden(true) marks it hidden.
        mIsHidden = false;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    public String getIp() {
        return mIp;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String ssid) {
        this.mSsid = ssid;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pwd) {
        this.mPassword = pwd;
    }

    public String getBssid() {
        return mBssid;
    }

    public void setBssid(String bssid) {
        this.mBssid = bssid;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        this.mRssi = rssi;
    }

    public int getAuth() {
        return mAuth;
    }

    public void setAuth(int auth) {
        this.mAuth = auth;
    }

    public int getEncryption() {
        return mEncryption;
    }

    public void setEncryption(int encryption) {
        this.mEncryption = encryption;
    }

    public String getNetmask() {
        return mNetmask;
    }

    public void setNetmask(String netmask) {
        this.mNetmask = netmask;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        this.mGateway = gateway;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setHidden(boolean isHidden) {
        mIsHidden = isHidden;
    }

    @Override
    public String toString() {
        // mIp and mIsHidden are not printed, so two results that differ only in these fields give
        // the same string.
        return "TPWifiScanResult{" +
                "mSsid='" + mSsid + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mBssid='" + mBssid + '\'' +
                ", mNetmask='" + mNetmask + '\'' +
                ", mGateway='" + mGateway + '\'' +
                ", mRssi=" + mRssi +
                ", mAuth=" + mAuth +
                ", mEncryption=" + mEncryption +
                '}';
    }
}
