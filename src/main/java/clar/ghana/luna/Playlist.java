/*
 * Holds a playlist's metadata, items and play position, and moves through the items either in
 * order or through a shuffle order, with optional wrap-around. PlaylistLoader reads and writes the
 * list as JSON in app-private storage, and the constructor maps that JSON onto the fields.
 * PlaylistExpander builds a new list from four parallel string arrays and shuffles it. writeTo and
 * the constructor use the same keys and enum names, so renaming a field key or an enum constant
 * stops saved files from loading.
 */
package clar.ghana.luna;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

// A list of tracks with its current index, shuffle order and modes. The screen and the audio
// service each hold one; isSameAs tells whether two instances are the same list.
//
public class Playlist {
	
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	
	public enum Source { AUTOMATIC }
	
	public enum AdvanceReason { MANUAL, TRACK_ENDED }
	
	/**
	 * Shared by every shuffle() and made by prepare().
	 */
	static private Random random;
	
	public String id;
	public String name;
	public String title;
	public String category;
	public String summary;
	public String version;
	// The part of the name before its first '/', the assets folder of the asset tracks
	public String folder;
	public String ownerClass;
	public Source source = Source.AUTOMATIC;
	public PlaylistExpander.ExpanderState expanderState = PlaylistExpander.ExpanderState.READY;
	public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Maps each play-order position to an item index and is read only in SHUFFLE mode; shuffle()
	 * fills it with every index exactly once.
	 */
	public ArrayList<Integer> shuffleOrder = new ArrayList<Integer>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	
	// A new list starts at its first track, where Play begins
	private int currentIndex = 0;
	
	/**
	 * Builds the list that the loader read from a file. A null loader gives an empty list for the
	 * expander to fill in.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// Every field keeps its default, and the current index stays at 0.
		if (null == loader) return;
		// The loader must already have run loadFrom; until then json is null and the reads below
		// throw.
		JSONObject json = loader.json;
		id = getText(json, "id");
		name = getText(json, "name");
		title = getText(json, "title");
		category = getText(json, "category");
		summary = getText(json, "summary");
		version = getText(json, "version");
		folder = getFolder(name);
		ownerClass = getText(json, "ownerClass");
		// A missing enum key falls back to the field's default, but a name that is no longer a
		// constant makes valueOf throw IllegalArgumentException.
		source = Source.valueOf(json.optString("source", source.name()));
		expanderState = PlaylistExpander.ExpanderState.valueOf(json.optString("expanderState", expanderState.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		// A missing items or shuffleOrder array leaves that list empty.
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; (null != array) && (i < array.length()); i++) {
			JSONObject itemJson = array.optJSONObject(i);
			AudioItem item = new AudioItem();
			item.title = getText(itemJson, "title");
			item.artist = getText(itemJson, "artist");
			item.album = getText(itemJson, "album");
			item.year = getText(itemJson, "year");
			item.uri = getText(itemJson, "uri");
			item.description = getText(itemJson, "description");
			// Items saved without a type are read as AUDIO_FILE.
			item.type = AudioItem.TrackType.valueOf(itemJson.optString("type", AudioItem.TrackType.AUDIO_FILE.name()));
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		// The saved order is taken as it stands rather than rebuilt, so a reload keeps the same
		// shuffle.
		for (int i = 0; (null != array) && (i < array.length()); i++) shuffleOrder.add(array.optInt(i));
	}
	
	/**
	 * isNull is true both for a missing key and for JSON null, so both read back as null;
	 * optString alone would give "" or "null".
	 */
	static private String getText(JSONObject json, String key) { return json.isNull(key) ? null : json.optString(key); }
	
	/**
	 * For example, "rock/classics" gives "rock", "/x" gives "", and a name without '/' gives null.
	 */
	static private String getFolder(String name) { return ( (null != name) && (name.indexOf('/') >= 0) ) ? name.substring(0, name.indexOf('/')) : null; }
	
	/**
	 * Makes the shared random source ready for shuffle().
	 */
	static void prepare() {
		// The Random is created on the first call, and every later call keeps the same instance.
		if (null == random) random = new Random();
	}
	
	static boolean isExpandable(Context context) { return context.getResources().getBoolean(R.bool.playlist_expandable); }
	
	int size() { return items.size(); }
	
	/**
	 * moveToPosition also uses this on play-order positions, since those range over 0 to size()-1
	 * as well.
	 */
	boolean isValidIndex(int index) { return (index >= 0) && (index < size()); }
	
	/**
	 * Compares item indexes, not play-order positions.
	 */
	boolean isCurrentIndex(int index) { return (index == currentIndex); }
	
	AudioItem get(int index) { return isValidIndex(index) ? items.get(index) : null; }
	
	String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }
	
	/**
	 * Gives null when the current index is out of range, for example on an empty list.
	 */
	AudioItem getCurrent() { return get(currentIndex); }
	
	int getCurrentIndex() { return currentIndex; }
	
	/**
	 * The index is not range-checked; get and getCurrent return null for an out-of-range index.
	 */
	void setCurrentIndex(int index) { currentIndex = index; }
	
	/**
	 * Two lists count as the same when both ids and names match, nulls included. Items are not
	 * compared, so a list with changed items still counts as the same.
	 */
	boolean isSameAs(Playlist other) { return (null != other) && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name); }
	
	/**
	 * Makes a new shuffle order that holds every item index once.
	 */
	void shuffle() {
		prepare();
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++) order.add(i);
		// For example, three items give some arrangement of 0, 1 and 2, such as [2, 0, 1]; with no
		// items the order is empty.
		Collections.shuffle(order, random);
		// The current index is left unchanged, so the current track stays current while its
		// position in the play order changes.
		shuffleOrder = order;
	}
	
	/**
	 * Returns false when it did not move: at the end of the list with repeat OFF, or with no
	 * items. A track that ended under ONE_TRACK is played again.
	 */
	boolean moveToNext(AdvanceReason reason) {
		// Returning true without moving replays the current track; a MANUAL advance under
		// ONE_TRACK still moves on.
		if ( (RepeatMode.ONE_TRACK == repeatMode) && (AdvanceReason.TRACK_ENDED == reason) ) return true;
		// In SHUFFLE mode, a current index missing from the order gives position -1, so next lands
		// on position 0.
		return moveToPosition(getPosition() + 1);
	}
	
	boolean moveToPrevious() { return moveToPosition(getPosition() - 1); }
	
	// The position of the current index in the play order
	private int getPosition() { return (ShuffleMode.SHUFFLE == shuffleMode) ? shuffleOrder.indexOf(currentIndex) : currentIndex; }
	
	private boolean moveToPosition(int position) {
		if (!isValidIndex(position)) {
			// Repeat ONE_TRACK and ALL_TRACKS wrap around at both ends
			if ( (RepeatMode.OFF == repeatMode) || (0 == size()) ) return false;
			// With 4 items, position 4 wraps to 0 and position -1 wraps to 3.
			position = (position < 0) ? (size() - 1) : 0;
		}
		// In SHUFFLE mode this needs an order entry for every item position, which shuffle() and a
		// saved order provide.
		currentIndex = (ShuffleMode.SHUFFLE == shuffleMode) ? shuffleOrder.get(position) : position;
		return true;
	}
	
	//===============================================================================================================
	//
	// Expander: builds a playlist from the track arrays
	//
	//===============================================================================================================
	
	public static class PlaylistExpander {
		
		public enum ExpanderState { PENDING, RUNNING, READY, CANCELLED }
		
		public String name;
		public String title;
		public String category;
		public String summary;
		public String version;
		public String ownerClass;
		public Source source = Source.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * volatile so that isCancelled on one thread sees a cancel made on another.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		
		/**
		 * Null when the expander is made from a context; build copies it into the list, and
		 * isSameAs then compares a null id.
		 */
		private final String id;
		private final Context context;
		private ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		
		/**
		 * name stays null until a caller sets it; the context is passed on to the Playlist
		 * constructor.
		 */
		public PlaylistExpander(Context context) {
			this.id = null;
			this.context = context;
		}
		
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
			this.context = null;
		}
		
		/**
		 * Makes one item of each entry of the four arrays, in order.
		 */
		public void setTracks(String files[], String titles[], String descriptions[], String types[]) {
			ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
			// titles, descriptions and types must each be at least as long as files. A shorter
			// array throws ArrayIndexOutOfBoundsException, and an unknown type name throws
			// IllegalArgumentException; in both cases the old items stay in place, because items
			// is only replaced at the end.
			for (int i = 0; i < files.length; i++) {
				AudioItem item = new AudioItem();
				item.uri = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = AudioItem.TrackType.valueOf(types[i]);
				tracks.add(item);
			}
			items = tracks;
		}
		
		/**
		 * Sets the tracks while RUNNING and ends READY, unless it was cancelled meanwhile.
		 */
		public PlaylistExpander expand(String files[], String titles[], String descriptions[], String types[]) {
			// If the expander is cancelled before or during expand, neither move changes state,
			// but the tracks are still set.
			moveTo(ExpanderState.RUNNING);
			setTracks(files, titles, descriptions, types);
			moveTo(ExpanderState.READY);
			return this;
		}
		
		public Playlist getPlaylist() { return build(); }
		
		public Playlist build() {
			// The null loader gives a list of defaults, which the lines below overwrite.
			Playlist playlist = new Playlist(null, context);
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.category = category;
			playlist.summary = summary;
			playlist.version = version;
			playlist.folder = getFolder(name);
			playlist.ownerClass = ownerClass;
			playlist.source = source;
			// The list records the state the expander was in when build ran, such as READY or
			// CANCELLED.
			playlist.expanderState = state;
			// The list shares the expander's item list rather than a copy; a later setTracks swaps
			// in a new list and leaves this one unchanged.
			playlist.items = items;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The order is shuffled even in SEQUENTIAL mode, so it is ready if the mode later
			// changes to SHUFFLE.
			playlist.shuffle();
			return playlist;
		}
		
		public synchronized void cancel() { state = ExpanderState.CANCELLED; }
		
		public boolean isCancelled() { return (ExpanderState.CANCELLED == state); }
		
		private synchronized void moveTo(ExpanderState newState) {
			// Holding the lock means a cancel cannot slip in between the check and the write.
			if (!isCancelled()) state = newState;
		}
	}
	
	//===============================================================================================================
	//
	// Loader: reads and writes the playlist file
	//
	//===============================================================================================================
	
	public static class PlaylistLoader {
		
		/**
		 * Of these states, loadFrom sets only LOADING and LOADED.
		 */
		public enum LoaderState { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }
		
		/**
		 * volatile so that a state written on another thread, such as CANCELLED, is seen by
		 * isCancelled.
		 */
		public volatile LoaderState state;
		// When the file was written
		public long timestampMillis;
		
		// The file's content after loadFrom
		private JSONObject json;
		// The list that writeTo writes
		private final Playlist playlist;
		
		/**
		 * This loader has no list, so it can only read; writeTo needs a list.
		 */
		public PlaylistLoader() { this(null); }
		
		public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }
		
		public boolean isCancelled() { return (LoaderState.CANCELLED == state); }
		
		/**
		 * Reads the file from app-private storage. A missing file throws FileNotFoundException, a
		 * file that is not a playlist throws IOException.
		 */
		public void loadFrom(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			// openFileInput throws before the try block, so close runs only on a stream that was
			// actually opened.
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte chunk[] = new byte[8192];
				// Reads to the end of the stream in 8 KB chunks.
				for (int count; -1 != (count = in.read(chunk)); ) buffer.write(chunk, 0, count);
				// Decodes as UTF-8, the same encoding writeTo uses.
				json = new JSONObject(buffer.toString("UTF-8"));
				// getLong rather than optLong: a file without a timestamp is rejected as not a
				// playlist and ends in an IOException.
				timestampMillis = json.getLong("timestampMillis");
			} catch (JSONException ex) {
				// Wrapping the JSONException leaves IOException as the only checked exception
				// callers handle.
				throw new IOException(ex);
			} finally {
				in.close();
			}
			// A cancel made during the read is kept; if an exception is thrown, state stays
			// LOADING.
			if (!isCancelled()) state = LoaderState.LOADED;
		}
		
		/**
		 * Writes the list as JSON, stamped with the current time.
		 */
		public void writeTo(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				// The stamp is also stored on the loader, so the caller can see the time just
				// written.
				timestampMillis = System.currentTimeMillis();
				json.put("timestampMillis", timestampMillis);
				// put with a null value stores no key, and getText reads a missing key back as
				// null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("category", playlist.category);
				json.put("summary", playlist.summary);
				json.put("version", playlist.version);
				json.put("ownerClass", playlist.ownerClass);
				json.put("source", playlist.source.name());
				json.put("expanderState", playlist.expanderState.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("title", item.title);
					itemJson.put("artist", item.artist);
					itemJson.put("album", item.album);
					itemJson.put("year", item.year);
					itemJson.put("uri", item.uri);
					itemJson.put("description", item.description);
					itemJson.put("type", item.type.name());
					items.put(itemJson);
				}
				json.put("items", items);
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				// Nothing is flushed or closed here; the caller owns the stream.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException ex) {
				throw new IOException(ex);
			}
		}
	}
}
