/*
 * Plays one playlist at a time with a single MediaPlayer, driven by commands from the screen. It
 * announces state, track changes, now-playing text, seeks and errors as local broadcasts. Every
 * track start goes through playCurrent, which releases the old player, builds a new one and
 * prepares it asynchronously. onPrepared then starts playback, and onCompletion moves on through
 * the playlist or stops. The state is copied into the playlist's playerState on every change. A
 * static instance lets a playlist updated on another thread be swapped in on the main thread while
 * the playing track stays current.
 */
package clar.ghana.luna;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screen binds it and sends it the START, PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions; the changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The action strings are private; the screen gets them from the getAction methods to build its
     * intents.
     */
    private static final String ACTION_PLAY = "clar.ghana.luna.audio.action.PLAY";
    private static final String ACTION_PAUSE = "clar.ghana.luna.audio.action.PAUSE";
    private static final String ACTION_STOP = "clar.ghana.luna.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "clar.ghana.luna.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "clar.ghana.luna.audio.action.NEXT";

    /** The running instance, set and cleared on the main thread. */
    private static AudioService instance;

    /** Player errors since the screen last reset the count. */
    public int errorCount;

    /**
     * Null whenever no track is loaded. A new player is made for every track and released on a
     * track change, on stop and on destroy.
     */
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starts as Stopped and changes only through setState, so the playlist and the screen see each
     * change.
     */
    private State state = State.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so replacePlaylist reaches only a service that is
        // still alive.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Frees the player on destroy; no state broadcast is sent.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new LocalBinder, so the screen calls the public
        // methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing except return.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // A missing TRACK_INDEX gives -1, which is left to the playlist's index checks in
            // play().
            play(intent.getIntExtra("clar.ghana.luna.extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is acted on only while Playing. During Preparing it is ignored, so the track
            // still starts once it is prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist makes the move; nothing changes when it reports no previous track.
            if (playlist != null && playlist.moveToPrevious()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after the
        // process is killed.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Until a playlist is set through setPlaylist, PLAY does nothing.
        if (playlist == null) {
            return;
        }

        // A PLAY of the paused current track resumes the same player from where it stopped. Any
        // other valid index restarts from the beginning through playCurrent, and an invalid index
        // changes nothing.
        if (state == State.Paused && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /** Plays the list's new current track, or only shows the new marker while stopped. */
    private void changeTrack() {
        if (state == State.Stopped) {
            // The screen redraws its rows on a state change
            setState(State.Stopped);
        } else {
            // In Preparing, Playing or Paused the new track starts at once, so a paused service
            // starts playing on NEXT or PREVIOUS.
            playCurrent();
        }
    }

    /** Starts the playlist's current track from its beginning. */
    private void playCurrent() {
        // The old player is released first so that at most one MediaPlayer is alive at a time.
        releasePlayer();
        // The playlist is non-null here, because every caller checks it first.
        currentItem = playlist.getCurrent();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The state and both broadcasts go out before the data source is set, so an error below
        // always comes after them.
        setState(State.Preparing);
        broadcast(new Intent("clar.ghana.luna.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("clar.ghana.luna.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("clar.ghana.luna.extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        try {
            if (currentItem.isAsset()) {
                // An asset URI is relative to the playlist's folder in the assets; for example,
                // folder "music" and URI "a.mp3" give "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }

            // prepareAsync returns at once. Playback begins in onPrepared, or onError runs if
            // preparation fails.
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open the track or set the data source takes the same path as a player
            // error: it is counted, the service stops and the error is reported.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        // stopSelf ends the started service, but while the screen is still bound the instance
        // lives on until it unbinds.
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        // Every state change is broadcast with the state's enum name, even a change to the same
        // state.
        state = newState;

        if (playlist != null) {
            // The playlist's playerState is kept in step here, and replacePlaylist copies it onto
            // a replacing list.
            playlist.playerState = newState;
        }

        broadcast(new Intent("clar.ghana.luna.broadcast.STATE_CHANGED")
                .putExtra("clar.ghana.luna.extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must include CATEGORY_DEFAULT as well as the action to match
        // these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts from the beginning of the track as soon as preparation ends.
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides, under its own rules for a track that ended, whether a next track
        // follows; without one the service stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The state goes out first, since the screen blanks its title on a stop
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        errorCount++;
        stop();
        broadcast(new Intent("clar.ghana.luna.broadcast.ERROR")
                .putExtra("clar.ghana.luna.extra.ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Hands a playlist loaded from its file to the running service if it holds the same list. */
    public static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /** Hands an expanded playlist to the running service if it holds the same list. */
    public static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /** Called on the playlist manager's thread; the service is reached on the main thread. */
    private static void replacePlaylist(final Playlist newPlaylist) {
        // The Runnable reads instance and the service's fields on the main thread, the same thread
        // that sets them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;

                // The swap happens only when a service is running and Playlist.isSameAs says the
                // new list is the one it holds; otherwise the new list is dropped.
                if (service != null && newPlaylist != null && newPlaylist.isSameAs(service.playlist)) {
                    // The playing track stays current in the new list
                    for (int i = 0; i < newPlaylist.size(); i++) {
                        // Tracks are matched by normalized URI, so a track whose title changed is
                        // still found. With no match, the list keeps its own current index.
                        if (AudioItem.matches(newPlaylist.get(i), service.currentItem)) {
                            newPlaylist.setCurrentIndex(i);
                            break;
                        }
                    }

                    // The new list takes the service's current state, so it agrees with what is
                    // playing.
                    newPlaylist.playerState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the list is replaced. The player, the current track and the state stay as they are
     * until the next command.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A PLAY of the paused current track resumes it whatever the screen sets here, also after it rebinds. */
    public void setResumePending(boolean resumePending) {
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // Preparing counts as not prepared, so a track that is still loading gives -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        // Playing and Paused are the only states in which the player has finished preparing.
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current track comes over the network. */
    public boolean isStreaming() {
        // Only an http or https track counts as streaming; assets and other schemes do not.
        return currentItem != null && currentItem.isRemote();
    }

    /** The current track's title, or its URI when it has none; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }

        // A null or empty title falls back to the URI.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int milliseconds) {
        // A seek is ignored unless a track is prepared. POSITION_CHANGED carries the requested
        // position, not one read back from the player.
        if (isPrepared()) {
            player.seekTo(milliseconds);
            broadcast(new Intent("clar.ghana.luna.broadcast.POSITION_CHANGED")
                    .putExtra("clar.ghana.luna.extra.SEEK_POSITION", milliseconds));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is not stored, and getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Shuffle has no setter here. It is read from the playlist, and is SEQUENTIAL when there
        // is none.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
