/*
 * Holds the values ShoutcastInfoTask.parse reads. empty() returns one shared instance whose
 * numbers are all zero and whose title is empty.
 */
package clar.ghana.luna;

/**
 * The figures of a live stream's status page: listeners, status, bitrate and the song title.
 */
final class TrackResult {

    private static final TrackResult EMPTY = new TrackResult();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as an empty string, not null; parse always sets a trimmed, non-null title.
     */
    String songTitle = "";

    /** The one instance that stands for no metadata; it is compared by identity. */
    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
