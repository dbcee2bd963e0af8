package us.renlavex.tasker.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Conversion of IR codes between formats.
 */
public class CodeFormatUtils {
    /** One Pronto carrier tick, in microseconds per unit of the frequency word. */
    private static final double PRONTO_CLOCK_US = 0.241246;

    /**
     * Converts a learned Pronto hex code ("0000 006D 0000 0022 ...") into a Broadlink IR code in
     * hex. The frequency word gives the carrier period, which is Pronto's unit time; each burst
     * duration becomes Broadlink's units (microseconds * 269 / 8192), one byte per value, or 00
     * then two bytes (big-endian) when over 255. The result is 26 00, the data length (two bytes,
     * little-endian), the data, then 0d 05. Returns null when the input is not a Pronto code.
     */
    public static String convertCodePronto2Broadlink(String prontoCode) {
        if (prontoCode == null) {
            return null;
        }

        List<Integer> words = parseWords(prontoCode.trim());
        // A first word of 0 marks the learned form. A zero frequency word is rejected, because it
        // would give zero-length units.
        if (words == null || words.size() < 6 || words.get(0) != 0 || words.get(1) == 0) {
            return null;
        }

        int onceCount = words.get(2);
        int repeatCount = words.get(3);
        // Counts are burst pairs, so each pair is two words. For example, 0000 006D 0000 0022
        // needs 68 more words, 72 in all.
        int burstCount = 2 * (onceCount + repeatCount);
        if (burstCount == 0 || words.size() != 4 + burstCount) {
            return null;
        }

        // For example, 0x6D = 109 gives 109 * 0.241246 = 26.3 us, one carrier period.
        double unitUs = words.get(1) * PRONTO_CLOCK_US;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 4; i < words.size(); i++) {
            long durationUs = Math.round(words.get(i) * unitUs);
            // For example, 22 periods = 579 us, and 579 * 269 / 8192 = 19 units, written as one
            // byte.
            int units = (int) (durationUs * 269 / 8192);
            if (units > 255) {
                data.write(0x00);
                data.write((units >> 8) & 0xff);
                data.write(units & 0xff);
            } else {
                data.write(units);
            }
        }

        byte[] bytes = data.toByteArray();
        StringBuilder result = new StringBuilder();
        result.append("2600");
        // Little-endian length. For example, 68 data bytes give "4400".
        result.append(String.format(Locale.US, "%02x%02x", bytes.length & 0xff, (bytes.length >> 8) & 0xff));
        for (byte b : bytes) {
            result.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        result.append("0d05");
        return result.toString();
    }

    /**
     * The code's 16-bit hex words, separated by white space or run together; null when anything
     * else is found.
     */
    private static List<Integer> parseWords(String code) {
        String[] parts;
        // The caller trims, so a leading blank cannot produce an empty first part, which would
        // fail the four-digit check.
        if (code.matches(".*\\s.*")) {
            parts = code.split("\\s+");
        } else {
            // A run-together code must be whole 4-digit words.
            if (code.length() % 4 != 0) {
                return null;
            }
            parts = new String[code.length() / 4];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = code.substring(i * 4, i * 4 + 4);
            }
        }

        List<Integer> words = new ArrayList<>();
        for (String part : parts) {
            if (!part.matches("[0-9a-fA-F]{4}")) {
                return null;
            }
            words.add(Integer.parseInt(part, 16));
        }
        return words;
    }
}
