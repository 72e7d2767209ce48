package clar.ghana.luna;

/**
 * Receives the outcome of a track info request for one item and passes it to the activity.
 */
final class Audio527612$16 implements TrackInfoRequest.ResultCallback {

	final Audio527612 audio;
	final AudioItem item;
	
	Audio527612$16(Audio527612 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onResult(TrackResult resultIn) {
        audio.showTrackInfo(item, resultIn);
    }

    @Override
    public final void onError(String message, int status) {
    	if ( (-3 == status) || (-1 == status) ) {
    		// Keep the message of these error statuses for the track info dialog.
    		audio.lastBadHtml = message;
    	}
    	audio.showTrackInfo(item, null);
    }
}
