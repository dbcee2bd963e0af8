package com.example.broadlinksdkdemo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps device typecodes to type names and back. Names are unique except "MP1", which both MP1
 * typecodes share (BroadlinkAPI routes MP1 strips by that name).
 */
public class DeviceType {

    /**
     * Insertion order decides the reverse lookup. 20149 must stay before 65461 for "MP1" to give
     * 20149.
     */
    private static final Map<Integer, String> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put(10000, "RM1");
        TYPES.put(10002, "RM2");
        TYPES.put(10026, "RM2 Pro Plus");
        TYPES.put(10039, "RM Mini");
        TYPES.put(10119, "RM2 Pro Plus2");
        TYPES.put(10123, "RM2 Pro Plus BL");
        TYPES.put(10127, "RM Mini Shate");
        TYPES.put(10141, "RM2 Pro Plus3");
        TYPES.put(65415, "RM3 Mini");
        TYPES.put(65437, "RM3 Pro");
        TYPES.put(65449, "RM3 Pro Plus");
        TYPES.put(10001, "SP2");
        TYPES.put(10016, "SPMini");
        TYPES.put(10024, "SPMini2");
        TYPES.put(10035, "SPMini-CC");
        TYPES.put(10038, "SPMini Plus");
        TYPES.put(30009, "SP3 Plus");
        TYPES.put(30014, "SP3");
        TYPES.put(30016, "SP3 OEM");
        TYPES.put(30022, "SP3 Mini");
        TYPES.put(30023, "SP3 CC");
        TYPES.put(38009, "SP3S EU");
        TYPES.put(38010, "SP3S US");
        TYPES.put(10004, "A1");
        TYPES.put(10018, "S1");
        TYPES.put(20149, "MP1");
        TYPES.put(65461, "MP1");
        // sensor entries that have no base code mapping in DeviceInfo.displayTypecode
        TYPES.put(90119, "RM2 Pro Plus2 Sensor");
        TYPES.put(90123, "RM2 Pro Plus BL Sensor");
        TYPES.put(90141, "RM2 Pro Plus3 Sensor");
    }

    /**
     * The type name, or null for an unknown typecode.
     */
    public static String getDeviceTypeString(int typecode) {
        return TYPES.get(typecode);
    }

    /**
     * The typecode of a type name (ignoring case), or 0 when unknown. "MP1" gives 20149.
     */
    public static int getDeviceTypeInt(String type) {
        if (type == null) {
            return 0;
        }
        for (Map.Entry<Integer, String> entry : TYPES.entrySet()) {
            // The input is trimmed and case is ignored, e.g. " mp1 " gives 20149.
            if (entry.getValue().equalsIgnoreCase(type.trim())) {
                return entry.getKey();
            }
        }
        return 0;
    }
}
