package us.renlavex.tasker.utils;

import android.content.Context;
import android.util.Pair;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.renlavex.tasker.managers.SettingsManager;

/**
 * The phone's LAN IPv4 addresses.
 */
public class NetworkUtils {

    /**
     * True when some interface that is up, not loopback, has an IPv4 address.
     */
    public static boolean hasValidInterfaceWithIpAddress() {
        return !getIpAddresses().isEmpty();
    }

    /**
     * Every IPv4 address of an up, non-loopback interface, paired with its interface's name.
     */
    public static List<Pair<String, String>> getIpAddresses() {
        List<Pair<String, String>> result = new ArrayList<>();
        try {
            // Any failure, including a null enumeration, returns the addresses collected so far,
            // possibly none.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        result.add(new Pair<>(address.getHostAddress(), networkInterface.getDisplayName()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The LAN IPv4 address to serve on: the one chosen in the settings when an interface still has
     * it, else the first one found; null when there is none.
     */
    public static String getIPAddress(Context context) {
        List<Pair<String, String>> addresses = getIpAddresses();
        String preferred = SettingsManager.getInstance(context).getDefaultIpAddress();

        if (preferred != null) {
            for (Pair<String, String> address : addresses) {
                // The chosen address must match an interface address string exactly.
                if (preferred.equals(address.first)) {
                    return preferred;
                }
            }
        }

        // The first address in interface enumeration order.
        return addresses.isEmpty() ? null : addresses.get(0).first;
    }
}
