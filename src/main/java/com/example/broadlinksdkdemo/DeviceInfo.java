/*
 * Models one device as a database row keyed by its colon-separated MAC, as a Parcelable and as
 * JSON or map payloads, built from the device list or from a JsonDevice. update merges a newly
 * discovered record into a stored one: a timestamped reading is taken only when its timestamp is
 * positive, and a string only when it is non-null. The numeric typecode drives most behaviour.
 * getType lazily fills it from the stored type string, displayTypecode folds sensor copies made by
 * cloneForSensor (base code plus 80000) back to base codes, and the check* predicates choose
 * support, web URLs and label suffixes. Readings carry unix-second timestamps, and the *String
 * formatters hide any reading 300 seconds old or older.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.HashMap;

import us.renlavex.tasker.R;

/**
 * Jackson skips unknown JSON properties instead of failing. The class is also its own Comparator,
 * ordering by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = DeviceInfo.DatabaseConstants.TABLE_NAME)
public class DeviceInfo implements Comparator<DeviceInfo>, Cloneable, Parcelable {

    /**
     * Column names referenced by the DatabaseField annotations below. Changing a value renames the
     * column, so rows in an existing table would no longer map onto the field.
     */
    static final class DatabaseConstants {
        static final String TABLE_NAME = "device_info";
        static final String FIELD_MAC = "mac";
        static final String FIELD_LANADDR = "lanaddr";
        static final String FIELD_TYPECODE = "typecode";
        static final String FIELD_TYPE = "type";
        static final String FIELD_NAME = "name";
        static final String FIELD_KEY = "key";

        static final String FIELD_TEMPERATURE = "temperature";
        static final String FIELD_PASSWORD = "password";
        static final String FIELD_SUBDEVICE = "subdevice";
        static final String FIELD_ID = "id";

        static final String FIELD_ONOFFSTATUS = "onoffstatus";
        static final String FIELD_CCLIGHTONOFFSTATUS = "cclightonoffstatus";
        static final String FIELD_CURRENTPOWER = "currentpower";
        static final String FIELD_CURRENTPOWERTIMESTAMP = "currentpowertimestamp";
        static final String FIELD_STATUSTIMESTAMP = "statustimestamp";
        static final String FIELD_ONOFFSTATUSTIMESTAMP = "onoffstatustimestamp";
        static final String FIELD_CCLIGHTONOFFSTATUSTIMESTAMP = "cclightonoffstatustimestamp";
        static final String FIELD_TEMPERATURETIMESTAMP = "temperaturetimestamp";

        static final String FIELD_BSSID = "bssid";
        static final String FIELD_SSID = "ssid";
        static final String FIELD_FIRMWARE = "firmware";
        static final String FIELD_STATUS = "status";
        static final String FIELD_RENAMED = "renamed";
        static final String FIELD_DELETED = "deleted";
        static final String FIELD_BRIDGES = "bridges";
        static final String FIELD_FRIENDLYBRIDGESSTRING = "friendlybridgesstring";
        static final String FIELD_ONLINE = "online";

        static final String FIELD_A1STATUS = "a1status";
        static final String FIELD_S1STATUS = "s1status";

        static final String FIELD_ONURL = "onurl";
        static final String FIELD_OFFURL = "offurl";
    }

    /**
     * Raw type string, used only to derive typecode when typecode is still 0 (see getType).
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_TYPE) private String type;
    /**
     * Values offset by 80000 from a base code mark sensor copies made by cloneForSensor;
     * displayTypecode maps the listed ones back.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_TYPECODE) public int typecode;
    /**
     * Primary key. The JsonDevice constructor stores it in colon form, e.g. "a1b2c3d4e5f6" becomes
     * "a1:b2:c3:d4:e5:f6", so lookups must use the same form.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_MAC, id = true) public String mac;
    @DatabaseField(columnName = DatabaseConstants.FIELD_NAME) public String name;
    @DatabaseField(columnName = DatabaseConstants.FIELD_KEY) public String key;
    @DatabaseField(columnName = DatabaseConstants.FIELD_FIRMWARE) public String firmware;
    /**
     * A value of -999 is treated as "no reading" by temperatureString.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_TEMPERATURE) public float temperature;
    @DatabaseField(columnName = DatabaseConstants.FIELD_TEMPERATURETIMESTAMP) public long temperatureTimestamp; // unix-timestamp seconds

    @DatabaseField(columnName = DatabaseConstants.FIELD_ONOFFSTATUS) public int onOffStatus; // 1 for on and 0 for off, -1 for unsupported/not set
    @DatabaseField(columnName = DatabaseConstants.FIELD_ONOFFSTATUSTIMESTAMP) public long onOffStatusTimestamp; // unix-timestamp seconds

    @DatabaseField(columnName = DatabaseConstants.FIELD_CCLIGHTONOFFSTATUS) public int ccLightOnOffStatus; // 1 for on and 0 for off, -1 for unsupported/not set
    @DatabaseField(columnName = DatabaseConstants.FIELD_CCLIGHTONOFFSTATUSTIMESTAMP) public long ccLightOnOffStatusTimestamp; // unix-timestamp seconds

    /**
     * A negative value is treated as "no reading" by currentPowerString.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_CURRENTPOWER) public float currentPower;
    @DatabaseField(columnName = DatabaseConstants.FIELD_CURRENTPOWERTIMESTAMP) public long currentPowerTimestamp; // unix-timestamp seconds

    @DatabaseField(columnName = DatabaseConstants.FIELD_LANADDR) public String lanaddr;

    @DatabaseField(columnName = DatabaseConstants.FIELD_BSSID) public String bssid;
    @DatabaseField(columnName = DatabaseConstants.FIELD_SSID) public String ssid;
    @DatabaseField(columnName = DatabaseConstants.FIELD_STATUS) public String status;
    @DatabaseField(columnName = DatabaseConstants.FIELD_STATUSTIMESTAMP) public long statusTimestamp; // unix-timestamp seconds
    /**
     * Never set directly from outside; updateStatus derives it from the status string, and update
     * copies it together with the status.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_ONLINE) private boolean online;

    @DatabaseField(columnName = DatabaseConstants.FIELD_BRIDGES) public String bridges;
    @DatabaseField(columnName = DatabaseConstants.FIELD_FRIENDLYBRIDGESSTRING) public String friendlyBridgesString;

    @DatabaseField(columnName = DatabaseConstants.FIELD_PASSWORD) public int password;
    @DatabaseField(columnName = DatabaseConstants.FIELD_SUBDEVICE) public int subdevice;
    /**
     * update copies only positive ids, and jsonString replaces a non-positive id with 1.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_ID) public long id;
    /**
     * update can clear this flag but never sets it.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_DELETED) public boolean deleted;
    /**
     * Once true, the stored name is replaced only by an incoming record that is also marked
     * renamed.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_RENAMED) public boolean renamed;

    /**
     * Excluded from Jackson JSON, but still stored in the database and written to the parcel.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_ONURL) @JsonIgnore public String onUrl;
    @DatabaseField(columnName = DatabaseConstants.FIELD_OFFURL) public String offUrl;

    /**
     * Not a database column and not parcelled, so it is true only on instances built from a
     * JsonDevice whose lock is nonzero; it feeds specialInstructions.
     */
    public boolean locked;

    /**
     * These status objects are neither persisted nor parcelled. clone shares them by reference
     * through the shallow super.clone.
     */
    public A1Status a1status;
    public S1Status s1status;
    public MP1Status mp1status;

    /**
     * No-argument constructor used by ORMLite to create rows, and by clone as its fallback.
     */
    public DeviceInfo() { }

    /**
     * The JsonDevice must have a non-null publicKey list; an empty list yields an empty key
     * string.
     */
    DeviceInfo(JsonDevice jsonDevice) {
        this.id = jsonDevice.id;
        this.password = jsonDevice.password;
        this.subdevice = jsonDevice.subDevice;
        this.name = jsonDevice.name;
        this.typecode = jsonDevice.type;
        this.locked = jsonDevice.lock != 0;

        String key_hex_string = "";
        // Each key integer is turned into hex by StringUtil and appended with no separator, in
        // list order.
        for (Integer key_piece : jsonDevice.publicKey) {
            key_hex_string += StringUtil.decimalToHexString(key_piece);
        }
        this.key = key_hex_string;

        // Splits the bare MAC into two-character pieces so they can be joined with colons; an odd
        // length leaves a one-character last piece.
        String[] mac = splitByNumber(jsonDevice.mac, 2);
        this.mac = TextUtils.join(":", mac);
    }

    /**
     * Merges a freshly read record into this stored one. Type, password and subdevice always
     * follow the incoming record; everything else is guarded, so missing data never erases stored
     * data.
     */
    public void update(DeviceInfo device){
        this.password = device.password;
        this.subdevice = device.subdevice;
        this.typecode = device.typecode;

        // Name rule: an incoming rename always wins and becomes sticky. With neither side renamed,
        // the incoming name replaces the stored one. With only the stored side renamed, the local
        // name is kept.
        if (device.renamed) {
            this.name = device.name;
            this.renamed = true;
        }

        if (!this.renamed && !device.renamed) {
            this.name = device.name;
        }

        // A rediscovered device is revived, but an incoming deleted flag never deletes a stored
        // device.
        if (this.deleted && !device.deleted) {
            this.deleted = false;
        }

        if (device.id > 0) {
            this.id = device.id;
        }

        // Each reading is copied together with its timestamp, so value and time stay paired; a
        // zero timestamp means the incoming record never read that value.
        if (device.temperatureTimestamp > 0) {
            this.temperature = device.temperature;
            this.temperatureTimestamp = device.temperatureTimestamp;
        }

        // online travels with the status, because both are set together by updateStatus.
        if (device.statusTimestamp > 0) {
            this.status = device.status;
            this.statusTimestamp = device.statusTimestamp;
            this.online = device.online;
        }

        if (device.onOffStatusTimestamp > 0) {
            this.onOffStatus = device.onOffStatus;
            this.onOffStatusTimestamp = device.onOffStatusTimestamp;
        }

        if (device.currentPowerTimestamp > 0) {
            this.currentPower = device.currentPower;
            this.currentPowerTimestamp = device.currentPowerTimestamp;
        }

        // From here on, null fields in the incoming record leave the stored values untouched.
        if (device.key != null) {
            this.key = device.key;
        }

        if (device.mac != null) {
            this.mac = device.mac;
        }

        if (device.lanaddr != null) {
            this.lanaddr = device.lanaddr;
        }

        if (device.bssid != null) {
            this.bssid = device.bssid;
        }

        if (device.ssid != null) {
            this.ssid = device.ssid;
        }

        if (device.firmware != null) {
            this.firmware = device.firmware;
        }

        if (device.bridges != null) {
            this.bridges = device.bridges;
        }

        if (device.friendlyBridgesString != null) {
            this.friendlyBridgesString = device.friendlyBridgesString;
        }
    }

    /**
     * super.clone already copies every field shallowly, since the class is Cloneable. The explicit
     * assignments only matter in the fallback branch, where a new instance receives just the
     * fields assigned below.
     */
    @Override
    public DeviceInfo clone() {
        DeviceInfo result;
        try {
            result = (DeviceInfo)super.clone();
        }catch(CloneNotSupportedException e)  {
            result = new DeviceInfo();
        }

        result.mac = this.mac;
        result.lanaddr = this.lanaddr;
        result.typecode = this.typecode;
        result.name = this.name;
        result.key = this.key;
        result.firmware = this.firmware;

        result.ssid = this.ssid;
        result.bssid = this.bssid;

        result.status = this.status;
        result.statusTimestamp = this.statusTimestamp;
        result.temperature = this.temperature;
        result.temperatureTimestamp = this.temperatureTimestamp;

        result.onOffStatus = this.onOffStatus;
        result.onOffStatusTimestamp = this.onOffStatusTimestamp;

        result.currentPower = this.currentPower;
        result.currentPowerTimestamp = this.currentPowerTimestamp;

        result.password = this.password;
        result.id = this.id;
        result.subdevice = this.subdevice;

        result.deleted = this.deleted;
        result.renamed = this.renamed;

        result.bridges = this.bridges;
        result.friendlyBridgesString = this.friendlyBridgesString;

        return result;
    }

    /**
     * Makes the sensor copy of a device by adding 80000 to its code, e.g. 10001 becomes 90001.
     * That code passes checkSensorDevice and checkCanGetCurrentPower, and displayTypecode shows it
     * as 10001 again.
     */
    public DeviceInfo cloneForSensor() {
        DeviceInfo result = clone();
        result.typecode = this.typecode + 80000;

        return result;
    }

    /**
     * Label suffix for sensor copies, and empty for anything else. The order of the checks
     * matters: 145461 takes the MP1 branch first, 90026 gives " Temperature", 90001 gives " Power
     * & On/Off Status", and 10004 matches no capability and gets "".
     */
    private String additionalName() {
        if (!checkSensorDevice()) { return ""; }

        if (checkMP1SensorDevice()) {
            return " On/Off Status";
        } else if (checkCanGetTemperature()) {
            return " Temperature";
        } else if (checkCanGetCurrentPower()) {
            return " Power & On/Off Status";
        } else if (checkCanGetOnOffStatus()) {
            return " On/Off Status";
        }

        return "";
    }

    /**
     * Code 10119 takes precedence over the locked hint; null means no instructions.
     */
    public String specialInstructions(Context context) {
        if (typecode == 10119) {
            return context.getString(R.string.special_instruction_full_10019);
        } else if (locked) {
            return context.getString(R.string.special_instruction_unlock);
        }

        return null;
    }

    /**
     * Only code 10119 has a companion resource here; null otherwise.
     */
    public String specialInstructionsUrl(Context context) {
        if (typecode == 10119) {
            return context.getString(R.string.special_instruction_full_10019_copy);
        }

        return null;
    }

    /**
     * Case-sensitive String order; both names must be non-null, or compareTo throws.
     */
    @Override
    public int compare(DeviceInfo lhs, DeviceInfo rhs) {
        return lhs.name.compareTo(rhs.name);
    }

    /**
     * Ready-made orderings that can be reversed with decending or chained with getComparator.
     */
    public enum DeviceInfoComparator implements Comparator<DeviceInfo>{
        NAME_SORT{
            public int compare(DeviceInfo left, DeviceInfo right){
                return left.name.compareTo(right.name);
            }
        },
        TYPE_SORT {
            public int compare(DeviceInfo left, DeviceInfo right){
                // Compares the raw typecode, not displayTypecode, so sensor copies (base plus
                // 80000) sort after every base device.
                return (left.typecode == right.typecode ? 0 : (left.typecode < right.typecode ? -1 : 1));
            }};

        /**
         * Reverses another comparator by negating its result.
         */
        public static Comparator<DeviceInfo> decending(final Comparator<DeviceInfo> other) {
            return new Comparator<DeviceInfo>() {
                public int compare(DeviceInfo o1, DeviceInfo o2) {
                    return -1 * other.compare(o1, o2);
                }
            };
        }

        /**
         * Applies the options in order and returns the first nonzero result. For example,
         * getComparator(TYPE_SORT, NAME_SORT) sorts by code, then by name within a code. With no
         * options, every pair compares equal.
         */
        public static Comparator<DeviceInfo> getComparator(final DeviceInfoComparator... multipleOptions){
            return new Comparator<DeviceInfo>(){
                public int compare(DeviceInfo o1, DeviceInfo o2){
                    for (DeviceInfoComparator option : multipleOptions){
                        int result = option.compare(o1, o2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            };
        }
    }

    /**
     * Stamps the status with the current time in seconds. A positive timestamp is what lets update
     * accept it and getFriendlyStatus report it. Four status values, compared ignoring case, count
     * as online; null counts as offline.
     */
    public void updateStatus(String status) {
        this.status = status;
        this.statusTimestamp = System.currentTimeMillis() / 1000;
        this.online = status != null && (status.equalsIgnoreCase("LOCAL") || status.equalsIgnoreCase("REMOTE") || status.equalsIgnoreCase("ONLINE") || status.equalsIgnoreCase("LAN"));
    }

    /**
     * Returns null if no status has ever been stamped. The support check runs before the status is
     * read, and an unrecognised status string also yields null.
     */
    public String getFriendlyStatus(boolean isTasker) {
        if (statusTimestamp <= 0) {
            return null;
        }

        if (!checkSupported(isTasker)) {
            return "Device is currently not supported";
        }

        if (status == null) {
            return "Unknown device status";
        } else if (status.equalsIgnoreCase("NOT_INIT")) {
            return "Device is not initialized";
        } else if (status.equalsIgnoreCase("LOCAL") ||status.equalsIgnoreCase("LAN")) {
            return "Device is currently within your LAN network";
        } else if (status.equalsIgnoreCase("REMOTE") || status.equalsIgnoreCase("ONLINE")) {
            return "Accessible from outside of your LAN network only if 3G Bridge is activated";
        } else if (status.equalsIgnoreCase("OFFLINE")) {
            return "Device is not in your LAN network";
        }

        return null;
    }

    /**
     * The first call on a record with typecode 0 fills typecode from the type string, so methods
     * that read typecode directly may see 0 until this or checkSupported has run. The returned
     * name is for the display code, so 90001 is named as 10001.
     */
    public String getType() {
        if (typecode != 0) {
            return DeviceType.getDeviceTypeString(displayTypecode());
        }

        if (type != null && type.length() > 0) {
            typecode = DeviceType.getDeviceTypeInt(type);
        }

        return DeviceType.getDeviceTypeString(displayTypecode());
    }

    /**
     * Sets only typecode; the type string field itself is left unchanged.
     */
    public void setType(String type) {
        if (type != null && type.length() > 0) {
            typecode = DeviceType.getDeviceTypeInt(type);
        }
    }

    /**
     * A blank or whitespace-only bridges string counts as no bridges.
     */
    public boolean checkHasBridges() {
        return bridges != null && bridges.trim().length() > 0;
    }

    /**
     * Replaces the whole id string rather than appending to it.
     */
    public void updateAllBridges(String devicesIds) {
        this.bridges = devicesIds;
    }

    public void clearBridges() {
        this.bridges = null;
    }

    public boolean isOnline() { return online; }

    /**
     * Adds to the given object, or to a new one when null, and returns it. type is the name from
     * getType, lock is always false, and mac is written even when null, while name and key are
     * added only when set.
     */
    public JsonObject addDeviceJsonParams(JsonObject params) {

        if (params == null) { params = new JsonObject(); }

        String type = getType();

        params.addProperty("mac", this.mac);
        params.addProperty("type", type);

        params.addProperty("lock", false);
        params.addProperty("password", this.password);
        params.addProperty("id", this.id);
        params.addProperty("subdevice", this.subdevice);

        if (name != null) {
            params.addProperty("name", this.name);
        }

        if (key != null) {
            params.addProperty("key", this.key);
        }

        return params;
    }

    /**
     * Side effect: a non-positive id is replaced with 1 on this instance. type is written as the
     * numeric display code, so a sensor copy sends its base code.
     */
    public String jsonString() {
        if (id <= 0) { id = 1; }

        JsonObject params = new JsonObject();
        params.addProperty("id", id);
        params.addProperty("password", password);
        params.addProperty("subdevice", subdevice);
        params.addProperty("type", displayTypecode());

        if (mac != null) {
            params.addProperty("mac", mac);
        }

        if (key != null) {
            params.addProperty("key", key);
        }

        if (lanaddr != null) {
            params.addProperty("lanaddr", lanaddr);
        }

        return params.toString();
    }

    /**
     * Returns ceil(length / chunkSize) pieces. For example, "aabbccddeef" (length 11) with size 2
     * gives 5 + 1 = 6 pieces, the last being "f". An empty string gives an empty array; null input
     * or size of 0 or less gives null.
     */
    private String[] splitByNumber(String s, int chunkSize)
    {
        if (s == null || chunkSize <= 0) {
            return null;
        }
        int chunkCount = s.length() / chunkSize + (s.length() % chunkSize > 0 ? 1 : 0);
        String[] returnVal = new String[chunkCount];
        for (int i = 0, c = 0, l = s.length(); i < l; c++, i += chunkSize)
            returnVal[c] = s.substring(i, Math.min(l, i + chunkSize));
        return returnVal;
    }

    /**
     * Name, MAC and firmware, with no temperature.
     */
    public String displayString() {
        return displayString(true, true, true, false, false);
    }

    /**
     * Builds up to four lines: name with sensor suffix; type name, display code, optional firmware
     * and optional temperature; IP if known; MAC if asked. For example: name, "\n", type, "
     * (10026) • F/W: v" and the firmware.
     */
    public String displayString(boolean includeName, boolean includeMac, boolean includeFirmware, boolean includeTemperature, boolean useFahrenheit) {
        String name_type = "";
        // A blank name is skipped, and so is one equal, ignoring case, to this fixed string,
        // leaving the type line first.
        if (includeName && name != null && name.trim().length() > 0 && !name.equalsIgnoreCase("智能插座")) {
            name_type += name + additionalName();
        }

        if (name_type.length() > 0) {
            name_type += "\n";
        }

        String type = getType();
        if (type == null || type.trim().length() <= 0) { type = "Unknown"; }

        name_type += type;
        name_type += " (" + displayTypecode() + ")";

        // Firmware reported as "fail" is left out.
        if (includeFirmware && firmware != null && firmware.length() > 0 && !firmware.equals("fail")) {
            name_type += " • F/W: v" + firmware.trim();
        }

        if (includeTemperature) {
            long currentTimestamp = System.currentTimeMillis()/1000;
            // Temperature appears only while the reading is less than 300 seconds old.
            if (temperatureTimestamp > 0 && currentTimestamp - temperatureTimestamp < 300) {
                name_type += " • " + temperatureString(useFahrenheit);
            }
        }

        String result = name_type;
        if (lanaddr != null && lanaddr.length() > 0) {
            result += "\nIP: " + lanaddr;
        }

        if (includeMac) {
            result += "\nMAC: " + mac;
        }

        return result;
    }

    /**
     * Single-line name and type joined by " • ", with MAC on a second line. Unlike displayString,
     * no name is filtered out, and an empty type name is left out entirely.
     */
    public String displayStringForPicker() {
        String name_type = "";
        if (name != null && name.trim().length() > 0) {
            name_type += name + additionalName();
        }

        if (name_type.length() > 0) {
            name_type += " • ";
        }

        String type = getType();
        if (type != null && type.length() > 0) {
            name_type += type;
            name_type += " (" + displayTypecode() + ")";
        }

        return name_type + "\nMAC: " + mac;
    }

    /**
     * Maps each listed offset code back to its base code (90002 to 10002, 145461 to 65461, 110016
     * to 30016, and so on, each 80000 lower). Any code not listed is returned unchanged.
     */
    public int displayTypecode() {
        int type = typecode;

        if (type == 90002) {
            type = 10002;
        }

        if (type == 90026) {
            type = 10026;
        }

        if (type == 90001) {
            type = 10001;
        }

        if (type == 90016) {
            type = 10016;
        }

        if (type == 90038) {
            type = 10038;
        }

        if (type == 90024) {
            type = 10024;
        }

        if (type == 90035) {
            type = 10035;
        }

        if (type == 145461) {
            type = 65461;
        }

        if (type == 100149) {
            type = 20149;
        }

        if (type == 110016) {
            type = 30016;
        }

        if (type == 110014) {
            type = 30014;
        }

        if (type == 110022) {
            type = 30022;
        }

        if (type == 110009) {
            type = 30009;
        }

        if (type == 118010) {
            type = 38010;
        }

        if (type == 118009) {
            type = 38009;
        }

        if (type == 110023) {
            type = 30023;
        }

        return type;
    }

    /**
     * Uses the name only if it is non-blank and StringUtil judges it English-only; otherwise uses
     * the type name.
     */
    public String nameForAlexa() {
        boolean hasName = name != null && name.trim().length() > 0 && StringUtil.containsEnglishOnly(name);
        return hasName ? name : getType();
    }

    /**
     * mac, raw typeCode, type name and renamed are always present, and name and lanaddr are added
     * when set. Action URLs are added only for a non-blank prefix. Each matching predicate adds
     * its own keys, so one device can get several groups, e.g. prefix + "/status?deviceMac=" +
     * mac.
     */
    public HashMap<String, Object> cleanHashMapForDisplayWeb(String prefixHost) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("mac", mac);
        result.put("typeCode", typecode);
        result.put("type", getType());
        result.put("renamed", renamed);

        if (name != null) {
            result.put("name", name);
        }

        if (lanaddr != null) {
            result.put("lanaddr", lanaddr);
        }

        if (prefixHost == null || prefixHost.trim().length() <= 0) { return result; }

        if (checkOnOffDevice()) {
            result.put("onUrl", prefixHost + "/send?deviceMac=" + mac + "&on=true");
            result.put("offUrl", prefixHost + "/send?deviceMac=" + mac + "&off=true");
            result.put("statusUrl", prefixHost + "/status?deviceMac=" + mac);
        }

        if (checkCanGetCurrentPower()) {
            result.put("currentPowerUrl", prefixHost + "/current_power?deviceMac=" + mac);
        }

        if (checkCanGetTemperature()) {
            result.put("temperatureUrl", prefixHost + "/temperature?deviceMac=" + mac);
        }

        if (checkCanSendCodeDevice()) {
            result.put("learnUrl", prefixHost + "/study?deviceMac=" + mac);
            result.put("learntCodeUrl", prefixHost + "/get_code?deviceMac=" + mac + "&name=New_Learnt_Code");
        }

        if (checkA1Device()) {
            result.put("a1_status", prefixHost + "/a1_status?deviceMac=" + mac);
        }

        if (checkS1Device()) {
            result.put("s1_status", prefixHost + "/s1_status?deviceMac=" + mac);
            result.put("s1_cancel", prefixHost + "/s1_cancel?deviceMac=" + mac);
        }

        if (checkMP1Device()) {
            result.put("mp1_status", prefixHost + "/mp1_status?deviceMac=" + mac);
            result.put("allOnUrl", prefixHost + "/mp1_control?deviceMac=" + mac + "&s1=on&s2=on&s3=on&s4=on");
            result.put("allOffUrl", prefixHost + "/mp1_control?deviceMac=" + mac + "&s1=off&s2=off&s3=off&s4=off");
        }

        return result;
    }

    /**
     * Defaults to the stricter, non-Tasker rule.
     */
    public boolean checkSupported() { return checkSupported(false); }

    /**
     * Base codes are always supported. 10004 and the offset sensor codes are accepted only when
     * isTasker is true, so 90001 is supported in Tasker but not elsewhere.
     */
    public boolean checkSupported(boolean isTasker) {
        // resolves typecode from the stored type string when it is not set yet
        getType();

        return typecode == 10039 || typecode == 10127 || typecode == 10026 || typecode == 10119 || typecode == 10123 || typecode == 65437 ||
                typecode == 65449 || typecode == 10141 || typecode == 65415 || typecode == 10002 || typecode == 10000 ||
                typecode == 10001 || typecode == 10016 || typecode == 10035 || typecode == 10038 || typecode == 10024 ||
                typecode == 65461 || typecode == 20149 || typecode == 30016 || typecode == 30014 || typecode == 30022 || typecode == 30009 ||
                typecode == 38010 || typecode == 38009 || typecode == 30023 ||
                (isTasker && (typecode == 10004 || typecode == 90026 || typecode == 90002 || typecode == 90001 || typecode == 90016 || typecode == 90035 || typecode == 90038 ||
                typecode == 90024 || typecode == 145461 || typecode == 100149 || typecode == 110016 || typecode == 110014 || typecode == 110022 || typecode == 110009 ||
                        typecode == 118010 || typecode == 118009 || typecode == 110023 ));
    }

    /**
     * Base codes only, so a sensor copy such as 90001 gets no on/off web URLs.
     */
    public boolean checkOnOffDevice() {
        return typecode == 30023 ||
                typecode == 10001 || typecode == 10016 || typecode == 10035 || typecode == 10038 || typecode == 10024 ||
                typecode == 30014 || typecode == 30016 || typecode == 30022 || typecode == 30009 || typecode == 38010 || typecode == 38009;
    }

    public boolean checkSp2PowerReadingDevice() { return typecode == 10001; }

    public boolean checkA1Device() { return typecode == 10004; }

    public boolean checkS1Device() { return typecode == 10018; }

    /**
     * 10004, 10018 and the listed offset codes; the first two have no offset form here.
     */
    public boolean checkSensorDevice() {
        return typecode == 10004 || typecode == 10018 || typecode == 90002 || typecode == 90026 || typecode == 90001 || typecode == 145461 || typecode == 100149 || typecode == 110016
                || typecode == 90016 || typecode == 90035 || typecode == 90038 || typecode == 90024 || typecode == 110014 || typecode == 110022 || typecode == 110009
                || typecode == 118010 || typecode == 118009 || typecode == 110023;
    }

    public boolean checkControsDevice() { return typecode == 10035; }

    public boolean checkSPMini() { return typecode == 10016 || typecode == 10035 || typecode == 10038 || typecode == 10024; }

    public boolean checkMP1Device() { return typecode == 65461 || typecode == 20149; }

    public boolean checkMP1SensorDevice() { return typecode == 145461 || typecode == 100149; }

    public boolean checkSP2() { return typecode == 10001 || typecode == 90001; }

    /**
     * Base codes only; decides the learn and get-code web URLs.
     */
    public boolean checkCanSendCodeDevice() {
        return typecode == 10039 || typecode == 10127 || typecode == 10026 || typecode == 10119 || typecode == 10123 ||
                typecode == 10141 || typecode == 10002 || typecode == 10000 || typecode == 65437 ||
                typecode == 65449 || typecode == 65415;
    }

    /**
     * Accepts both base and offset forms, so a sensor copy keeps its temperature capability.
     */
    public boolean checkCanGetTemperature() {
        return typecode == 10026 || typecode == 90026 || typecode == 10119 || typecode == 90119 || typecode == 10123 || typecode == 90123 || typecode == 10002 || typecode == 90002 ||
                typecode == 10000;
    }

    public boolean checkCanGetCurrentPower() {
        return typecode == 10001 || typecode == 90001;
    }

    /**
     * Base and offset forms are paired, so a sensor copy keeps its on/off capability.
     */
    public boolean checkCanGetOnOffStatus() {
        return typecode == 30023 || typecode == 110023 ||
                typecode == 10001 || typecode == 90001 || typecode == 10016 || typecode == 90016 ||
                typecode == 10035 || typecode == 90035 || typecode == 10038 || typecode == 90038 || typecode == 10024 || typecode == 90024 || typecode == 30014 || typecode == 110014 ||
                typecode == 30022 || typecode == 110022 || typecode == 30009 || typecode == 110009 ||
                typecode == 38010 || typecode == 118010 || typecode == 38009 || typecode == 118009 ||
                typecode == 30016 || typecode == 110016;
    }

    public boolean checkHasSweepFrequency() {
        return typecode == 65437 || typecode == 65449 || typecode == 65415 ||
                typecode == 10119 || typecode == 90119 || typecode == 10123 || typecode == 90123 || typecode == 10141 || typecode == 90141;
    }

    /**
     * Returns null when there is no timestamp, when the value is -999, or when the reading is 300
     * seconds old or older. Celsius is the raw float, e.g. "23.5℃". 9/5F forces float division
     * (9/5 would be 1): 23.5 becomes 74.3, giving "74.3℉". "#.0" always shows one decimal with no
     * forced leading zero, so 0.5 prints ".5", using the default locale's separator.
     */
    public String temperatureString(boolean useFahrenheit) {
        long currentTimestamp = System.currentTimeMillis()/1000;

        if (this.temperatureTimestamp <= 0 || temperature == -999 || (currentTimestamp - this.temperatureTimestamp >= 300)) {
            return null;
        }

        float resultTemperature = this.temperature;

        if (!useFahrenheit) {
            return resultTemperature + "℃";
        } else {
            resultTemperature = (9/5F) * resultTemperature + 32;

            DecimalFormat df = new DecimalFormat("#.0");
            String formattedTemperature = df.format(resultTemperature);

            return formattedTemperature + "℉";
        }
    }

    /**
     * Same 300-second freshness rule; any stored value other than 1 or -1 shows "Off".
     */
    public String onOffStatusString() {
        long currentTimestamp = System.currentTimeMillis()/1000;

        if (this.onOffStatusTimestamp <= 0 || this.onOffStatus == -1 || (currentTimestamp - this.onOffStatusTimestamp >= 300)) {
            return null;
        }

        return onOffStatus == 1 ? "On" : "Off";
    }

    public String ccLightOnOffStatusString() {
        long currentTimestamp = System.currentTimeMillis()/1000;

        if (this.ccLightOnOffStatusTimestamp <= 0 || this.ccLightOnOffStatus == -1 || (currentTimestamp - this.ccLightOnOffStatusTimestamp >= 300)) {
            return null;
        }

        return ccLightOnOffStatus == 1 ? "On" : "Off";
    }

    /**
     * Returns the raw float with a watt suffix, e.g. "12.5W", or null if stale, missing or
     * negative.
     */
    public String currentPowerString() {
        long currentTimestamp = System.currentTimeMillis()/1000;

        if (this.currentPowerTimestamp <= 0 || this.currentPower < 0 || (currentTimestamp - this.currentPowerTimestamp >= 300)) {
            return null;
        }

        return currentPower + "W";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other. locked and the status objects are not carried.
     */
    protected DeviceInfo(Parcel in) {
        type = in.readString();
        typecode = in.readInt();
        mac = in.readString();
        name = in.readString();
        key = in.readString();
        firmware = in.readString();
        temperature = in.readFloat();
        temperatureTimestamp = in.readLong();
        onOffStatus = in.readInt();
        onOffStatusTimestamp = in.readLong();
        ccLightOnOffStatus = in.readInt();
        ccLightOnOffStatusTimestamp = in.readLong();
        currentPower = in.readFloat();
        currentPowerTimestamp = in.readLong();
        lanaddr = in.readString();
        bssid = in.readString();
        ssid = in.readString();
        status = in.readString();
        statusTimestamp = in.readLong();
        online = in.readByte() != 0;
        bridges = in.readString();
        friendlyBridgesString = in.readString();
        password = in.readInt();
        subdevice = in.readInt();
        id = in.readLong();
        deleted = in.readByte() != 0;
        renamed = in.readByte() != 0;
        onUrl = in.readString();
        offUrl = in.readString();
    }

    /**
     * Booleans are written as single bytes, 1 or 0, and decoded as nonzero.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(typecode);
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(firmware);
        dest.writeFloat(temperature);
        dest.writeLong(temperatureTimestamp);
        dest.writeInt(onOffStatus);
        dest.writeLong(onOffStatusTimestamp);
        dest.writeInt(ccLightOnOffStatus);
        dest.writeLong(ccLightOnOffStatusTimestamp);
        dest.writeFloat(currentPower);
        dest.writeLong(currentPowerTimestamp);
        dest.writeString(lanaddr);
        dest.writeString(bssid);
        dest.writeString(ssid);
        dest.writeString(status);
        dest.writeLong(statusTimestamp);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeString(bridges);
        dest.writeString(friendlyBridgesString);
        dest.writeInt(password);
        dest.writeInt(subdevice);
        dest.writeLong(id);
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (renamed ? 1 : 0));
        dest.writeString(onUrl);
        dest.writeString(offUrl);
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this through the required CREATOR field name and uses it to rebuild instances
     * through the Parcel constructor.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
