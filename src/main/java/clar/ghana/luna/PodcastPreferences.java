/*
 * Settings lookup that ignores its context and never gives any answer but PlayerType.STREAM.
 */
package clar.ghana.luna;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has no player setting, so tracks always stream. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
