package com.velvetec.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velvetec.util.WeakContext;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The device's network identity.
 */
public class NetInfoManager {

    /**
     * @return the Wi-Fi MAC address (AA:BB:...), from the wlan0 interface or else the Wi-Fi
     *         service; "" when neither gives one
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceMACAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            // fall back to the Wi-Fi service
        }
        WifiManager wifi = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac.toUpperCase();
    }
}
