/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package clar.ghana.luna;

import android.widget.Toast;

final class Audio527612$19 implements Runnable {

	final Audio527612 audio;

	Audio527612$19(Audio527612 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
