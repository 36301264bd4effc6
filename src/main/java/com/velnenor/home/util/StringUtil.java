/*
 * String helpers: parseInt falls back to a default value on null or unparseable input (so "12a"
 * gives the default), and trimWhiteSpaces trims both ends using a wider definition of whitespace.
 */
package com.velnenor.home.util;

public final class StringUtil {

    private StringUtil() {

    }

    /**
     * @return true if the code point is whitespace, including non-breaking spaces.
     */
    private static boolean isWhitespace(int codePoint) {
        boolean isWhitespace = false;
        switch (codePoint) {
            // Character.isWhitespace rejects the non-breaking spaces 0xA0, 0x2007 and 0x202F, so
            // they are listed here so that they also count as whitespace.
            case 0x85:
            case 0xA0:
            case 0x2007:
            case 0x2008:
            case 0x2009:
            case 0x202F:
            case 0x2028:
            case 0x2029:
                isWhitespace = true;
                break;
            default:
                isWhitespace = Character.isWhitespace(codePoint);
                break;
        }
        return isWhitespace;
    }

    public static int parseInt(String value, int defaultValue) {
        int result = defaultValue;
        if (value == null) {
            return result;
        }

        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // ignore
        }

        return result;
    }

    public static String trimWhiteSpaces(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }

        int length = string.length();
        int start = 0;
        int end = length - 1;
        int codePoint;
        // For "  ab " (length 5), start stops at 2; end moves from 4 to 3, giving "ab". For an
        // all-whitespace string, start reaches length, the second loop never runs, and the result
        // is empty.
        while (start != length) {
            codePoint = string.codePointAt(start);
            if (!isWhitespace(codePoint)) {
                break;
            }
            start++;
        }
        while (end > start) {
            codePoint = string.codePointAt(end);
            if (!isWhitespace(codePoint)) {
                break;
            }
            end--;
        }
        return string.substring(start, end + 1);
    }
}
