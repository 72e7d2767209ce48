/*
 * Says whether queued downloads may start on their own; here they never do.
 */
package clar.ghana.luna;

public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /** The app has no auto download setting, so queued tracks wait for the user. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
