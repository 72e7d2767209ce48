/*
 * Holds the one way of getting tracks, which PodcastPreferences always returns.
 */
package clar.ghana.luna;

/** How the player gets its tracks. */
public enum PlayerType {
    STREAM
}
