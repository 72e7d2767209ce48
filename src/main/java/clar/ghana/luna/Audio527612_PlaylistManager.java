/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by intent action, and reports each outcome as a local broadcast. Each step writes a
 * LoadStatus to a volatile field and also commits it to shared preferences, so other components
 * can poll it through the static getStatus helpers. A successful load or expansion is kept in a
 * static current playlist, and expand and save read that field, so one of them must succeed first
 * or those actions report an error. Cancel requests are acted on in onStartCommand on the main
 * thread, which flags the running loader or expander. The worker thread would only reach a cancel
 * intent after the intents queued before it.
 */
package clar.ghana.luna;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import clar.ghana.luna.Playlist.PlaylistExpander;
import clar.ghana.luna.Playlist.PlaylistExpander.ExpanderState;
import clar.ghana.luna.Playlist.PlaylistLoader;
import clar.ghana.luna.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on the IntentService worker thread and reports the
// results as local broadcasts. The current status is also kept in shared preferences.
//
public class Audio527612_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for every action and broadcast name below; PREF_NAME is this prefix with its
	 * trailing dot cut off.
	 */
	public static String getActionPrefix() { return "clar.ghana.luna.Audio527612.PlaylistManager."; }
	
	/**
	 * Process-wide playlist, only written by setCurrentPlaylist; it stays null until a load or
	 * expansion succeeds or a caller sets it.
	 */
	static private Playlist currentPlaylist;
	
	// Intent actions
	//
	// Call IntentService (request to load playlist file).
	static private final String ACTION_LOAD_PLAYLIST = Audio527612_PlaylistManager.getActionPrefix() + "action.LOAD";
	// Call IntentService (request to expand loaded playlist).
	static private final String ACTION_EXPAND_PLAYLIST = Audio527612_PlaylistManager.getActionPrefix() + "action.EXPAND";
	// Call IntentService (request to write currently loaded + expanded playlist to a file).
	static private final String ACTION_SAVE_PLAYLIST = Audio527612_PlaylistManager.getActionPrefix() + "action.SAVE";
	// Call IntentService (request to cancel a long-running playlist operation).
	static final String ACTION_CANCEL = Audio527612_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	// Broadcast actions
	//
	// Notify BroadcastReceiver that the playlist is loaded.
	static final String BROADCAST_PLAYLIST_LOADED = Audio527612_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Notify BroadcastReceiver that the playlist is NOT loaded.
	static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio527612_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// Notify BroadcastReceiver that the playlist is expanded.
	static final String BROADCAST_PLAYLIST_EXPANDED = Audio527612_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// Notify BroadcastReceiver that an error has happened
	static final String BROADCAST_ERROR = Audio527612_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	// Notify BroadcastReceiver that the playlist has been saved
	static final String BROADCAST_PLAYLIST_SAVED = Audio527612_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Extra data
	//
	// Playlist filename for loading, expanding + saving
	static final String EXTRA_FILENAME = "clar.ghana.luna.PlaylistManager.extra.FILENAME";
	// Maximum age, in millisecs, of the loaded playlist. If it is older, status = STALE will be returned. 
	static private final String EXTRA_MAX_AGE_MILLISECS = "clar.ghana.luna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// String-array resource ID of the expansion files
	static final String EXTRA_FILES_RES_ID = "clar.ghana.luna.PlaylistManager.extra.FILES_RES_ID";
	// String-array resource ID of the expansion titles
	static final String EXTRA_TITLES_RES_ID = "clar.ghana.luna.PlaylistManager.extra.TITLES_RES_ID";
	// String-array resource ID of the expansion descriptions
	static final String EXTRA_DESCRIPTIONS_RES_ID = "clar.ghana.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// String-array resource ID of the expansion track types
	static final String EXTRA_TRACK_TYPES_RES_ID = "clar.ghana.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// ID of the playlist that was loaded or expanded, or that an error refers to
	static final String EXTRA_PLAYLIST_ID = "clar.ghana.luna.PlaylistManager.extra.PLAYLIST_ID";
	// A boolean indicator for saving a newly-expanded playlist to a file
	static final String EXTRA_SAVE_AFTER_EXPANDING = "clar.ghana.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// The status of a playlist load/expansion ("error loading", "error expanding", "cancelled", etc...)
	static final String EXTRA_STATUS = "clar.ghana.luna.PlaylistManager.extra.STATUS";

	// SharedPreferences
	//
	// Preferences name for the playlist managers status
	static final String PREF_NAME = Audio527612_PlaylistManager.getActionPrefix().substring(0, Audio527612_PlaylistManager.getActionPrefix().length() - 1);
	// Preference key for the playlist managers status
	static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; onDestroy checks it and broadcastError puts its name into
	 * the error broadcast.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Kept in fields so that a cancel or onDestroy on the main thread can mark the object the
	 * worker is using as cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Set in onCreate, before any intent reaches onHandleIntent, so every broadcast below has it.
	 */
	private LocalBroadcastManager broadcastManager; 
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio527612_PlaylistManager() {
		super("Audio527612_PlaylistManager");
	}
	
	//===============================================================================================================
	//
	// Static Methods
	//
	//===============================================================================================================
	
	static Intent createLoadIntent(Context context, String filename) {
		//
		// A max age of 0 turns off the playlist age check.
		//
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio527612_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so loads started through this intent never
        // report STALE. Without this extra, onHandleIntent would use a default of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored. A stored string that is not a LoadStatus
        // name makes valueOf throw IllegalArgumentException.
        if ( (null != prefs) && prefs.contains(PREF_KEY_STATUS) ) result = LoadStatus.valueOf(prefs.getString(PREF_KEY_STATUS, LoadStatus.UNKNOWN.name()));
        return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) { Audio527612_PlaylistManager.currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist() { return Audio527612_PlaylistManager.currentPlaylist; }
	
	/**
	 * These checks read shared preferences, not the instance field, so they work from components
	 * that hold no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) { return (LoadStatus.EXPANDING == Audio527612_PlaylistManager.getStatus(context)); } 
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = Audio527612_PlaylistManager.getStatus(context); 
		return ( (LoadStatus.LOADING == status) || (LoadStatus.EXPANDING == status) );
	} 
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = Audio527612_PlaylistManager.getStatus(context); 
		return ( (LoadStatus.SAVING == status) || (LoadStatus.EXPANDING == status) );
	} 
	
	//===============================================================================================================
	//
	// Helper Methods
	//
	//===============================================================================================================
	 
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns a playlist only when loading finished without error or cancel and the file is
		// not stale. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND
		// or ERROR_LOADING. If the loader itself reports an error or a cancel, the LOADING set by
		// the caller stays unchanged.
		Playlist playlist = null;

		// Stored in the field before loading starts, so onStartCommand or onDestroy can set its
		// state to CANCELLED while loadFrom is running.
		loader = new PlaylistLoader();
        if (null != loader) {
        	
	        try {
	        	// The time is read before loading, so the time the load takes is not counted in
	        	// the file age.
	        	long nowMillis = System.currentTimeMillis();
	        	loader.loadFrom(this, filename);
	            if ( !loader.isCancelled() && !(LoaderState.ERROR == loader.state) ) {
	            	// Got a good playlist file							
		            long fileAgeMillisecs = (nowMillis - loader.timestampMillis);
		            boolean playlistIsStale = false;
		            // A max age of 0 or less turns the check off. Example: a max age of 86,400,000
		            // ms and a file stamped 90,000,000 ms ago give stale. A timestamp in the
		            // future makes the age negative, and that also counts as stale.
		            if ( (maxAgeMillisecs > 0) && ( (fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs) ) ) playlistIsStale = true;
	            	if (!playlistIsStale) {
	       				playlist = new Playlist(loader, this);
	       				setStatus(LoadStatus.FRESH);
	       				// AudioService hears of the playlist here, before onHandleIntent checks
	       				// for a cancel and sends its broadcast.
	       				AudioService.onPlaylistLoaded(playlist);
	       			} else {
	       				setStatus(LoadStatus.STALE);
	       			}
	            }
	            
			} catch (FileNotFoundException ex) {
				// Playlist file not found
				setStatus(LoadStatus.NOT_FOUND);
				
			} catch (IOException ex) {
				// Reached for any IOException other than FileNotFoundException, which the catch
				// above maps to NOT_FOUND.
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlistIn, String filenameIn) {
        if( (null != playlistIn) && (null != filenameIn) && !"".equals(filenameIn) ) {
        	
    		setStatus(LoadStatus.SAVING);

    		// A new loader wraps the playlist for writing and replaces any loader left from an
    		// earlier load, so a later cancel targets this one.
    		loader = new PlaylistLoader(playlistIn);
	        if (null == loader) return;
	        	
	        try {
	        	DataOutputStream out = null;
	        	loader.state = LoaderState.SAVING;
	            try {
	                // MODE_PRIVATE writes into the app's private files directory and replaces any
	                // file of the same name.
	                out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filenameIn, Activity.MODE_PRIVATE)));
	                loader.writeTo(out);
	                loader.state = LoaderState.SAVED;
	                
				} catch (IOException ex) {
					loader.state = LoaderState.ERROR;
					// The exception is rethrown after the state is marked, so the outer catch
					// skips the success broadcast and control falls through to ERROR_SAVING.
					throw ex;
				} finally {
					// out is null only if opening the file failed. Otherwise it is flushed, and
					// then closed even if the flush throws.
					if (null != out) { 
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
	            
				setStatus(LoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio527612_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, filenameIn);
				broadcastManager.sendBroadcast(intent);
				// This return keeps the error status and broadcast below for the failure paths
				// only.
				return;
				
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        }
        }
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filenameIn, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this method returns.
	 */
	private void setStatus(LoadStatus newStatus) {
		// Saves status to memory
		status = newStatus;
		// Saves status to shared preferences, so that getStatus() can read it
		SharedPreferences prefs = getSharedPreferences(Audio527612_PlaylistManager.PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
        if (null != prefs) editor = prefs.edit();
        if (null != editor) {
			editor.putString(Audio527612_PlaylistManager.PREF_KEY_STATUS, newStatus.name());
			editor.commit();
        }
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first. The filename
	 * and playlist ID are added only when they are not null.
	 */
	private void broadcastError(String filenameIn, String playlistIdIn) {
		Intent intent = new Intent();
		intent.setAction(Audio527612_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio527612_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filenameIn) intent.putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, filenameIn);
		if (null != playlistIdIn) intent.putExtra(Audio527612_PlaylistManager.EXTRA_PLAYLIST_ID, playlistIdIn);
		broadcastManager.sendBroadcast(intent);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While status is SAVING the loader is left untouched. Otherwise a loader that is still
    	// loading or saving is marked CANCELLED, and a pending or running expander is cancelled.
    	if ( (LoadStatus.SAVING != status) && (null != loader) && ( (LoaderState.LOADING == loader.state) || (LoaderState.SAVING == loader.state) ) )
    		loader.state = LoaderState.CANCELLED;
		if ( (null != expander) && ( (ExpanderState.PENDING == expander.state) || (ExpanderState.RUNNING == expander.state) ) ) {
			expander.cancel();
		}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, in the order
        // they were started.
        if (null != intent) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	
        		// Stored first, so if the loader errors or cancels without setting a status, the
        		// NOT_LOADED broadcast carries LOADING.
        		setStatus(LoadStatus.LOADING);

            	// Extract the extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is missing;
                // createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                
                if ( (null == filename) || "".equals(filename) ) {
            		setStatus(LoadStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Check for a cancel
                if (cancelled || 
                	( (null != loader) && loader.isCancelled() ) ||
            		( (null != expander) && expander.isCancelled() )
            	) {
            		// A cancel takes precedence even when loading succeeded: CANCELLED_LOADING
            		// replaces FRESH and no PLAYLIST_LOADED is sent, although AudioService was
            		// already told of the playlist. The expander check also picks up a cancelled
            		// expander left by an earlier expand in this instance.
            		setStatus(LoadStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                	return;
                }
                
            	if (null != playlist) {
                    Intent out_intent = new Intent();
                    out_intent.setAction(Audio527612_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set as current before the broadcast, so a receiver that reads the current
                    // playlist gets this one.
                    setCurrentPlaylist(playlist);
                    out_intent.putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, filename);
                    out_intent.putExtra(Audio527612_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(out_intent);
                } else {
                	// Notify the UI
                    Intent out_intent = new Intent();
                    out_intent.setAction(Audio527612_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point status is NOT_FOUND, STALE, ERROR_LOADING or LOADING, as left
                    // by loadPlaylist.
                    out_intent.putExtra(Audio527612_PlaylistManager.EXTRA_STATUS, status.name());
                    out_intent.putExtra(Audio527612_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(out_intent);
                }
                
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	Playlist playlist = null;
            	String playlistId = null;
            	
        		// Expansion works on the static current playlist, so it needs an earlier
        		// successful load or expansion.
        		setStatus(LoadStatus.EXPANDING);
        		
        		playlist = getCurrentPlaylist();
        		if (null == playlist) {
            		setStatus(LoadStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
                	return;
    			}
                // The source ID is kept here because playlist is later replaced by the expansion
                // result, so error broadcasts can still name the source playlist.
                playlistId = playlist.id;

            	// Extract the extras
                final int expansionFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int expansionTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int expansionDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int expansionTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the boolean extra and a filename that is not empty.
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Expand the playlist
            	if (cancelled) {
            		// Because cancelled is never reset, every later expand in this service
            		// instance ends up here once a cancel has arrived.
            		setStatus(LoadStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		playlist = null;
            		
            	} else if (null != playlist) {
           		
            		Resources resources = getResources();
                	if (null != resources) {
                		
                		// Stored in the field before expanding, so a cancel on the main thread can
                		// reach it.
                		expander = new PlaylistExpander(playlist.id, playlist.name);
                		if (null != expander) {
                			
                			// The four arrays come from string-array resources chosen by the
                			// caller and are passed to expand in this order.
                			String expansionFiles[] = resources.getStringArray(expansionFilesResId);
                			String expansionTitles[] = resources.getStringArray(expansionTitlesResId);
                			String expansionDescriptions[] = resources.getStringArray(expansionDescriptionsResId);
                			String expansionTrackTypes[] = resources.getStringArray(expansionTrackTypesResId);
                			
                			expander.title = playlist.title;
                			expander.category = playlist.category;
                			expander.summary = playlist.summary;
                			expander.version = playlist.version;
                			// The result replaces the local playlist; the source stays as the
                			// static current playlist until the success path below.
                			playlist = expander.expand(expansionFiles, expansionTitles, expansionDescriptions, expansionTrackTypes).getPlaylist();
                		} else {
                			playlist = null;
                		}
                	} else {
                		playlist = null;
            		}
            	}
            	
            	// Check for a cancel
        		if ( (null != expander) && expander.isCancelled() ) {
            		setStatus(LoadStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
                	return;
        		}
            	
                if (null != playlist) {
                    
        			// EXPANDED is stored before AudioService is told and before the broadcast goes
        			// out.
        			setStatus(LoadStatus.EXPANDED);
        			// AudioService receives the expanded playlist that becomes current.
        			AudioService.onPlaylistExpanded(playlist);
                    Intent out_intent = new Intent();
                    out_intent.setAction(Audio527612_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one as current, so a later save
                    // action writes the expanded version.
                    setCurrentPlaylist(playlist);
                    out_intent.putExtra(Audio527612_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(out_intent);
                    
                    // Saving runs afterwards on this same worker thread and sends its own SAVED or
                    // error broadcast.
                    if (save) this.savePlaylist(playlist, filename);
                    
                } else {
            		setStatus(LoadStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	
        		// savePlaylist sets SAVING again; with no current playlist or no filename it
        		// reports ERROR_SAVING.
        		setStatus(LoadStatus.SAVING);

        		// Extract the extras
            	Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(Audio527612_PlaylistManager.EXTRA_FILENAME);
            	
                // Save the playlist
            	this.savePlaylist(playlist, filename);
            } else if ( ACTION_CANCEL.equals(action) ) {
            	
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a running loader or expander right away instead of waiting behind it.
		if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (null != loader) loader.state = LoaderState.CANCELLED;
        		if (null != expander) expander.cancel();
            	// Stopping the service leads to onDestroy, which cancels anything still pending or
            	// running.
            	stopSelf();
            }
		}
	    // The cancel intent is still handed to IntentService, which queues it for onHandleIntent,
	    // where the ACTION_CANCEL branch does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
}
