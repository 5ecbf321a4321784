/*
 * Formats raw numbers for display: byte counts into binary units, seconds into day, hour, minute
 * and second text, and fractions or ratios into percentages rounded to two decimals.
 * convertOctetToHuman resets the static counter sIterConvertOctet, lets the recursive convertOctet
 * raise it once per level, and then reads it to pick the unit, so those steps must run in that
 * order.
 */
package com.cyrinia.rtac.tools;

/**
 * Some functions to help content transformations.
 */
public class Utils {
    private static final String LOG_TAG = "RTAC";
    /**
     * Recursion depth of the last convertOctet run: 1 means bytes, 2 KiB, and so on up to 5 for
     * TiB.
     */
    private static int sIterConvertOctet;

    /**
     * Transforms a value (in octet) into the largest possible unit.
     * @param iOctet The number of octet
     * @return The string of the value converted into the largest possible unit.
     */
    public static String convertOctetToHuman(double iOctet) {
        sIterConvertOctet = 0;
        Double f = round(convertOctet(iOctet), 1);
        String s = null;

        // Example: 1536 recurses once to 1.5 at depth 2, giving "1.5 KiB". Values of 1024 TiB or
        // more reach depth 6 and get no unit.
        switch(sIterConvertOctet) {
            case 1:
                s = f.floatValue() +" B";
                break;
            case 2:
                s = f.floatValue() +" KiB";
                break;
            case 3:
                s = f.floatValue() +" MiB";
                break;
            case 4:
                s = f.floatValue() +" GiB";
                break;
            case 5:
                s = f.floatValue() +" TiB";
                break;
            default:
                s = String.valueOf(f.floatValue());
        }

        return s;
    }

    private static double convertOctet(double x) {
        sIterConvertOctet++;
        if (x < 1024) {
            return x;
        }
        return convertOctet(x / 1024);
    }

    public static double round(double value, int places) {
        // Scales up, rounds half up to a whole number, and scales back. For example, round(1.26,
        // 1) turns 12.6 into 13 and then into 1.3.
        return Math.round(value * Math.pow(10, places)) / Math.pow(10, places);
    }

    public static String convertSecToHuman(int iSec) {
        // Example: 3725 seconds is 62 min 5 sec, which becomes 1 h 2 min, giving "1h 2min 5sec".
        // Smaller units are always shown once a larger unit is, even when they are zero.
        String s;
        if (iSec < 60) {
            s = iSec + "sec";
        } else {
            int iMin = iSec / 60;
            iSec %= 60;
            if (iMin < 60) {
                s = iMin + "min " + iSec + "sec";
            } else {
                int iHour = iMin / 60;
                iMin %= 60;
                if (iHour < 24) {
                    s = iHour + "h " + iMin + "min " + iSec + "sec";
                } else {
                    int iDay = iHour / 24;
                    iHour %= 24;
                    s = iDay + "days " + iHour + "h " + iMin + "min " + iSec + "sec";
                }
            }

        }
        return s;

    }

    public static String convertStringToPercentage(String s) {
        // Double.valueOf throws NumberFormatException when the text is not a number.
        return convertDoubleToPercentage(Double.valueOf(s));
    }

    public static String convertDoubleToPercentage(double value) {
        return Utils.round(value * 100, 2) + " %";
    }

    public static String computeDoubleToPercentage(double dividend, double divisor) {
        return Utils.round(dividend * 100 / divisor, 2) + " %";
    }

    public static void log(final String s, final Exception e) {
    }

    public static void log(final String s) {
    }
}
