/*
 * Treats the device as connected when any network interface is up and is not loopback; it does not
 * test whether any host can be reached.
 */
package com.valtavel.khaled.elrrashed;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class ConnectivityChecker {

    /**
     * True when this device has a network interface that is up and is not the loopback one.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces at all.
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if (networkInterface.isUp() && !networkInterface.isLoopback())
                        return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be read: counts as not connected.
        }
        return false;
    }
}
