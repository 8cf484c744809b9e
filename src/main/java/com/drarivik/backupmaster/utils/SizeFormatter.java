package com.drarivik.backupmaster.utils;

import java.text.DecimalFormat;

/**
 * Byte counts as text in the largest unit that keeps the number at 1 or more, e.g. 1536 gives
 * "1.50KB" and 0 gives "0.00B".
 */
public class SizeFormatter {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * @param pattern a DecimalFormat pattern for the number, e.g. "#0.0"
     */
    public static String format(long size, String pattern) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat(pattern).format(value) + UNITS[unit];
    }

    public static String format(long size) {
        return format(size, "#0.00");
    }

    public static String formatSize(long size) {
        return format(size);
    }

    /**
     * The short style: one decimal at most and the unit's first letter, e.g. "1.5G".
     */
    public static String formatShort(long size) {
        String text = format(size, "#0.#");
        // "1.5GB" becomes "1.5G"; plain bytes keep their "B".
        if (Character.isDigit(text.charAt(text.length() - 2))) {
            return text;
        }
        return text.substring(0, text.length() - 1);
    }
}
