/*
 * Adapts the two-method ResultListener to a ResultCallback, turning an exception into a status
 * code.
 */
package clar.ghana.luna;

import java.io.IOException;

/**
 * Passes the outcome of a live stream's status fetch to a ResultCallback. A failure is reported
 * with the stream's URI as its message and status -1 when the page could not be read, -3 when it
 * is not a status page.
 */
final class TrackInfoRequest implements ResultListener {

    interface ResultCallback {

        void onResult(TrackResult result);

        void onError(String message, int status);
    }

    private final ResultCallback callback;

    TrackInfoRequest(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTrackResult(String sender, TrackResult result) {
        callback.onResult(result);
    }

    @Override
    public void onError(String sender, Exception exception) {
        // Connection and read failures are IOExceptions and give -1. A short page (ParseException)
        // or a field that is not a number (NumberFormatException) gives -3.
        callback.onError(sender, (exception instanceof IOException) ? -1 : -3);
    }
}
