// Stand-in for the Parse SDK's bundled codec (com.parse.codec.binary.Hex), which is not served; hands on to commons-codec.
package com.parse.codec.binary;

import org.apache.commons.codec.DecoderException;

public class Hex {

    public static char[] encodeHex(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHex(data);
    }

    public static byte[] decodeHex(char[] data) throws DecoderException {
        return org.apache.commons.codec.binary.Hex.decodeHex(data);
    }
}
