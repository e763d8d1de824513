/*
 * Fills a ConnectionInfo with the active network's connected state, its type name and its
 * downstream bandwidth, plus the first non-loopback address found on any interface. Each part is
 * set only when Android reports it, so missing network data leaves that setter uncalled and the
 * call still returns.
 */
package io.renlerex.emergent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reads the device's network state.
 */
public class Connectivity {

    public static ConnectionInfo getConnectionInfo(Context context) {
        ConnectionInfo info = new ConnectionInfo();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, isConnected is false and the type name is skipped.
        info.setIsConnected(network != null && network.isConnected());
        if (network != null) {
            info.setNetworkType(network.getTypeName());
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (capabilities != null) {
            // A link reported as 10000 gives the string "10000 kbps".
            info.setNetworkSpeed(capabilities.getLinkDownstreamBandwidthKbps() + " kbps");
        }
        info.setIpAddress(ipAddress());
        return info;
    }

    /**
     * The first address of the device's network interfaces that is not a loopback one.
     */
    private static String ipAddress() {
        try {
            // The order is whatever the interface list returns, so the address may be IPv4 or
            // IPv6; any exception, including one from a null interface list, gives null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Could not read network interfaces", e);
        }
        return null;
    }
}
