/*
 * Keeps a per-device auth key, id string and IP address in the CacheManager string cache. Each
 * entry's key is a fixed prefix plus the MAC with colons stripped, so "AA:BB:CC:DD:EE:FF" and
 * "AABBCCDDEEFF" reach the same entry. The getters fall back to defaults when nothing usable is
 * stored. The save methods store values unchecked, and the length checks happen only on read.
 */
package com.example.broadlinksdkdemo;

import com.parse.codec.binary.Hex;

import us.renlavex.tasker.managers.CacheManager;

public class BroadlinkAPIAuth {
    /**
     * Returns true only when the stored key has at least 32 characters and the stored id has
     * exactly 8, both counted after trimming.
     */
    public static boolean hasAuthKeyForMac(String mac) {
        if (mac == null) {
            return false;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }

        String keyKey = "broadlink_full_auth_key_"+mac;
        String authKey = CacheManager.getStringCacheData(keyKey);

        // 32 hex characters decode to the 16 bytes of the default key.
        if (authKey == null || authKey.trim().length() < 32) {
            return false;
        }

        String idKey = "broadlink_full_id_key_"+mac;
        String storedId = CacheManager.getStringCacheData(idKey);

        return storedId != null && storedId.trim().length() == 8;
    }

    // Default key used when no key is stored for a device
    public static byte[] initialKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    public static byte[] getAuthKeyForMac(String mac) {
        if (mac == null) {
            return initialKey;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }
        String keyKey = "broadlink_full_auth_key_"+mac;
        String authKey = CacheManager.getStringCacheData(keyKey);

        if (authKey == null || authKey.trim().length() < 32) {
            return initialKey;
        }
        else {
            // Every fallback returns the shared static array itself, so a caller that writes into
            // the result changes the default for all later calls.
            byte[] decodedKey = initialKey;
            try {
                // Odd-length or non-hex input makes decodeHex throw, and the catch falls back to
                // the default key.
                decodedKey = Hex.decodeHex(authKey.toCharArray());
            } catch (Exception e) {
                e.printStackTrace();
                decodedKey = initialKey;
            }
            
            return decodedKey;
        }
    }

    public static void saveAuthKeyForMac(String mac, String authKey) {
        if (authKey == null || mac == null) {
            return;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }
        String keyKey = "broadlink_full_auth_key_"+mac;
        CacheManager.saveStringCacheData(keyKey, authKey);
    }

    public static void clearAuthKeyForMac(String mac) {
        if (mac == null) {
            return;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }
        String keyKey = "broadlink_full_auth_key_"+mac;
        CacheManager.removeObjectCacheData(keyKey);
    }

    /**
     * Returns "00000000" for a null MAC or for a missing or empty stored id.
     */
    public static String getIdStringForMac(String mac) {
        String idString = "00000000";

        if (mac == null) {
            return idString;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }

        String idKey = "broadlink_full_id_key_"+mac;
        String storedId = CacheManager.getStringCacheData(idKey);

        if (storedId != null && !storedId.isEmpty()) {
            idString = storedId;
        }

        return idString;
    }

    public static void saveIdStringForMac(String mac, String idString) {
        if (mac == null) {
            return;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }

        String idKey = "broadlink_full_id_key_"+mac;
        CacheManager.saveStringCacheData(idKey, idString);
    }

    public static void clearIdStringForMac(String mac) {
        if (mac == null) {
            return;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }

        String idKey = "broadlink_full_id_key_"+mac;
        CacheManager.removeObjectCacheData(idKey);
    }

    /**
     * The device must be non-null. The cached IP takes precedence, and lanaddr is used only when
     * the cache has nothing or an empty string.
     */
    public static String getIpStringForDevice(DeviceInfo deviceInfo) {
        String theAddr = getIpStringForMac(deviceInfo.mac);

        if ((theAddr == null || theAddr.isEmpty()) && deviceInfo.lanaddr != null && deviceInfo.lanaddr.trim().length() > 0) {
            theAddr = deviceInfo.lanaddr.trim();
        }

        if (theAddr != null && theAddr.contains(":")) {
            int colonIdx = theAddr.indexOf(':');
            theAddr = theAddr.substring(0, colonIdx);
        }
        return theAddr;
    }

    public static String getIpStringForMac(String mac) {
        if (mac == null) {
            return null;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }

        String ipKey = "broadlink_full_ip_key_"+mac;
        return CacheManager.getStringCacheData(ipKey);
    }

    public static void saveIpStringForMac(String mac, String ipString) {
        // Empty values are ignored and leave any earlier address in place.
        if (mac == null || ipString == null || ipString.trim().length() == 0) {
            return;
        }

        if (mac.contains(":")) {
            mac = mac.replaceAll(":", "");
        }

        String ipKey = "broadlink_full_ip_key_"+mac;
        CacheManager.saveStringCacheData(ipKey, ipString);
    }

}
