package us.renlavex.tasker.models.share;

import java.util.Comparator;

/**
 * A phone on the sharing mesh: its mesh id (uuid) and what it is. Sorts by manufacturer, then
 * model.
 */
public class ShareDevice implements Comparator<ShareDevice> {
    public String uuid;
    public String manufacturer;
    public String model;

    public ShareDevice() { }

    public ShareDevice(String uuid, String manufacturer, String model) {
        this.uuid = uuid;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    /**
     * The mesh id of this phone.
     */
    public String getUniqueDeviceID() {
        return uuid;
    }

    /**
     * Case-insensitive. Equal makers fall through to the model. Two phones with the same maker and
     * model compare as 0 even though their uuids differ.
     */
    @Override
    public int compare(ShareDevice lhs, ShareDevice rhs) {
        int result = text(lhs.manufacturer).compareToIgnoreCase(text(rhs.manufacturer));
        if (result == 0) {
            result = text(lhs.model).compareToIgnoreCase(text(rhs.model));
        }
        return result;
    }

    /**
     * Null becomes empty text, so compare never throws and a missing name sorts before any other.
     */
    private static String text(String s) {
        return s != null ? s : "";
    }
}
