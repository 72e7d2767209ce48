/*
 * One-method callback that TrackInfoTask calls on the UI thread with the tags it read.
 */
package clar.ghana.luna;

/**
 * Receives the tags read from a track.
 */
interface InfoCallback {

    void onInfo(TrackInfo info);
}
