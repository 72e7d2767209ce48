/*
 * Holds one playlist track's tags, URI and type, and passes between components as a Parcelable.
 * The URI decides where a track comes from: an http or https scheme makes it remote and
 * downloadable, and no scheme makes it an asset. matches() compares tracks by normalized URI
 * alone, while equals() and hashCode() compare every field.
 */
package clar.ghana.luna;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

// One track of a playlist. A remote track has an http or https URI; an asset track has a URI
// without a scheme and is a file under the playlist's folder in the app's assets.
//
public class AudioItem implements Parcelable {
	
	public enum TrackType {
		AUDIO_FILE,
		LIVE_STREAM;
		
		public boolean isLiveStream() { return (LIVE_STREAM == this); }
	}
	
	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public TrackType type;
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in the same order that writeToParcel writes them; changing one side
			// without the other mixes up the fields.
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			String typeName = in.readString();
			// A null type name means the sender had no type, so the type stays null.
			if (null != typeName) item.type = TrackType.valueOf(typeName);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
	
	static AudioItem empty() { return new AudioItem(); }
	
	/**
	 * Trims the URI and drops a trailing '/', so "http://host/" and " http://host" both give
	 * "http://host".
	 */
	static String normalizeUri(String uri) {
		String result = uri.trim();
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}
	
	static boolean matches(AudioItem a, AudioItem b) {
		// Case is ignored across the whole URI, path included, so ".../Song.mp3" matches
		// ".../song.mp3".
		return (null != a) && (null != b) && (null != a.uri) && (null != b.uri) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}
	
	boolean isRemote() {
		// A URI with some other scheme, such as file or content, is neither remote nor an asset.
		String scheme = (null != uri) ? Uri.parse(uri).getScheme() : null;
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * Only a URI with no scheme, such as "intro.mp3", counts as an asset.
	 */
	boolean isAsset() { return (null != uri) && (null == Uri.parse(uri).getScheme()); }
	
	boolean isDownloadable() { return isRemote(); }
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) return false;
		AudioItem item = (AudioItem)other;
		// Every field counts, so two entries for the same URI with different titles are unequal
		// here but still match under matches().
		return ObjectUtils.equal(title, item.title) && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year)
			&& ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(description, item.description) && (type == item.type);
	}
	
	@Override
	public int hashCode() { return Arrays.hashCode(new Object[] { title, artist, album, year, uri, description, type }); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(description);
		// The type is sent as its name, or null when unset, which matches the null check in
		// createFromParcel.
		out.writeString((null != type) ? type.name() : null);
	}
}
