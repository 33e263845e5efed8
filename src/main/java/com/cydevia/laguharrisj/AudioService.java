/*
 * Plays the current playlist through one MediaPlayer at a time. It is driven by action intents to
 * onStartCommand and by bound clients through its public methods. A PLAY may name a playlist that
 * is not loaded yet. The service then parks the intent, fires the loading PendingIntent, and
 * replays the intent when onPlaylistLoaded delivers a playlist with that id. Each track gets a
 * fresh player, a source (cached download, asset or URI) and asynchronous preparation; onPrepared
 * starts it and onCompletion moves on. State, track, text, position and errors go out as local
 * broadcasts.
 */
package com.cydevia.laguharrisj;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that it is handed through MediaPlayer: a bundled asset, a file (a cached
 * download included) or a remote URL. Its actions come as intents, its changes go out as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.cydevia.laguharrisj.audio.action.";
    private static final String EXTRA_PREFIX = "com.cydevia.laguharrisj.extra.";
    private static final String BROADCAST_PREFIX = "com.cydevia.laguharrisj.broadcast.";

    /**
     * The playlist that the playlist manager last loaded, for a PLAY that names it by id.
     */
    private static volatile Playlist loadedPlaylist;
    /**
     * Set in onCreate and cleared in onDestroy, so the static callbacks reach the running service,
     * or none; volatile because it is read from the playlist manager's thread.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds to seek to in onPrepared. It applies only while resumePlayback is on and the
     * value is above 0.
     */
    int resumePosition;
    private boolean resumePlayback;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next release. Duration, position and seeking are served only
     * while it holds.
     */
    private boolean prepared;
    /**
     * True when the current track plays from a remote URL that has no cached copy.
     */
    private boolean streaming;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * A PLAY waiting for its playlist to be loaded.
     */
    private Intent pendingPlay;
    /**
     * Created in onCreate, so it posts onto the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pausing works only from Playing. During Preparing the request is dropped, and
            // onPrepared still starts the track.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getNextAction().equals(action)) {
            // Next and previous need a playlist. playIndex ignores an index whose item is null.
            playIndex(playlist.next(Playlist.Advance.MANUAL));
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playIndex(playlist.previous());
        }
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Called on the playlist manager's thread with each fresh playlist that it loads.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        loadedPlaylist = loaded;
        final AudioService service = instance;
        if (service != null) {
            // Runs on the main thread, where pendingPlay is otherwise handled. Only a parked PLAY
            // whose PLAYLIST_ID equals the loaded id is replayed, and play then finds that
            // playlist in loadedPlaylist.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = service.pendingPlay;
                    if (intent != null && loaded.id != null && loaded.id.equals(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
                        service.pendingPlay = null;
                        service.play(intent);
                    }
                }
            });
        }
    }

    /**
     * Called with the playlist as it was before expansion: a copy loaded earlier is outdated.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // A matching loaded copy is dropped, so the next PLAY for that id asks for a fresh load.
        if (loaded != null && loaded.isSame(playlist)) {
            loadedPlaylist = null;
        }
    }

    /**
     * A PLAY naming another playlist takes the loaded one with that id, or asks for it to be
     * loaded and plays once it is. Paused on the requested track, it resumes.
     */
    private void play(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Switches only when the id differs from the current playlist's. A PLAY with no id stays
        // on the current playlist.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !id.equals(loaded.id)) {
                // The newest parked PLAY replaces any earlier one. Without a load intent it just
                // waits for onPlaylistLoaded, and a cancelled one is forgotten.
                pendingPlay = intent;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlay = null;
                    }
                }
                return;
            }
            setPlaylist(loaded);
        }
        if (playlist == null) {
            return;
        }
        // Defaults to the current index. Example: paused on track 2, a PLAY without TRACK_INDEX
        // resumes track 2 where it stopped. An index that isValidIndex rejects starts track 0
        // instead.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        if (state == State.Paused && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.Playing);
        } else {
            playIndex(playlist.isValidIndex(index) ? index : 0);
        }
    }

    private void playIndex(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player goes before the new one exists, so only one is ever held.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(item);
            // A cached file wins over the network even for a remote track, and then the track does
            // not count as streaming.
            streaming = cachedPath == null && item.isRemote();
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // Example: audio folder "music" and uri "a.mp3" open asset "music/a.mp3". With no
                // folder the uri is used alone.
                String path = playlist.audioFolder != null && playlist.audioFolder.length() > 0 ? playlist.audioFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the descriptor be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // State and track broadcasts go out before preparation. onPrepared later moves the
            // state to Playing.
            setState(State.Preparing);
            broadcastNowPlaying(getNowPlayingText());
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source stops playback, which also releases the new
            // player, and reports the track's title.
            fail(item);
        }
    }

    /**
     * The file of the track's download, when the shared cache holds it.
     */
    private static String getCachedPath(AudioItem item) {
        // Reads the map registered under that name. If none is registered, nothing counts as
        // cached.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && item.uri != null && map.isCached(item.uri)) {
            String path = map.getFilePath(item.uri);
            // A record alone is not enough: without the file on disk the track plays from its URI.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void fail(AudioItem item) {
        // Stopping first means the Stopped state and the empty now-playing text go out before the
        // ERROR broadcast.
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcastNowPlaying("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so isPlayerReady is false after any release.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so its holders can read the player state from it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Sent as an ordinal, so receivers must turn it back into a PlayerType through its
        // position.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from a player that is no longer the current one.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        // The seek comes before start, so playback begins at the resume point.
        if (resumePlayback && resumePosition > 0) {
            player.seekTo(resumePosition);
        }
        player.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say; stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A negative result from next, or no playlist, stops playback.
        int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (next < 0) {
            stop();
        } else {
            playIndex(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem != null ? currentItem : AudioItem.empty());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public State getState() {
        return state;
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

    public boolean isPlayerReady() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // -1 until the player is prepared. getCurrentPosition follows the same rule.
        return isPlayerReady() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPlayerReady() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored before preparation. The new position is broadcast only when the seek is passed
        // on.
        if (isPlayerReady()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        // Falls back to the no-track text when there is no track or it has no title.
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept locally as well, for when there is no playlist. The getter prefers the playlist's
        // value.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
