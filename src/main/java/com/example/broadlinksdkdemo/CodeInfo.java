package com.example.broadlinksdkdemo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * One code: a learned IR/RF code as hex (first byte 0x26 IR, 0xb2 433 MHz, 0xd7 315 MHz), an
 * on/off/toggle code for plugs, or an MP1 socket code whose code string carries a bit mask.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CodeInfo implements Serializable {

    public static final String CODE_ON = "ON";
    public static final String CODE_OFF = "OFF";
    public static final String CODE_TOGGLE = "TOGGLE";
    /** An MP1 code is this prefix followed by its mask in decimal. */
    public static final String CODE_MP1_PREFIX = "MP1:";

    /**
     * Three bits per socket in on, off, toggle order, socket n starting at bit 3*(n-1). The ALL
     * bits take bits 12–14.
     */
    public static final int MASK_BIT_S1_ON = 1;
    public static final int MASK_BIT_S1_OFF = 1 << 1;
    public static final int MASK_BIT_S1_TOGGLE = 1 << 2;
    public static final int MASK_BIT_S2_ON = 1 << 3;
    public static final int MASK_BIT_S2_OFF = 1 << 4;
    public static final int MASK_BIT_S2_TOGGLE = 1 << 5;
    public static final int MASK_BIT_S3_ON = 1 << 6;
    public static final int MASK_BIT_S3_OFF = 1 << 7;
    public static final int MASK_BIT_S3_TOGGLE = 1 << 8;
    public static final int MASK_BIT_S4_ON = 1 << 9;
    public static final int MASK_BIT_S4_OFF = 1 << 10;
    public static final int MASK_BIT_S4_TOGGLE = 1 << 11;
    public static final int MASK_BIT_ALL_ON = 1 << 12;
    public static final int MASK_BIT_ALL_OFF = 1 << 13;
    public static final int MASK_BIT_ALL_TOGGLE = 1 << 14;

    /**
     * Any per-socket or ALL toggle bit. Toggles can act only when a current status is known.
     */
    private static final int MASK_ANY_TOGGLE = MASK_BIT_S1_TOGGLE | MASK_BIT_S2_TOGGLE
            | MASK_BIT_S3_TOGGLE | MASK_BIT_S4_TOGGLE | MASK_BIT_ALL_TOGGLE;

    /**
     * Each instance gets a new random id.
     */
    public String id = UUID.randomUUID().toString();
    public String name;
    public String code;
    public String remoteName;
    public String learnedByMac;
    public int repeat = 1;
    public int delay;
    public List<CodeInfo> comboCodes;

    public CodeInfo() { }

    /**
     * A code typed or pasted by the user; learnedBy is the device that learned it, if known.
     */
    public CodeInfo(String name, String code, DeviceInfo learnedBy, String remoteName) {
        this.name = name;
        this.code = code;
        this.remoteName = remoteName;
        if (learnedBy != null) {
            this.learnedByMac = learnedBy.mac;
        }
    }

    /**
     * A plug code switching on or off.
     */
    public CodeInfo(boolean on) {
        this(on ? 1 : 0);
    }

    /**
     * A plug code: 1 on, 0 off, -1 toggle.
     */
    public CodeInfo(int onOffToggle) {
        // Any value other than 1 or 0 becomes a toggle, not only -1.
        if (onOffToggle == 1) {
            code = CODE_ON;
            name = "On";
        } else if (onOffToggle == 0) {
            code = CODE_OFF;
            name = "Off";
        } else {
            code = CODE_TOGGLE;
            name = "Toggle";
        }
    }

    /**
     * An MP1 code: each socket 1 on, 0 off, -1 toggle, null left as it is. When all four ask for
     * the same, the matching ALL bit is set as well.
     */
    public CodeInfo(Number s1, Number s2, Number s3, Number s4) {
        Number[] sockets = {s1, s2, s3, s4};
        int mask = 0;
        String description = "";
        for (int i = 0; i < 4; i++) {
            if (sockets[i] == null) {
                continue;
            }
            int value = sockets[i].intValue();
            String word;
            if (value == 1) {
                // Each socket's bit is the S1 bit shifted three places per socket, e.g. i = 2 off
                // gives 2 << 6 = 128 = MASK_BIT_S3_OFF.
                mask |= MASK_BIT_S1_ON << (3 * i);
                word = "On";
            } else if (value == 0) {
                mask |= MASK_BIT_S1_OFF << (3 * i);
                word = "Off";
            } else {
                mask |= MASK_BIT_S1_TOGGLE << (3 * i);
                word = "Toggle";
            }
            description += (description.length() > 0 ? ", " : "") + "S" + (i + 1) + " " + word;
        }
        // Values are compared as given, so 2 and -1 both toggle but add no ALL bit. With all four
        // on, the code is 1+8+64+512+4096 = "MP1:4681".
        if (s1 != null && s2 != null && s3 != null && s4 != null
                && s1.intValue() == s2.intValue() && s2.intValue() == s3.intValue() && s3.intValue() == s4.intValue()) {
            int value = s1.intValue();
            if (value == 1) {
                mask |= MASK_BIT_ALL_ON;
                description = "All On";
            } else if (value == 0) {
                mask |= MASK_BIT_ALL_OFF;
                description = "All Off";
            } else {
                mask |= MASK_BIT_ALL_TOGGLE;
                description = "All Toggle";
            }
        }
        // With all four null, the code is "MP1:0" and the name is "MP1 " with a trailing space.
        code = CODE_MP1_PREFIX + mask;
        name = "MP1 " + description;
    }

    /**
     * A code from the vendor app's export: the button's name, its remote's name, the code bytes
     * as hex and the MAC of the device the remote belongs to ("AA:BB:..." form), if any.
     */
    public CodeInfo(JsonDevice jsonDevice, JsonSubIr jsonSubIr, JsonButton jsonButton, JsonIrCode jsonIrCode) {
        name = jsonButton.name;
        remoteName = jsonSubIr.name;
        delay = jsonIrCode.delay;

        String hex = "";
        if (jsonIrCode.code != null) {
            for (byte b : jsonIrCode.code) {
                hex += StringUtil.decimalToHexString((int) b);
            }
        }
        code = hex;

        if (jsonDevice != null && jsonDevice.mac != null) {
            String mac = "";
            // The MAC text is cut into two-character groups joined with colons. An odd length
            // leaves a short last group, e.g. "AABBC" gives "AA:BB:C".
            for (int i = 0; i < jsonDevice.mac.length(); i += 2) {
                mac += (i > 0 ? ":" : "") + jsonDevice.mac.substring(i, Math.min(jsonDevice.mac.length(), i + 2));
            }
            learnedByMac = mac;
        }
    }

    /**
     * True when the button belongs to the remote and the code to the button.
     */
    public static boolean isValid(JsonSubIr jsonSubIr, JsonButton jsonButton, JsonIrCode jsonIrCode) {
        if (jsonSubIr == null || jsonButton == null || jsonIrCode == null) {
            return false;
        }
        return jsonButton.subIRId == jsonSubIr.id && jsonIrCode.buttonId == jsonButton.id;
    }

    public boolean checkOnOffCode() {
        return CODE_ON.equals(code) || CODE_OFF.equals(code) || CODE_TOGGLE.equals(code);
    }

    public boolean checkOnOffCodeIsOn() {
        return CODE_ON.equals(code);
    }

    public boolean checkOnOffCodeIsToggle() {
        return CODE_TOGGLE.equals(code);
    }

    public boolean checkMP1Code() {
        return code != null && code.startsWith(CODE_MP1_PREFIX);
    }

    private int mp1Mask() {
        if (!checkMP1Code()) {
            return 0;
        }
        try {
            // Any text after the prefix that does not parse, or a code that is not MP1, gives 0,
            // so every bit check is then false.
            return Integer.parseInt(code.substring(CODE_MP1_PREFIX.length()).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean checkMP1CodeInfoBit(int maskBit) {
        return (mp1Mask() & maskBit) != 0;
    }

    public boolean checkMP1Toggle() {
        return (mp1Mask() & MASK_ANY_TOGGLE) != 0;
    }

    public boolean checkComboCode() {
        return comboCodes != null && !comboCodes.isEmpty();
    }

    public boolean checkIRCode() {
        // Tested on the cleaned, lower-cased code, so a null code is never IR.
        return cleanedCodeString().toLowerCase().startsWith("26");
    }

    public boolean check433MhzCode() {
        return cleanedCodeString().toLowerCase().startsWith("b2");
    }

    public boolean check315MhzCode() {
        return cleanedCodeString().toLowerCase().startsWith("d7");
    }

    /**
     * The code without quotes and white space; "" when there is no code.
     */
    public String cleanedCodeString() {
        if (code == null) {
            return "";
        }
        // Quotes and whitespace are removed everywhere in the code, not only at its ends.
        return code.replace("\"", "").replaceAll("\\s", "");
    }

    /**
     * Signal type and size of the code, e.g. "IR code • 52 bytes".
     */
    public String analyzedInfoString() {
        String type;
        // ON/OFF and MP1 are checked first, so their text is never tested against the hex
        // prefixes.
        if (checkOnOffCode()) {
            type = "On/Off code";
        } else if (checkMP1Code()) {
            type = "MP1 code";
        } else if (checkIRCode()) {
            type = "IR code";
        } else if (check433MhzCode()) {
            type = "RF 433 MHz code";
        } else if (check315MhzCode()) {
            type = "RF 315 MHz code";
        } else {
            type = "Unknown code type";
        }

        String result = type;
        if (!checkOnOffCode() && !checkMP1Code()) {
            // Half the hex length, rounded down, e.g. 105 characters give 52.
            result += " • " + (cleanedCodeString().length() / 2) + " bytes";
        }
        if (checkComboCode()) {
            result += " • " + comboCodes.size() + " combo codes";
        }
        return result;
    }

    /**
     * The name with its remote's name in front, when there is one.
     */
    public String prettyName() {
        // A remote name made only of whitespace counts as none.
        if (remoteName != null && remoteName.trim().length() > 0) {
            return remoteName + " - " + name;
        }
        return name;
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
