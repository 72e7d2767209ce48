/*
 * Shows a track list with playback controls, and drives playback through a bound audio service and
 * track caching through a bound cache service. onStart binds both services and registers three
 * local broadcast receivers. onStop saves an expandable playlist when the manager is idle, cancels
 * the cache sync, and undoes those bindings and registrations. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by a playlist manager service, whose
 * broadcasts replace it, hand it to the audio service and refresh the list. When the audio service
 * connects, the two playlists are reconciled and any queued auto-play runs.
 */
package clar.ghana.luna;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity that displays a list of audio tracks.
 */
public class Audio527612 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {

    // Permission request codes
    // Must be 0 or higher
    private static final int REQUEST_CODE_PERMISSION_BASE = 0;
    /**
     * Each sound action value is also the request code passed to requestPermissions.
     * onRequestPermissionsResult matches it as REQUEST_CODE_PERMISSION_BASE plus the value, so the
     * two agree only while the base stays zero. PERMISSION_WRITE_EXTERNAL_STORAGE stands for the
     * ringtone action.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_WRITE_ALARM_SOUND = 3;

    // ActivityResult request code for the write settings screen
    private static final int SET_RINGTONE_URI = 50;

    private static boolean sFlag = true;

    /** Whether or not an ad should be shown. */
    private static AndromoActivity.AdState adCheckState = new AndromoActivity.AdState();

    /** This activity's background color. */
    private int backgroundColor;

    /**
     * Holds the last text given to setTrackTitle, even when the view could not be found.
     * updatePlaybackUi and the state receiver compare it with the no_track string to decide
     * whether to replace the title. It is saved across recreation.
     */
    private String statusText;

    /** An instance of {@code AudioService}. */
    private AudioService audioService;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart, then
     * unregistered and set to null in onStop. A null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound is set once the cache service connects. cacheServiceBinding marks that a
     * bindService call is already made, so onStart binds at most once until onStop unbinds and
     * clears both flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Taken from the binder when the cache service connects, and null before that. The sync task,
     * the cache context menu actions and cachedFileExists all check it before use.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. onStart and onStop register and unregister through it, so it must be
     * set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the task started by the latest startCacheSync call; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its sections from it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to zero whenever new info is shown
     * and restored from saved state, with 0 as the default.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, written by setTrackInfo and saved across recreation. A null
     * or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when the
     * fetch ends or is cancelled. onSaveInstanceState stores it as a parcelable, and onCreate then
     * counts the info dialog as still wanted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog, or destroying the activity, cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * isDifferentFromLastHtml compares a stream URI with this value; a live stream whose URI
     * equals it skips the metadata fetch. It is restored from and saved to instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays. It decides whether onRestart reloads or expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the audio service exist. It is
     * cleared when consumed.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null when needRefreshAction is false or
     * before the menu is built. showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu starts
     * the progress once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK button and cancel clear
     * it. When saved as true, the next onCreate loads the playlist with a maximum age of 0 instead
     * of 86400000.
     */
    boolean showingTrackInfo;

    /** The list of tracks. */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadRequest pendingCacheLoad;
    /**
     * These views are looked up with findViewById on first use and cached. onStop clears
     * trackTitleView and seekBar, so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** An index that identifies this activity. */
    int activityIndex = -1;

    /**
     * The sound action and track index waiting for a permission dialog, the settings screen or a
     * permission result. -1 in both means nothing is pending, and the paths that end a request
     * reset both.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /** This activity's player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A {@link Toast} object that can be displayed but still modified
     * before it's seen by the user. Only one Toast can be visible at one time.
     */
    private Toast toast = null;

    /** A primary color that matches this activity's top toolbar color. */
    private int primaryColor = -536870913;

    /** A secondary color that matches this activity's top toolbar color. */
    private int secondaryColor = -536870913;

    /**
     * serviceBinding keeps onStart from binding again while a bind is under way; both flags are
     * cleared in onStop, which unbinds.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Each switch gates one context menu item and its handler in onContextItemSelected. The
     * ringtone item also needs a device with telephony.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the current-time blink. The blink runnable shows the view when this is true and
     * hides it when false, then flips the value.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity, so its runnables run on the activity's thread. Track info
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * initialRotation records the display rotation in onCreate. autoPlayTrack holds the
     * AutoPlayTrack intent extra; it is played once the service and the playlist are both ready,
     * then reset to -1.
     */
    private int initialRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service through the local binder. On connection it reconciles this
     * activity's playlist with the service's, then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks on audioService below cover a binder whose reference yields null.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceConnected = true;
            // The UI is refreshed before the playlists are reconciled, so at this point it
            // reflects whatever list the service held at connection.
            updatePlaybackUi();

            // A paused service playing this list makes the current time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this activity's list. A
                // service holding a different non-empty list keeps it, and this activity then
                // shows its own list without playing state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same list
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's own object lets the adapter, the activity and the
                        // service share one current index and player state.
                        playlist = servicePlaylist;
                        // errorCount and the resume flag are reset whenever the activity adopts or
                        // hands over a list, as playTrack also does.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                // An explicit auto-play index wins over autoPlayPending. Both are consumed here,
                // so a later refreshPlaylistView does not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the modes stored in preferences, not necessarily those of the
            // adopted service list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. serviceBinding stays set, so onStart does not bind again
            // until onStop has unbound.
            serviceConnected = false;
        }
    };

    /**
     * On connection it points the cache service at the shared cache file, merges this class's own
     * cache file into it, and starts a sync of item states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;

            // Set up the current cache file
            final String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0) {
                // There are three cases. With no map loaded, the file is set directly. With a map
                // but no current filename, the file is set with the true argument. With a map for
                // another file, that map is registered and saved under its own name before
                // switching, so its entries are kept.
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            // Register and save the current map, then switch to the new file
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // Now merge in the cache file for this class
            final String tempCacheFile = "Audio527612_cache.dat";

            // The merge runs only when the class file is not marked missing and differs from the
            // current file. The extras tell the loader service to merge the file and delete it.
            // The loader is started from the cache service's context.
            if (tempCacheFile.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, tempCacheFile)
                    && !tempCacheFile.equals(cacheService.currentFilename)) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("clar.ghana.luna.extra.FILENAME", tempCacheFile);
                loadIntent.putExtra("clar.ghana.luna.extra.MERGE_AND_DELETE", true);

                cacheService.startService(loadIntent);
            }

            // startCacheSync does nothing until the playlist also exists. refreshPlaylistView
            // calls it again when the list arrives second.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingCacheLoad is dropped with the connection, while audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }
    };

    /**
     * startBlink and stopBlink drive the Blinker's handler, runnable, interval and running flag
     * directly. Each run of this runnable flips the current time's visibility.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Used to update the current position for the seek bar. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    // A position of -1 means none is known. It still goes to the seek bar, which
                    // clamps it to 0, while the text shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable re-posts itself only while the service is playing, so the loop
                    // ends when playback pauses or stops. updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        // Update progress again in one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. It is the title plus an optional parenthesised artist,
     * album and year joined by commas, then the URI for remote items. Without a title it is the
     * URI alone, and with neither it is empty. For example, title T, artist A and year Y give "T
     * (A, Y)". The result is always wrapped in the listening_to string.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String trackDesc = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String metadataTitle = audioItem.title;
                String metadataArtist = audioItem.artist;
                String metadataAlbum = audioItem.album;
                String metadataYear = audioItem.year;

                String metadataDesc = metadataTitle;

                final boolean haveArtist = (metadataArtist != null && metadataArtist.length() > 0);
                final boolean haveAlbum = (metadataAlbum != null && metadataAlbum.length() > 0);
                final boolean haveYear = (metadataYear != null && metadataYear.length() > 0);

                // Only the fields that are present are joined. For example, album B alone gives "T
                // (B)", and artist A with album B gives "T (A, B)".
                if (haveArtist || haveAlbum || haveYear) {
                    metadataDesc = metadataTitle + " (";

                    if (haveArtist) {
                        metadataDesc += metadataArtist;

                        if (haveAlbum) {
                            metadataDesc += ", " + metadataAlbum;
                        }

                        if (haveYear) {
                            metadataDesc += ", " + metadataYear;
                        }
                    } else if (haveAlbum) {
                        metadataDesc += metadataAlbum;

                        if (haveYear) {
                            metadataDesc += ", " + metadataYear;
                        }
                    } else if (haveYear) {
                        metadataDesc += metadataYear;
                    }

                    metadataDesc += ")";
                }

                // Append the URI for remote items
                if (audioItem.isRemote()) {
                    if (metadataDesc.length() > 0) {
                        metadataDesc += " ";
                    }

                    metadataDesc += audioItem.uri;
                }

                trackDesc = metadataDesc;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackDesc = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    /** Starts the service to load the current playlist */
    private void loadPlaylist(long maxListAge) {
        Intent listLoaderIntent = new Intent("clar.ghana.luna.Audio527612.PlaylistManager.action.LOAD",
                null,
                this,
                Audio527612_PlaylistManager.class);

        listLoaderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.FILENAME",
                "Audio527612_playlist.json");
        listLoaderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxListAge);

        startService(listLoaderIntent);
    }

    /** Fills the track information fields from the item and the stream metadata. */
    private void setTrackInfo(AudioItem audioItem, TrackResult result) {
        // With a non-empty result, the title gets the stream's song title after two line
        // separators. The stream section then lists status, current and unique listeners, peak,
        // maximum and bitrate, one per line. With null or the empty result, the stream section is
        // blank and hidden. Artist, album and year are always cleared here, so those sections
        // never show.
        if (result != null && result != TrackResult.empty()) {
            String sep = System.getProperty("line.separator");

            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? audioItem.title + sep + sep + result.getSongTitle()
                    : audioItem.title;

            trackInfoShoutcast = getString((result.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                    + sep + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + sep + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + sep + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called back by the info fetches. The dialog work is posted to the handler, so it runs on the
     * activity's thread whatever thread calls it. The fetch state is cleared at once, before the
     * posted work runs.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) drops the progress dialog, so it is created anew for the
                    // next fetch. showDialog(2) then triggers onPrepareDialog, which reads the
                    // fields set just before it.
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends the info fetch that has delivered its info. */
    void resetTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /** Drops the views of an earlier info dialog, so that showDialog(2) builds them anew. */
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    /** New info is shown from the top of the dialog. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Updates a view corresponding to the specified shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, stores it under
     * PLAYLIST_MODE, and shows the message if one is given. When shuffling, the service list takes
     * a copy of this list's new shuffle order if the sizes agree or the service list is empty;
     * otherwise it shuffles itself. For example, two 10-track lists share one order, but a
     * 12-track service list draws its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean generateShuffle = true;

                // Reuse this activity's shuffle order if it fits the service's list
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (currentPlaylist.items == null || currentPlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == currentPlaylist.items.size()) {
                        // The order is copied, so a later reshuffle of one list does not change
                        // the other.
                        currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        generateShuffle = false;
                    }
                }

                if (generateShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the mode to preferences
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so getShuffleMode sees the new value straight
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates a view corresponding to the specified repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in the secondary color. ONE_TRACK uses the repeat-one
        // icon and ALL_TRACKS the plain icon, both in the primary color. The theme tint set for
        // ALL_TRACKS is replaced by the SRC_IN filter after the switch. Only the default branch
        // returns early with its own filter.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to this list, stores it under REPEAT_MODE, and shows the
     * message if it is non-empty. The options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the mode to preferences
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a permission confirmation dialog.
     *
     * @param message The confirmation message
     * @param listener The button listener
     * @param cancelListener The cancel listener
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing with back goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when active is true and the service holds this list;
     * otherwise play shows. Both buttons are looked up and cached on first use.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playing = (active && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns whether the cached file with the given name exists. */
    private boolean cachedFileExists(String filename) {
        // Also false while the cache service is not connected, and for a null or empty name. The
        // name is used as a file path as it stands.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(filename).exists();
    }

    /**
     * False for null. For any other value it is true unless the value equals lastBadHtml, and that
     * includes the case where lastBadHtml is null.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks that the application may write to external storage.
     * If so, the track is set as the requested sound.
     * If not, the permission is requested, with an explanation dialog if needed.
     */
    private void checkStoragePermissionAndSet(final int action, final int trackIndex) {
        // The action and index are stored first, so the dialog listeners and
        // onRequestPermissionsResult can finish the request after this method returns. There are
        // three outcomes. If permission is granted, the sound is set now and the request cleared.
        // If a rationale is needed, the confirm dialog asks first. Otherwise permission is
        // requested directly.
        permissionRequestType = action;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show a dialog to the user explaining why we need the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestType holds the action stored above, so
                                        // it is also the request code that
                                        // onRequestPermissionsResult matches.
                                        ActivityCompat.requestPermissions(Audio527612.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    default:
                                        // Reset the permission request for next time
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // Reset the permission request if the user cancels
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            return;
        }

        // The user has already granted permission
        switch (action) {
            // Only the three sound actions set anything. Any other action just clears the stored
            // request.
            case PERMISSION_WRITE_EXTERNAL_STORAGE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_WRITE_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_WRITE_ALARM_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request has been fulfilled
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /** Hands the given playlist to the audio service, keeping the playing track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                Playlist current = playlist;
                boolean same = true;

                // When this activity already shares the service's list object, the fields are not
                // compared and the lists count as the same.
                if (current != servicePlaylist) {
                    // A missing activity list counts as different.
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.expanderState, current.expanderState)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // Set the current track index
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int requestedIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept only if it points at the item actually
                    // playing. A stale or -1 index triggers the search.
                    if (requestedIndex == -1
                            || !AudioItem.matches(servicePlaylist.get(requestedIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        requestedIndex = -1;

                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        requestedIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (requestedIndex == -1) {
                                final String uri = playingItem.uri;

                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        // The URI pass catches an equal track held in a different
                                        // object, for example after the list was reloaded, with
                                        // the address differing only in letter case.
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            requestedIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only a valid index is applied, so when nothing matches, newPlaylist keeps
                    // the index it was loaded with.
                    if (newPlaylist.isValidIndex(requestedIndex)) {
                        newPlaylist.setCurrentIndex(requestedIndex);
                    }
                }

                // Set the player state
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service holds no list at all. newPlaylist is then handed over
            // without any index change.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Reuses one Toast, created empty on first use, so a new message replaces the text of one
     * still on screen instead of queueing another. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /** Colors the music controls from the given color, or from the toolbar theme if it is -1. */
    private void applyThemeColors(int color) {
        // The primary color comes from the argument or, for -1, from the toolbar theme's primary
        // text color; if the theme cannot be resolved, it keeps its previous value. The secondary
        // color is derived from the primary one through the toolbar theme, or equals it without a
        // theme. The secondary color tints the shuffle and repeat indicators, and the primary
        // color the other controls and texts.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /** Asks the user to allow this app to modify system settings. */
    private void requestWriteSettings(final int action, final int trackIndex) {
        // The positive button opens the system screen for this package's write-settings
        // permission. The answer returns to onActivityResult under SET_RINGTONE_URI, which goes on
        // with the stored action and index. Cancel or the negative button drops the request.
        permissionRequestType = action;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:clar.ghana.luna"));
                                startActivityForResult(intent, SET_RINGTONE_URI);
                                break;

                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up on first use and cached; nothing happens if the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Instructs the audio service to play the track at the given index.
     */
    public final void playTrack(final int requestedIndex) {
        // The steps run in order: set the index on this list, read the item from the adapter's
        // list, give this list to the service, and only then start the play intent with the index.
        // If the service is not connected, the same intent is used to bind, and the UI update
        // waits for onServiceConnected. Nothing starts when the adapter has no item at the index
        // or the service reference is null.
        if (playlist != null) {
            playlist.setCurrentIndex(requestedIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? ((adapter.playlist != null) ? adapter.playlist.get(requestedIndex) : null)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("clar.ghana.luna.extra.TRACK_INDEX", requestedIndex);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi replace the title
            // with the service's now playing text once the player is prepared.
            trackTitleView = null;

            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Starts the service that sets the given track as ringtone, notification or alarm sound.
     */
    private void setTrackAsSound(int listIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and, for ringtones, a phone with telephony. Each failure shows a long toast. On
        // success, the item, the list folder and the type go to SetRingtoneService, whose result
        // broadcasts reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.get(listIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("clar.ghana.luna.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("clar.ghana.luna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("clar.ghana.luna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name. Any other type throws, so callers pass
        // only the alarm, ringtone and notification types.
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the saved state and the
        // no_track checks follow the last title that was asked for.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the name of the event category for the audio player activity.
     */
    private static String getEventName() {
        // Lower-cases the activity type, so it always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Registers an empty expander list with the playlist manager, carrying the stored modes
        // and this class as owner. It then asks the manager service to fill the list from the four
        // resource arrays and save it. The receiver handles the PLAYLIST_EXPANDED or ERROR
        // broadcast, and the refresh action shows progress until then.
        Intent listExpanderIntent = new Intent("clar.ghana.luna.Audio527612.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio527612_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio527612/playlist_968164_271569_527612";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The list is placed in the manager's static slot before the service is started.
        Audio527612_PlaylistManager.setCurrentPlaylist(expander.build());

        listExpanderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio527612_track_files);
        listExpanderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio527612_track_titles);
        listExpanderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio527612_track_descriptions);
        listExpanderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio527612_track_types);
        listExpanderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.FILENAME",
                "Audio527612_playlist.json");
        listExpanderIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(listExpanderIntent);

        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and otherwise swaps in the current list. It then
        // scrolls to the saved list position, plays any queued auto-play track when the service is
        // stopped, or paused on another list, and starts the cache sync. For example, with
        // autoPlayTrack 3 and the service paused on this same list, nothing plays, but
        // autoPlayTrack is still reset to -1.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the item we had previously visited.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                // A service paused on this same list keeps its paused track instead of jumping to
                // the auto-play one.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }

            // autoPlayPending is cleared only once both the list and the service exist. Otherwise
            // it waits for onServiceConnected.
            autoPlayPending = false;
        }

        startCacheSync();
    }

    /** Runs CacheSyncTask once this activity holds both the list and the cache service. */
    private void startCacheSync() {
        // Each call starts a fresh task. The task reads this activity's fields from its background
        // thread.
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private SharedPreferences getPrefs() {
        // The modes live in a preferences file named for the audio activity, not for this class.
        return getSharedPreferences("clar.ghana.luna.AudioActivity", Context.MODE_PRIVATE);
    }

    private void resetSeekBar() {
        // Puts the seek bar and the time text back to the start without touching the total time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Gets the repeat mode that's stored in preferences, or the current mode if none exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default, so the list and service fallbacks are reached
        // only when getSharedPreferences returns null. A stored name that is not a constant makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences settings = getPrefs();

        Playlist.RepeatMode repeatMode = (settings != null)
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode
                    : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    /** Gets the shuffle mode that's stored in preferences, or the current mode if none exists. */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default, so the fallbacks apply only without
        // preferences. An unknown stored name makes valueOf throw.
        SharedPreferences settings = getPrefs();

        Playlist.ShuffleMode shuffleMode = (settings != null)
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode
                    : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    private void saveListPosition() {
        // Saves the first fully visible row, or 0 when none is fully visible, plus the list's
        // player state and current index, in this activity's private preferences.
        // refreshPlaylistView later scrolls back to listIndex. Nothing is saved before the layout
        // manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                // No fully visible child found
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Starts blinking the current time if it isn't blinking already. */
    private void startBlink() {
        // The running flag stops repeated Paused events from posting the blink a second time.
        if (blinkHelper != null && !blinkHelper.running) {
            blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.intervalMillis);
            blinkHelper.running = true;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when this list is the same as the service's list, whatever the player state.
        // Callers that need actual playback check the state themselves.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Gets a value that indicates whether the app is allowed to modify system settings.
     */
    private boolean canWriteSettings() {
        // Below API level 23 there is no write-settings permission to ask for, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * @return {@code true} if the device has telephony or its state is unknown
     */
    private boolean isGsmPhone() {
        // Any phone type other than none passes, and so does a missing telephony service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows progress. If the options menu is not
        // built yet, the request waits in startProgressWhenReady for onCreateOptionsMenu.
        boolean pending;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start the progress once the menu item exists
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void hideRefreshAction() {
        // Also drops any progress request that was waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /** Updates the UI to reflect the current state of the player */
    private void updatePlaybackUi() {
        // With the service on this list, the seek bar is enabled. Once the player is prepared, the
        // range, position, times and missing title come from the service, and the progress loop
        // starts while playing. A seek listener is attached either way. Otherwise every control
        // goes back to the idle state, the blink stops and the rows redraw. Nothing happens when
        // the layout has no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when none is known or it shows
                    // no_track, so an error or stream text already shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Update progress every second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener each refresh replaces the old one, since a seek bar holds a
                // single listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                // Dragging while another list is playing only moves the time text.
                                audioService.seekTo(progress);
                            }

                            // Show the new position before the service broadcasts it
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // isPlaying is passed as active, so a paused service shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Starts the service to save the current playlist */
    private void savePlaylist() {
        // The list goes into the manager's static slot before the save service starts. The
        // PLAYLIST_SAVED broadcast it leads to is received without any action.
        Intent listSaverIntent = new Intent("clar.ghana.luna.Audio527612.PlaylistManager.action.SAVE",
                null,
                this,
                Audio527612_PlaylistManager.class);

        listSaverIntent.putExtra("clar.ghana.luna.PlaylistManager.extra.FILENAME", "Audio527612_playlist.json");

        Audio527612_PlaylistManager.setCurrentPlaylist(playlist);

        startService(listSaverIntent);
    }

    /** Stops the blinking animation and shows the current time. */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
            blinkHelper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClicked(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio527612_activity_title);
    }

    @Override
    protected final void applyColors(int bgColor, int toolbarColor) {
        // A bgColor of -1 keeps the music controls' background. toolbarColor goes on to
        // applyThemeColors, where -1 means the toolbar theme's color.
        if (bgColor != -1) {
            backgroundColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    /**
     * Fills the context menu for the track at the given position.
     *
     * @param menu A ContextMenu built by the caller
     * @param position The position of the track
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.get(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id carries the action and the item id the track position, and
                // onContextItemSelected reads both back: 6 is info, 1 ringtone, 2 notification, 3
                // alarm and 4 share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony, because setTrackAsSound refuses ringtones
            // without it.
            if (canSetRingtone && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio527612_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The result is cached in a static AdState, so it is worked out once and shared by every
        // instance of this class.
        if (!adCheckState.checked) {
            adCheckState.showAds = !"none".equals("none") || AdConfig.get(this) != null;
            adCheckState.checked = true;
        }

        return adCheckState.showAds;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen, the stored sound request continues to the
        // storage check if the permission is now granted and a request is pending. Otherwise the
        // request is dropped. Every request code also reaches the base class.
        if (requestCode == SET_RINGTONE_URI) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    checkStoragePermissionAndSet(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("clar.ghana.luna.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("clar.ghana.luna.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio527612_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id the action, as set when the menu was
        // built. An item id of -1 and any unknown group go to the base class. A known action whose
        // switch is off or whose checks fail leaves the switch and still returns true.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog for dialog 3 starts the fetch from pendingTrackItem, so
                        // the item is set before showDialog.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Without the write-settings permission the system screen comes first, and
                // onActivityResult then goes on to the storage check.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_WRITE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_WRITE_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_WRITE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_WRITE_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                // Share
                if (canShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null) {
                            String listeningTo = getTrackDescription(audioItem);

                            // A description that formats to empty falls back to the activity
                            // title.
                            String shareText = (listeningTo.length() == 0)
                                    ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex))
                                    : listeningTo;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // it is not merged with an earlier one built from an equal intent.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;

                        // Builds a PendingIntent that plays this track from this list in
                        // AudioService. It carries the list id, the manager's action prefix, the
                        // title and a PendingIntent that reloads the saved list, and it is given
                        // to the cache service to fire after the download.
                        Intent playIntent = new Intent("clar.ghana.luna.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("clar.ghana.luna.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("clar.ghana.luna.extra.PLAYER_TYPE", 0);

                        playIntent.putExtra("clar.ghana.luna.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("clar.ghana.luna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio527612_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("clar.ghana.luna.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio527612_PlaylistManager.createLoadIntent(this,
                                "Audio527612_playlist.json");
                        playIntent.putExtra("clar.ghana.luna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // If no PendingIntent could be made, an error toast shows; the item counts
                        // as handled either way.
                        if (pendingPlay != null) {
                            // With the cache service connected the call is direct; otherwise a
                            // DOWNLOAD intent starts that service with the same URI and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("clar.ghana.luna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("clar.ghana.luna.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("clar.ghana.luna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("clar.ghana.luna.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio527612_activity_title);
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads need the item to be downloadable and not a live stream.
                        // Without the cache service, a DOWNLOAD intent with autoplay off queues
                        // the item instead.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        // Let AudioCacheService queue the download
                        Intent downloadIntent = new Intent("clar.ghana.luna.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("clar.ghana.luna.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("clar.ghana.luna.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null) {
                        String uri = audioItem.uri;

                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);

                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelDownloadIntent = new Intent("clar.ghana.luna.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelDownloadIntent.putExtra("clar.ghana.luna.extra.FROM_URI", uri);
                                cancelDownloadIntent.putExtra("clar.ghana.luna.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelDownloadIntent.putExtra("clar.ghana.luna.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelDownloadIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio527612_activity_title);
                return true;

            case 16:
                // Pause, if the selected item is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop, if the selected item is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Reset the position
                if (audioService != null && playlist != null) {
                    // For the playing track, resetting seeks the player to 0 and clears the stored
                    // progress. For any other track only the stored progress is cleared, which
                    // needs the cache service. The rows redraw only if something was reset.
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("clar.ghana.luna.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("clar.ghana.luna.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio527612_activity_title);
        }

        // Inflate the music controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id rather than giving it the stub's id.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Make the shuffle and repeat indicators clickable
        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;

            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        boolean tempShowingTrackInfo;

        // Restore saved state
        if (savedInstanceState != null) {
            tempShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = tempShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was under way when the state was saved counts as showing info for the
            // playlist load below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                tempShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            tempShowingTrackInfo = false;
        }

        // Read parameters from Intent
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast brings the list, so no new
        // request is made. The expandable flag is worked out again only on a fresh start, since
        // saved state already holds it.
        if (!Audio527612_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved list, accepting any age while track info is being shown
                loadPlaylist(!showingTrackInfo && !tempShowingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built here at once, in the READY state, from
                // the four resource arrays and the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio527612/playlist_968164_271569_527612";
                expander.state = Playlist.PlaylistExpander.ExpanderState.READY;

                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio527612_track_files),
                        res.getStringArray(R.array.Audio527612_track_titles),
                        res.getStringArray(R.array.Audio527612_track_descriptions),
                        res.getStringArray(R.array.Audio527612_track_types));

                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();
                // This runs before any service has connected, so auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio527612_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track information dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                // Show a "working, please wait" dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A running fetch is cancelled and the dialog removed, so the next fetch
                        // builds a new one. With no task the dialog is only dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled, and the service and pending item references are
        // dropped. The bindings themselves were undone in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when the service holds this list and is not stopped.
                if (isCurrentPlaylistPlaying() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio527612_activity_title);

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String listeningTo = "";

                // With a prepared player, the text comes from the service: the now playing text
                // unless it is empty or no_track, then the item's URI for remote items. Otherwise
                // the list's current track is described. With nothing at all, the activity title
                // is shared.
                if (audioService != null && audioService.isPrepared()) {
                    // Include the stream title if it's set and isn't empty
                    final String streamTitle = audioService.getNowPlayingText();

                    if (streamTitle != null && streamTitle.length() > 0
                            && !streamTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, streamTitle);
                    }

                    // Add the stream's URL if it exists
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getTrackDescription(playlist.getCurrent());
                }

                String shareText = (listeningTo.length() == 0)
                        ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex))
                        : listeningTo;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so the list scrolls back after a return or
        // recreation.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show or hide artist information
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide album information
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide year information
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide track description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to the same position where the user left it.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // The scroll is posted so that it runs after layout, when the
                            // description has its height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Get the stream metadata
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        final ResultListener callback =
                                new TrackInfoRequest(new Audio527612$16(this, audioItem));

                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, TrackResult.empty());
                    return;
                }

                pendingTrackItem = audioItem;

                final ResultListener callback = new ResultListener() {
                    @Override
                    public final void onTrackResult(String sender, TrackResult trackResult) {
                        showTrackInfo(audioItem, trackResult);
                    }

                    @Override
                    public final void onError(String sender, Exception ex) {
                        showTrackInfo(audioItem, null);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    task.infoCallback = new Audio527612$17(this, audioItem);
                    infoTask = task;

                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the list folder when one is set; for
                        // example, folder f and uri a.mp3 give f/a.mp3.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio527612$18(this, audioItem));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                task.infoCallback = new Audio527612$17(this, audioItem);
                infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item, for example when a fetch was dropped, the progress dialog is
            // removed after it has been prepared and a toast says the info could not be got.
            if (handler != null) {
                handler.post(new Audio527612$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate shuffle indicator
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat indicator
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the result of requesting permissions.
     *
     * @param requestCode The request code
     * @param permissions An array of names of requested permissions
     * @param grantResults An array of requested permission results
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Only the first result counts, since each request asks for one permission. A denial does
        // nothing, but the stored request is cleared in every case, including codes passed to the
        // base class.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_BASE + PERMISSION_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_PERMISSION_BASE + PERMISSION_WRITE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_PERMISSION_BASE + PERMISSION_WRITE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist depending on its last status
        if (playlistExpandable) {
            AdManager.refresh();

            LoadStatus playlistStatus = Audio527612_PlaylistManager.getStatus(this);

            if (playlistStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change until the next onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Get current scroll position
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither connected nor already binding. serviceBinding stays
        // true until onStop unbinds.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("clar.ghana.luna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("clar.ghana.luna.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("clar.ghana.luna.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            final IntentFilter serviceIntentFilter = new IntentFilter("clar.ghana.luna.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("clar.ghana.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("clar.ghana.luna.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("clar.ghana.luna.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("clar.ghana.luna.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneServiceIntentFilter =
                    new IntentFilter("clar.ghana.luna.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceIntentFilter.addAction("clar.ghana.luna.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // The service may not be connected yet; onServiceConnected updates the UI again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so it does not overlap a
        // run already under way.
        if (playlistExpandable && !Audio527612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is undone whether or not it has connected, so onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered for the ringtone service's result broadcasts; both arrive without any action
     * taken.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("clar.ghana.luna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here currently
            } else if ("clar.ghana.luna.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here currently
            }
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces this activity's list,
     * takes the stored modes, is reconciled with the service and shown. A loaded list is also
     * saved, and the playback UI updated. A list that could not be loaded is expanded from
     * resources instead, and an expand error hides the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncCurrentPlaylist = true;

                // This is decided before the list is replaced. It is true only when the service
                // exists and holds no list or the same list as the old one; the service then gets
                // the new list as well.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio527612_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (syncCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncCurrentPlaylist = true;

                // The same check as for a loaded list, made against the list held before the
                // expansion.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio527612_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (syncCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            if ("clar.ghana.luna.Audio527612.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("clar.ghana.luna.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Hide progress icon
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds this
     * list; updates for another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the controls if this list is playing
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("clar.ghana.luna.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("clar.ghana.luna.extra.STATE");
                intent.getIntExtra("clar.ghana.luna.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button with the time at 0:00.
                // Stopped resets the seek bar and blanks the title. Playing does a full UI
                // refresh, and Paused shows play and starts the blink. The rows redraw after any
                // state.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is blanked only if it does not already show no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("clar.ghana.luna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("clar.ghana.luna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            if ("clar.ghana.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("clar.ghana.luna.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped blanks the title, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
                return;
            }

            if ("clar.ghana.luna.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("clar.ghana.luna.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /** Brings the cache states of this list's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. The task reaches the playlist, the services and
         * the list view through it.
         */
        Audio527612 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean resourcesChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Check storage media state
                String state = Environment.getExternalStorageState();
                // Read-only media counts as available, since the files only need to be found.
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean autoDownload = DownloadPolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // For another list no current item is taken from the service, and the
                    // current-track branch below also needs isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {
                            String uri = item.uri;

                            // Both URIs are normalised and compared ignoring case, so the same
                            // address written with different letter case counts as the current
                            // track.
                            boolean isCurrentTrack = currentItem != null && item.uri != null && currentItem.uri != null
                                    && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (!(mediaAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        resourcesChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Mark it cached if the file exists, otherwise clear the status
                                    if (mediaAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    // Either outcome counts as a change.
                                    resourcesChanged = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Only downloadable items that are not live streams are queued
                                // again.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // This track is no longer playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    resourcesChanged = true;
                                }
                            }

                            // The current track's status is set even when the cache had no entry
                            // for it before.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING);
                                    resourcesChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    resourcesChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached files are checked
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (mediaAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (mediaAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                // Each branch that reaches this point changed the item.
                                resourcesChanged = true;
                            }
                        }
                    }
                }
            }

            return resourcesChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resourceStatesChanged = (Boolean) result;

            if (!isCancelled() && resourceStatesChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
