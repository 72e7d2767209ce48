/*
 * Holds the tags readTags fills in; a tag the track lacks stays null.
 */
package clar.ghana.luna;

/**
 * The tags of a track file.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;
}
