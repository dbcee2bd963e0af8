package com.example.broadlinksdkdemo;

public class StringUtil {

    /**
     * Two lowercase hex digits for a byte value; negative (signed byte) values give their
     * unsigned form, e.g. -1 gives "ff" and 10 gives "0a".
     */
    public static String decimalToHexString(Integer value) {
        if (value == null) {
            return "";
        }
        return String.format("%02x", value & 0xff);
    }

    /**
     * True when every character is printable ASCII (letters, digits, punctuation, spaces).
     */
    public static boolean containsEnglishOnly(String text) {
        if (text == null) {
            return false;
        }
        return text.matches("[\\x20-\\x7E]*");
    }
}
