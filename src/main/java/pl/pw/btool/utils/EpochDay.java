/*
 * Converts instants into whole local-day counts.
 */
package pl.pw.btool.utils;

import java.util.TimeZone;

/**
 * Day numbers counted from 1970-01-01 in the device's local calendar, so that a date parsed at
 * local midnight and "today" fall on the same numbering.
 */
public class EpochDay {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static long now() {
        return toEpochDays(System.currentTimeMillis());
    }

    public static long toEpochDays(long epochMillis) {
        // Adds the zone offset at that instant before dividing. For example, 01:00 local time in
        // UTC+2 is 23:00 UTC of the previous day, and adding the 2 h offset counts it on the local
        // day.
        return (epochMillis + TimeZone.getDefault().getOffset(epochMillis)) / DAY_MS;
    }
}
