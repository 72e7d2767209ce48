/*
 * Handles a finished track-info lookup: it closes dialog 3, fills the activity's track-info fields
 * from the item and the returned info (blank artist, album and year when the info is null), and
 * then shows dialog 2.
 */
package clar.ghana.luna;

final class Audio527612$17 implements InfoCallback {

	final Audio527612 audio;
	final AudioItem item;
	
	Audio527612$17(Audio527612 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onInfo(TrackInfo infoIn) {
    	audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (infoIn != null) {
            audio.trackInfoArtist = infoIn.artist;
            audio.trackInfoAlbum = infoIn.album;
            audio.trackInfoYear = infoIn.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on both paths, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
