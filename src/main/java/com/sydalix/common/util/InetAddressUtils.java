/*
 * Checks whether a host answers within a fixed 3000 ms, resolving its name first.
 */
package com.sydalix.common.util;

import java.io.IOException;
import java.net.InetAddress;

public class InetAddressUtils {
    private static final int TIMEOUT_MS = 3000;

    private InetAddressUtils() {
    }

    /**
     * True when the host answers within three seconds. A null host, an unknown name or any I/O
     * error counts as unreachable.
     */
    public static boolean isReachable(String host) {
        if (host == null) {
            return false;
        }
        try {
            // UnknownHostException is an IOException, so a name that cannot be resolved also lands
            // in the catch. The name lookup itself is not covered by the timeout.
            return InetAddress.getByName(host).isReachable(TIMEOUT_MS);
        } catch (IOException e) {
            LogU.e("isReachable " + host + " failed: " + e.getMessage());
            return false;
        }
    }
}
