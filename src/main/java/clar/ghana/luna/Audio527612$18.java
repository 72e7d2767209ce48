/*
 * Runnable that closes dialog 3, then shows dialog 2 with only the item's title and description,
 * leaving the artist, album, year and Shoutcast fields blank.
 */
package clar.ghana.luna;

final class Audio527612$18 implements Runnable {

	final Audio527612 audio;
	final AudioItem item;

	Audio527612$18(Audio527612 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
