/*
 * Two-way outcome of a status fetch; sender is the fetched source as text.
 */
package clar.ghana.luna;

/**
 * Receives the outcome of a TrackInfoTask on the UI thread.
 */
interface ResultListener {

    void onTrackResult(String sender, TrackResult result);

    void onError(String sender, Exception exception);
}
