/*
 * Reads the DHCP gateway of the current Wi-Fi network and renders it as dotted IPv4 text.
 */
package com.sydalix.common.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Returns the gateway of the current Wi-Fi network as dotted IPv4 text, or null when there is
     * no Wi-Fi service or DHCP info. DhcpInfo stores the address with its first octet in the
     * lowest byte. getDhcpInfo is deprecated from API 31 but still answers for the current
     * Wi-Fi network.
     */
    @SuppressWarnings("deprecation")
    public static String getGatewayIp(Context context) {
        if (context == null) {
            return null;
        }
        // The application context is used for the Wi-Fi service, since a WifiManager taken from an
        // activity context can leak that activity on older platform versions.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return null;
        }
        int gateway = dhcpInfo.gateway;
        return (gateway & 0xFF) + "."
                + ((gateway >> 8) & 0xFF) + "."
                + ((gateway >> 16) & 0xFF) + "."
                + ((gateway >> 24) & 0xFF);
    }
}
