/*
 * Formats a duration for display; minutes are not capped at 60, so 3723000 ms gives "62:03".
 */
package clar.ghana.luna;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** Formats milliseconds as minutes and seconds, for example 65000 as "1:05". */
    public static String format(long millis) {
        long seconds = millis / 1000;

        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
