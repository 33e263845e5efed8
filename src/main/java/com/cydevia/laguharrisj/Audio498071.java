package com.cydevia.laguharrisj;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is the click listener for the control buttons and also the item-click and
 * context-menu listener handed to PlaylistAdapter. All user input therefore arrives through
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected, and each of them reads
 * the shared playlist and audioService fields.
 */
public class Audio498071 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * Static, so it is shared by every instance of this screen. isParentReachable asks it whether
     * the parent named "material" can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while info dialog 2 is on screen. The dialog's OK button and cancel listener clear it,
     * and onSaveInstanceState and onCreate carry it across recreation. updateTrackInfoViews fills
     * nothing unless it is true, so showTrackInfo sets it before calling showDialog.
     */
    boolean showingTrackInfo;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps
     * pointing at the service after onStop unbinds. serviceBound is what tells whether the
     * connection is live. Every use below checks it for null.
     */
    private AudioService audioService;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The cache reconciliation task. A new one starts on each cache-service connection, and onStop
     * cancels it so a later connection can start a fresh one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created on the thread that constructs the activity. Metadata callbacks post their dialog
     * changes through it, so removeDialog and showDialog run from this handler's queue.
     */
    private final Handler handler = new Handler();
    /**
     * This screen's copy of the playlist. onServiceConnected can swap it for the service's own
     * instance when isSame matches, and the manager broadcasts replace it when a load or expansion
     * finishes.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
     * with the no_track string decide whether a later update overwrites the title, and the text is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Checked in onServiceConnected and refreshPlaylistView. There a true value plays track 0 once
     * and is then cleared. onCreate starts it false.
     */
    private boolean startFromBeginning;
    /**
     * Whether the playlist goes through the playlist manager (load, expand and save) rather than
     * being built inline in onCreate. Playlist.isExpandable decides it, and the value is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes
     * that item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu has been created with the refresh item. Until then startRefreshProgress
     * can only record its request in refreshing.
     */
    private MenuItem refreshMenuItem;
    /**
     * A pending request to show refresh progress once the refresh item exists. onCreateOptionsMenu
     * acts on it, and it is saved under StartProgressWhenActionReady so a recreated screen still
     * shows progress.
     */
    private boolean refreshing;
    /**
     * -1 until onCreate reads the theme index. The share fallback text passes it to
     * ResourceUtils.getAppName.
     */
    int themeIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheManager cacheManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * The colour of the play, pause, previous and next icons and of the time and title texts.
     * applyThemeColors replaces it with the toolbar theme's icon colour or with the colour given
     * with the swatch.
     */
    private int defaultIconColor = -536870913;
    /**
     * The colour of the shuffle and repeat icons in their off state. applyThemeColors derives it
     * from defaultIconColor through the theme's secondary icon colour.
     */
    private int accentIconColor = -536870913;
    private int swatchColor;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. playTrack rebinds
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the audio service and cleared only in onStop.
     * Together with serviceBound it keeps onStart from binding a second time while a bind is
     * pending.
     */
    private boolean serviceBinding = false;
    /**
     * One Toast reused by showToast, so each mode change updates the text of this toast and shows
     * it again instead of creating another.
     */
    private Toast toast = null;
    /**
     * The visibility the next blink tick gives the current-time text. It flips on every tick, so
     * the text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read once in onCreate. It stays -1 if no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, updateTrackInfoViews
     * reapplies it after layout, and refreshTrackInfo sets it to 0 when new info replaces the old.
     */
    int trackInfoScrollY;
    /**
     * The texts of the info dialog, filled by buildTrackInfo and saved and restored by key.
     * buildTrackInfo sets artist, album and year to empty strings, so those sections show only
     * when a restored bundle holds other values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated activity reopens the fetch in onPrepareDialog, and it is cleared
     * when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
     * cancel it with interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewInfoUrl. A live stream whose URL equals it skips the network fetch, and the
     * dialog shows an empty stream result instead.
     */
    volatile String lastInfoUrl;

    /**
     * Gate flags for the matching context-menu entries and their handlers. Each handler checks its
     * flag again, so an entry built earlier does nothing once its flag is false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu. When it is false, onCreateOptionsMenu removes
     * that item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Holds the sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1
     * none. The next field holds the playlist position. Both are reset after every outcome,
     * including a denial, a cancelled dialog or a result code handed to super.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played
     * once a service and a playlist are both present, and it is consumed by whichever of
     * onServiceConnected or refreshPlaylistView first sees both.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The casts assume the binder is a ServiceBinder whose serviceRef holds an
            // AudioService. Any other binder type would throw ClassCastException here.
            Audio498071.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio498071.this.serviceBound = true;

            // Runs before the playlists are reconciled, using whatever playlist the service
            // already holds. If that playlist is not isSame as this one, the controls show the
            // idle no-track state.
            Audio498071.this.updatePlaybackUi();

            // A paused service that holds this playlist makes the current time blink, which
            // matches what a Paused state broadcast does.
            if (Audio498071.this.audioService != null && Audio498071.this.isPlayingCurrentPlaylist() && (Audio498071.this.audioService.getState() == AudioService.State.Paused)) {
                Audio498071.this.startBlinking();
            }

            // Three cases. If the service holds a non-empty playlist that isSame as this one, the
            // activity adopts the service's instance so both share one cursor and the adapter
            // shows it. An empty or missing service playlist is replaced with this one. A
            // different non-empty service playlist is left as it is.
            if (Audio498071.this.playlist != null && Audio498071.this.audioService != null) {
                Playlist playlist = Audio498071.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio498071.this.playlist.isSame(playlist)) {
                        Audio498071.this.playlist = playlist;
                        // Resume position and resume flag are cleared in both branches before any
                        // play request below is sent.
                        Audio498071.this.audioService.resumePosition = 0;
                        Audio498071.this.audioService.setResumePlayback(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio498071.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio498071.this.audioService.setPlaylist(Audio498071.this.playlist);
                    Audio498071.this.audioService.resumePosition = 0;
                    Audio498071.this.audioService.setResumePlayback(false);
                }

                // autoPlayTrack takes precedence over startFromBeginning. Both are cleared
                // afterwards, so a later reconnect does not replay the track.
                if (Audio498071.this.autoPlayTrack >= 0) {
                    Audio498071.this.playTrack(Audio498071.this.autoPlayTrack);
                    Audio498071.this.autoPlayTrack = -1;
                    Audio498071.this.startFromBeginning = false;
                } else if (Audio498071.this.startFromBeginning) {
                    Audio498071.this.playTrack(0);
                    Audio498071.this.startFromBeginning = false;
                }
            }

            // Updated last because the playlist may have been replaced above, and getShuffleMode
            // and getRepeatMode can fall back to it.
            Audio498071.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag drops; audioService is kept. The binding stays until onStop
            // unbinds it.
            Audio498071.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            Audio498071.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio498071.this.cacheServiceBound = true;

            AudioCacheService audioCacheService = Audio498071.this.audioCacheService;
            // Makes the shared cache file current in one of three ways. If another non-empty file
            // is current, its map is stored and saved first and then switched away from. A map
            // with no file name switches with true. No map at all switches with false.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName != null && audioCacheService.currentFileName.length() > 0) {
                            // Store the current cache before switching to the shared one
                            AudioCacheService.putCacheMap(audioCacheService.currentFileName, audioCacheService.currentMap);
                            audioCacheService.startSaving(audioCacheService.currentFileName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        } else {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }

            if ("Audio498071_cache.dat".length() > 0) {
                // The loader is started only when isNotFound is false for the activity's own file
                // and that file is not already the current one. MERGE_AND_DELETE is passed as
                // true.
                if (!AudioCacheService.isNotFound(audioCacheService, "Audio498071_cache.dat")) {

                    if (!"Audio498071_cache.dat".equals(audioCacheService.currentFileName)) {
                        // Merge the activity's own cache file into the shared cache
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.cydevia.laguharrisj.extra.FILENAME", "Audio498071_cache.dat");
                        intent.putExtra("com.cydevia.laguharrisj.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
            }
            // Each connection starts a new sync task after the cache switch above has been
            // requested. The task reads the playlist and both services through its activity field
            // on a background thread.
            Audio498071.this.cacheTask = new CacheSyncTask();
            Audio498071.this.cacheTask.activity = Audio498071.this;
            Audio498071.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio498071.this.cacheServiceBound = false;
            // cacheManager is dropped together with the binding.
            Audio498071.this.cacheManager = null;
        }
    };
    /**
     * Runs on each blink tick and toggles the time text between visible and invisible.
     * Invisible keeps its space, so the controls do not shift.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio498071.this.currentTimeView != null) {
                Audio498071.this.currentTimeView.setVisibility(Audio498071.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio498071.this.blinkVisible = !Audio498071.this.blinkVisible;
            }
        }
    });

    /**
     * Maps the sound type codes used by setItemAsSound (1 ringtone, 2 notification, 4 alarm) to
     * display names. Any other code, including 3, throws IllegalArgumentException, which is why
     * the permission paths convert request type 3 into 4.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Builds the share text wrapped in the listening_to string. A null item, or an item with
     * neither title nor URI, formats an empty string into it. With no title, the URI is used
     * alone.
     */
    private String getTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details appear in brackets only when at least one of artist, album and year is
                // non-empty, joined by ", " in that order. Example: title "Song", artist empty,
                // album "Live", year "1999" gives "Song (Live, 1999)". Artist "Ann" and year
                // "1999" give "Song (Ann, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and then item.uri after the title. The title is
                // non-empty in this branch, so the length test always adds the space. Local items
                // use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the dialog fields from the item and a metadata result. A result that is neither null
     * nor the empty() instance adds the stream's current song below the item title, after a blank
     * line, and builds a five-line summary. The summary gives online or offline by serverStatus !=
     * 0, current and unique listeners, peak listeners, max listeners and bitrate.
     */
    private void buildTrackInfo(AudioItem item, PlaylistResult result) {
        String shoutcastInfo;
        if (result != null && result != PlaylistResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        } else {
            // With no usable result, the dialog shows the item title and description only, and the
            // stream section is hidden because its text is empty.
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task callbacks. The pending state is cleared at once, and the
     * dialog swap is posted to the handler. The progress dialog 3 is removed, the fields are
     * rebuilt, the scroll is reset and showingTrackInfo is set before showDialog(2), so
     * onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        stopWaitingForTrackInfo();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio498071.this.removeDialog(3);
                    Audio498071.this.buildTrackInfo(item, result);
                    Audio498071.this.refreshTrackInfo();
                    Audio498071.this.showingTrackInfo = true;
                    Audio498071.this.showDialog(2);
                    Audio498071.this.isNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Drops the references only and does not cancel anything. showTrackInfo calls it after a task
     * has delivered its result.
     */
    void stopWaitingForTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * New info starts at the top of the dialog.
     */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * False when the cache service is unbound or the file name is null or empty. Otherwise it
     * checks that a file exists at the service's cached path for that name. The sync task calls it
     * from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastInfoUrl. While lastInfoUrl is null, any
     * non-null URL counts as new.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(this.lastInfoUrl);
    }

    /**
     * Hands newPlaylist to the service after carrying the service's current track over to it. If
     * the service has no playlist, newPlaylist is set directly. If this.playlist differs from the
     * service playlist and the service playlist is not isSame as newPlaylist, the method returns
     * without touching the service. In every other case the service state is copied, the playlist
     * is set and the resume position is cleared.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        // Field-by-field comparison of the two playlists. Identical references
                        // skip it and count as the same, and a null this.playlist counts as
                        // different.
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode) || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.lastUpdated, current.lastUpdated)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the service's
                    // current item. Example: index 3 that holds the current item stays 3 and is
                    // applied to newPlaylist if 3 is valid there.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex: {
                        // Otherwise the search runs in two steps. First the first item equal to
                        // the current item is taken, with break findByItem keeping its index. Then
                        // the first item whose URI matches ignoring case is taken, with break
                        // findIndex keeping its index. A null current item or no match leaves -1.
                        if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem item = this.audioService.getCurrentItem();
                            if (item != null) {
                                findByItem: {
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                break findByItem;
                                            }
                                        }
                                    }
                                    // Reached only when the equality loop ends without a match or
                                    // newPlaylist has no items.
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = item.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index that is not valid in newPlaylist, including -1, leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist, so saveListPosition
                // records it under playerState.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Negative positions, such as -1 from a row with no adapter position, are ignored before
     * anything is played or logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio498071");
    }

    /**
     * Group ids encode the action and item ids carry the playlist position. onContextItemSelected
     * switches on the group and reads the position back with getItemId. Groups: 6 info, 1 to 3
     * sounds, 4 share, 11 to 13 downloads, 14 to 18 playback, 19 delete download. Invalid
     * positions or no playlist give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony. hasTelephony treats a missing TelephonyManager as
            // present.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // With no cache service or no item, the checks below read CacheItem.empty() instead of
            // a real cache entry.
            CacheItem cacheItem = this.audioCacheService != null && item != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
            // Download entries appear only for cacheable, non-live items that are not pinned.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && !cacheItem.pinned) {
                contextMenu.add(11, position, 0, R.string.cache_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.cache_menu_download);
            }
            // Cancel appears only while the entry is queued or downloading.
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.cache_menu_cancel_download);
            }
            // audioService is dereferenced only when current is true, and isPlayingCurrentPlaylist
            // guarantees it is non-null then. A row that is not current, or a stopped service,
            // gets Play. Otherwise the row gets resume or pause by state, plus stop and restart.
            boolean current = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
            if (!current || this.audioService.isStopped()) {
                contextMenu.add(14, position, 0, R.string.cache_menu_play);
            } else {
                if (this.audioService.isPaused()) {
                    contextMenu.add(15, position, 0, R.string.cache_menu_resume);
                } else if (this.audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.cache_menu_pause);
                }
                contextMenu.add(17, position, 0, R.string.cache_menu_stop);
                contextMenu.add(18, position, 0, R.string.cache_menu_restart);
            }
            // Delete download is offered only for pinned entries, which the sync task marks once
            // the file is found on storage.
            if (cacheItem.pinned) {
                contextMenu.add(19, position, 0, R.string.cache_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio498071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. resultCode is not consulted; canWriteSettings is asked
     * again. If the setting is now writable, a pending sound request goes on to the
     * storage-permission step. If not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestType != -1 && this.permissionRequestIndex != -1) {
                    handleSoundPermission(this.permissionRequestType, this.permissionRequestIndex);
                }
            } else {
                this.permissionRequestType = -1;
                this.permissionRequestIndex = -1;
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
        switch (view.getId()) {
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
                // shows its message through the shared toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            case R.id.next:
                // Next and previous go to the service only while it holds this playlist. Otherwise
                // only the local cursor moves and the list redraws, with no playback started. With
                // no playlist at all, a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            case R.id.play:
                if (this.audioService != null) {
                    // Play hands this playlist to the service and clears the resume position. It
                    // then sends PLAY with the playlist's current index, or 0 when there is no
                    // playlist, and PLAYER_TYPE 0 as onStart does.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cydevia.laguharrisj.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cydevia.laguharrisj.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio498071");
                    return;
                }
                return;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem trackItem;
        int itemId = menuItem.getItemId();
        // Item ids are the playlist positions set in onCreateItemContextMenu. An item with id -1
        // goes straight to super.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (!this.ringtoneEnabled) {
                            return true;
                        }
                        // Setting a sound first needs WRITE_SETTINGS. If it is held,
                        // handleSoundPermission continues with the storage permission. If not, a
                        // confirm dialog leads to the system settings screen, and onActivityResult
                        // resumes the request.
                        if (canWriteSettings()) {
                            handleSoundPermission(1, itemId);
                            return true;
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                    case 2:
                        if (!this.notificationEnabled) {
                            return true;
                        }
                        if (canWriteSettings()) {
                            handleSoundPermission(2, itemId);
                            return true;
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                    case 3:
                        if (!this.alarmEnabled) {
                            return true;
                        }
                        if (canWriteSettings()) {
                            handleSoundPermission(3, itemId);
                            return true;
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                    case 4:
                        if (!this.shareEnabled) {
                            return true;
                        }
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                String trackDescription = getTrackDescription(shareItem);
                                // When the description is empty, the text falls back to
                                // listening_to with the app name.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                        return true;
                    default:
                        switch (groupId) {
                            case 11:
                                // Repeats the menu's eligibility checks against the playlist as it
                                // is now: the item must exist, be cacheable and not be a live
                                // stream.
                                if (this.playlist == null || (trackItem = this.playlist.getItem(itemId)) == null || !trackItem.isCacheable() || trackItem.type.isLiveStream()) {
                                    return true;
                                }
                                // Builds a PendingIntent that starts AudioService with PLAY for
                                // this position and this playlist's id. It carries a second
                                // PendingIntent that reloads the playlist file through the
                                // manager. Separate request codes from RequestCodes.next() keep
                                // the two PendingIntents distinct.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = trackItem.title;

                                Intent playIntent = new Intent("com.cydevia.laguharrisj.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.cydevia.laguharrisj.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.cydevia.laguharrisj.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.cydevia.laguharrisj.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.cydevia.laguharrisj.extra.PLAYLIST_MANAGER_PREFIX", Audio498071_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.cydevia.laguharrisj.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio498071_PlaylistManager.createLoadIntent(this, "Audio498071_playlist.json");
                                playIntent.putExtra("com.cydevia.laguharrisj.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                // Without a PendingIntent nothing can be handed to the cache
                                // service, so the request ends with an error toast.
                                if (playPendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent to a
                                // started service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.cydevia.laguharrisj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.cydevia.laguharrisj.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cydevia.laguharrisj.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audio498071");
                                return true;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem downloadItem = this.playlist.getItem(itemId);
                                    if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
                                        return true;
                                    }
                                    // Plain download: the bound service queues it. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY false is started.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(downloadItem.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.cydevia.laguharrisj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.cydevia.laguharrisj.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                                return true;
                            case 13:
                                // The cancel is sent to FileDownloader only when the cache map
                                // shows the URI queued or downloading. A timestamp and the current
                                // cache file name go with it.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem cancelItem = this.playlist.getItem(itemId);
                                    if (cancelItem != null) {
                                        AudioCacheService audioCacheService = this.audioCacheService;
                                        String uri = cancelItem.uri;
                                        if (audioCacheService.currentMap != null && uri != null && uri.length() > 0) {
                                            CacheItem.Status status = audioCacheService.currentMap.getStatus(uri);
                                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                                Intent cancelIntent = new Intent("com.cydevia.laguharrisj.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", uri);
                                                cancelIntent.putExtra("com.cydevia.laguharrisj.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra("com.cydevia.laguharrisj.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                                audioCacheService.startService(cancelIntent);
                                            }
                                        }
                                    }
                                }
                                return true;
                            case 14:
                            case 15:
                                // Play and resume both send PLAY for this position through
                                // playTrack.
                                playTrack(itemId);
                                Analytics.logEvent("Audio", "Play", "Audio498071");
                                return true;
                            case 16:
                                if (this.audioService != null && this.playlist != null) {
                                    // Pause and stop act only when this row is the current index
                                    // and this playlist isSame as the service's. The resume state
                                    // is cleared before the action intent is sent.
                                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.resumePosition = 0;
                                        this.audioService.setResumePlayback(false);

                                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                        return true;
                                    }
                                    return true;
                                }
                                return true;
                            case 17:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.resumePosition = 0;
                                        this.audioService.setResumePlayback(false);

                                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                        return true;
                                    }
                                    return true;
                                }
                                return true;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    // Restart seeks the service to 0 when this row is the current
                                    // track. In both branches the cached progress for the row's
                                    // URI is set to 0 when the cache service is bound, and the
                                    // list redraws only if one of these changes happened.
                                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.resumePosition = 0;
                                        this.audioService.setResumePlayback(false);

                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem deleteItem = this.playlist.getItem(itemId);
                                    if (deleteItem == null) {
                                        return true;
                                    }
                                    // A bound cache service deletes the download directly.
                                    // Otherwise a DELETE intent for the URI is started.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.delete(deleteItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.cydevia.laguharrisj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.cydevia.laguharrisj.extra.FROM_URI", deleteItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                }
            } else {
                // Remembers the item and opens progress dialog 3. onPrepareDialog then starts the
                // metadata fetch for that item.
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        this.pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts are used for all three receivers registered in onStart.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio498071_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The control strip comes from a ViewStub. With a valid stub, inflation happens once
            // here, and the stub is hidden if inflate returns null.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already set. The activity is the click listener for
        // each control, and onClick routes by view id.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // Rows are laid out top to bottom by a LinearLayoutManager, which saveListPosition and
        // restoreListPosition also use.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = ResourceUtils.getThemeIndex(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo turns true when the info dialog was showing or a fetch was pending. It
        // selects max age 0 for the playlist load below.
        if (bundle != null) {
            // Dialog state is restored first, so onPrepareDialog can refill dialog 2 or restart
            // the fetch for dialog 3.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            // lastInfoUrl is kept under the key "LastBad7Html", the same key onSaveInstanceState
            // writes.
            this.lastInfoUrl = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved status text is shown again at once, before any service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Refresh and menu state is restored only from a bundle. On a fresh start it is
            // decided by the branch below.
            this.refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can ask for a track to be played once the service connects. The
            // default -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.startFromBeginning = false;
        // While the manager is still loading or expanding, no new request is made. A fresh start
        // still decides whether the playlist is expandable, and an expansion in progress shows
        // refresh progress.
        if (Audio498071_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio498071_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // The manager path: an expandable playlist is loaded from its saved file, and the
            // loaded playlist arrives as a PLAYLIST_LOADED broadcast.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist is accepted up to a day old, or with max age 0
                // while a dialog is being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {

                // Non-expandable playlists are built here from four parallel arrays holding the
                // file URI, title, description and track type at each index. All four must exist
                // and have the same length; otherwise the playlist has no items. Example: three
                // entries in each array give three items in array order.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio498071/playlist_934210_804629_498071";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio498071_track_files);
                String[] titles = resources.getStringArray(R.array.Audio498071_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio498071_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio498071_track_types);
                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                fillItems: {
                    if (files != null && titles != null && descriptions != null && trackTypes != null && files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                        playlistExpander.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break fillItems;
                            }
                            String file = files[i];
                            // Each type string must be the exact name of an AudioItem.Type
                            // constant, or valueOf throws.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            playlistExpander.items.add(builder.build());
                        }
                    }
                    // The timestamp and FINISHED state are set even when the arrays do not match.
                    // Only the cancel break skips them.
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
                }
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // The id is this class's name, the same value expandPlaylist uses, so both ways of
                // building give the same id.
                playlistExpander.id = getClass().getName();
                // Building inline means no manager broadcast follows, so the list is filled right
                // away.
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 takes the icon colours from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // Dialog 2 is the track-info dialog. Its view is kept in trackInfoView for
                // updateTrackInfoViews and onSaveInstanceState. The OK button and cancel both
                // clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio498071.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio498071.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling it
                // cancels the running task with interruption and removes the dialog, so the next
                // showDialog(3) builds and prepares it again.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio498071.this.trackInfoTask != null) {
                            Audio498071.this.trackInfoTask.cancel(true);
                            Audio498071.this.trackInfoTask = null;
                            Audio498071.this.pendingTrackInfoItem = null;
                            Audio498071.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share action is always shown as an icon. When disabled, it is removed
        // from the menu.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is true. A deferred progress
        // request is started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata fetch still running. audioService is dropped here, not when the
        // service is unbound.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled false lets super handle the item too. That applies to repeat items when there is no
     * playlist, to both shuffle items, and to unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition returns to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio498071");
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Share text has three sources in order. First comes the service's now-playing
                // text while its player is ready, unless it is the no_track string, with the URI
                // added for remote items. Next comes the description of the playlist's current
                // item. Last comes listening_to with the app name.
                if (this.audioService != null && this.audioService.isPlayerReady()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getTrackDescription(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, this.themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row, the player state and the current track are stored each time
        // the screen is paused.
        saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the reused dialog view with the current track-info fields each time dialog
                // 2 is shown.
                updateTrackInfoViews();
                break;
            case 3:
                // Picks the fetch that suits the pending item. Live streams use
                // StreamMetadataTask, unless the URL is not new, in which case an empty stream
                // result is shown at once. Assets open a file descriptor under the playlist's
                // audio folder. Anything else goes to FileMetadataTask with the URI.
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {

                        if (isNewInfoUrl(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;

                            // Both outcomes end in showTrackInfo, so a stream error still opens
                            // the info dialog with the title and description only.
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {

                                @Override
                                public final void onMetadataError() {
                                    Audio498071.this.showTrackInfo(audioItem, PlaylistResult.empty());
                                }

                                @Override
                                public final void onMetadataReady(PlaylistResult playlistResult) {
                                    Audio498071.this.showTrackInfo(audioItem, playlistResult);
                                }
                            });
                            this.trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, PlaylistResult.empty());
                        return;
                    }

                    this.pendingTrackInfoItem = audioItem;

                    FileMetadataTask.Listener listener = new FileMetadataTask.Listener() {

                        @Override
                        public final void onMetadataError() {
                            // A failed file or asset fetch clears the pending state. Then, through
                            // the handler, the progress dialog is removed and a toast names the
                            // track.
                            Audio498071.this.trackInfoTask = null;
                            Audio498071.this.pendingTrackInfoItem = null;
                            if (Audio498071.this.handler != null) {
                                Audio498071.this.handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        Audio498071.this.removeDialog(3);
                                        Toast.makeText(Audio498071.this, String.format(Audio498071.this.getString(R.string.error_getting_track_info_for_s), audioItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onMetadataReady(PlaylistResult playlistResult) {
                            Audio498071.this.showTrackInfo(audioItem, playlistResult);
                        }
                    };
                    if (audioItem.isAsset()) {

                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            // Example: audio folder "music" and uri "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens the uri as it is.
                            String path = audioItem.uri;
                            String folder = this.playlist.audioFolder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // The descriptor is opened on this thread. An IOException from openFd
                            // takes the same error path as a failed fetch.
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        Audio498071.this.removeDialog(3);
                                        Toast.makeText(Audio498071.this, String.format(Audio498071.this.getString(R.string.error_getting_track_info_for_s), audioItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }

                    FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                    this.trackInfoTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch. Removing the dialog is posted,
                // so it runs after the current showDialog call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio498071.this.removeDialog(3);
                        }
                    });
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Each section (artist, album, year, shoutcast, description) shows its heading,
        // divider and text only when the text is non-empty, and is GONE otherwise.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // A missing or empty title shows the track_has_no_title string instead.
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is reapplied only in this branch. Without a description the
                    // dialog keeps its default scroll position.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the saved scroll position once the layout is done
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio498071.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
                return;
            }
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the current modes are checked.
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the pending types 1 to 3 that handleSoundPermission passes. Type 3
        // (alarm) becomes sound type 4 for setItemAsSound. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.permissionRequestIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.permissionRequestIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.permissionRequestIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to super.
        this.permissionRequestType = -1;
        this.permissionRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For managed playlists, the manager's saved status decides what happens on return.
        // EXPANDED expands again, SAVED reloads a file up to a day old, and any other status
        // leaves the playlist as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio498071_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause resets the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only while a fetch is outstanding, so onCreate restarts
        // fetches only when one was pending.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view and written only while the info dialog
        // shows. Otherwise no offset is saved and restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshing);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread from preferences each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A bind is requested only when none is live or pending. serviceBinding stays true until
        // onStop unbinds.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.cydevia.laguharrisj.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydevia.laguharrisj.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds.
            Intent cacheIntent = new Intent("com.cydevia.laguharrisj.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields after unregistering, so a repeated onStart never registers one twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.cydevia.laguharrisj.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.cydevia.laguharrisj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.cydevia.laguharrisj.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.cydevia.laguharrisj.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.cydevia.laguharrisj.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cydevia.laguharrisj.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cydevia.laguharrisj.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Shows the state of any service already bound, or the idle no-track state until
        // onServiceConnected updates it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The managed playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio498071_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The running sync task is cancelled; its loop checks isCancelled on each item and
        // onPostExecute skips the redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still pending or disconnected is unbound too, so onStart can bind again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The title view and seek bar are cleared, so the next update looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no swatch, so the controls' background stays unchanged. Icon colours are still
     * applied from iconColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int iconColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background pass that makes each playlist item's cache record agree with storage and with
     * playback. It returns whether anything changed, so onPostExecute redraws the list once. It
     * reads the activity's fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio498071 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Pinned files count as present only when external storage is mounted, read-write
                // or read-only.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = ConnectivityUtils.isConnected();
                if (this.activity.audioService != null) {
                    // Playback state is applied only when the service holds this playlist.
                    // Otherwise AudioItem.empty() serves as the current item.
                    boolean isCurrent = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrent) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = false;
                            if (currentItem != null) {
                                if (!(item.uri == null || currentItem.uri == null)) {
                                    // Current-item matching compares normalized URIs ignoring
                                    // case. A null URI on either side never matches.
                                    isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                                }
                            }
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // For downloaded URIs, a pinned entry whose file is gone, or whose
                                // storage is unreadable, is unpinned. An unpinned DOWNLOADED entry
                                // is pinned if its file exists and reset to NONE if not.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the status of the cacheItem fetched above. Queued items are
                                // queued again while connected. PLAYING or STREAMING entries that
                                // are not the service's current track become STOPPED.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if (connected && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when it is paused. Any other state leaves the
                            // entry alone and does not count as a change.
                            if (isCurrent && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin-and-file checks run. Entries whose status is
                    // not DOWNLOADED, and pinned entries whose files are present, are skipped
                    // without counting as a change.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean changedItems = (Boolean) result;
            // The result is a Boolean. A cancelled task or a missing adapter skips the redraw.
            if (!isCancelled() && changedItems && this.activity.recyclerView != null && (adapter = this.activity.recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of a
            // different playlist does not drive these controls.
            if (!Audio498071.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.cydevia.laguharrisj.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.cydevia.laguharrisj.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the service's title, shows pause and resets the seek bar and
                    // time to zero.
                    case Preparing:
                        if (Audio498071.this.audioService != null) {
                            Audio498071.this.setTrackTitle(Audio498071.this.audioService.getNowPlayingText());
                        }
                        Audio498071.this.updatePlayPauseButtons(true);
                        Audio498071.this.stopBlinking();
                        if (Audio498071.this.seekBar != null) {
                            Audio498071.this.seekBar.setProgress(0);
                        }
                        Audio498071.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        Audio498071.this.resetSeekBar();
                        Audio498071.this.updatePlayPauseButtons(false);
                        Audio498071.this.stopBlinking();
                        if (Audio498071.this.statusText != null && !Audio498071.this.statusText.equals(Audio498071.this.getString(R.string.no_track))) {
                            Audio498071.this.setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        Audio498071.this.updatePlaybackUi();
                        Audio498071.this.updatePlayPauseButtons(true);
                        Audio498071.this.stopBlinking();
                        break;
                    case Paused:
                        Audio498071.this.updatePlayPauseButtons(false);
                        Audio498071.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows redraw on every state change.
                adapter = Audio498071.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.cydevia.laguharrisj.broadcast.POSITION_CHANGED".equals(action)) {

                if (Audio498071.this.seekBar == null) {
                    return;
                }

                // The position is in the seek bar's units, the same units in which
                // updatePlaybackUi set the maximum from getDuration.
                int position = intent.getIntExtra("com.cydevia.laguharrisj.extra.SEEK_POSITION", 0);
                Audio498071.this.seekBar.setProgress(position);

                Audio498071.this.setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.cydevia.laguharrisj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows no_track. A stopped service blanks the title unless it already
                // shows no_track.
                String text = intent.getStringExtra("com.cydevia.laguharrisj.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio498071.this.getString(R.string.no_track);
                } else if (Audio498071.this.audioService != null && Audio498071.this.audioService.getState() == AudioService.State.Stopped && Audio498071.this.statusText != null && !Audio498071.this.statusText.equals(Audio498071.this.getString(R.string.no_track))) {
                    text = "";
                }

                Audio498071.this.setTrackTitle(text);
            } else if ("com.cydevia.laguharrisj.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cydevia.laguharrisj.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cydevia.laguharrisj.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio498071.this.setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handOver = true;
            String action = intent.getAction();
            // handOver stays true only when the service exists and either has no playlist or one
            // isSame as the current one. It is checked before this.playlist is replaced.
            if ("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio498071.this.audioService == null || (Audio498071.this.audioService.getPlaylist() != null && !Audio498071.this.audioService.getPlaylist().isSame(Audio498071.this.playlist))) {
                    handOver = false;
                }
                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to this.playlist. The loaded playlist then takes the modes currently
                // in effect.
                Playlist.RepeatMode repeatMode = Audio498071.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio498071.this.getShuffleMode();
                Playlist loaded = Audio498071_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio498071.this.playlist = loaded;
                    Audio498071.this.playlist.repeatMode = repeatMode;
                    Audio498071.this.playlist.shuffleMode = shuffleMode;
                    Audio498071.this.syncServicePlaylist(Audio498071.this.playlist);
                    Audio498071.this.refreshPlaylistView();
                    Audio498071.this.updateModeIndicators();
                    Audio498071.this.savePlaylist();
                    if (handOver) {
                        Audio498071.this.audioService.setPlaylist(Audio498071.this.playlist);
                        Audio498071.this.audioService.resumePosition = 0;
                    }
                    Audio498071.this.updatePlaybackUi();
                    if (Audio498071.this.audioService != null && Audio498071.this.isPlayingCurrentPlaylist() && (Audio498071.this.audioService.getState() == AudioService.State.Paused)) {
                        Audio498071.this.startBlinking();
                    }
                }
            } else if ("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio498071.this.expandPlaylist();
            } else if ("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio498071.this.audioService == null || (Audio498071.this.audioService.getPlaylist() != null && !Audio498071.this.audioService.getPlaylist().isSame(Audio498071.this.playlist))) {
                    handOver = false;
                }

                Playlist.RepeatMode repeatMode = Audio498071.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio498071.this.getShuffleMode();
                Playlist expanded = Audio498071_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio498071.this.playlist = expanded;
                    Audio498071.this.playlist.repeatMode = repeatMode;
                    Audio498071.this.playlist.shuffleMode = shuffleMode;
                    Audio498071.this.syncServicePlaylist(Audio498071.this.playlist);
                    Audio498071.this.refreshPlaylistView();
                    Audio498071.this.updateModeIndicators();
                    if (handOver) {
                        Audio498071.this.audioService.setPlaylist(Audio498071.this.playlist);
                        Audio498071.this.audioService.resumePosition = 0;
                    }
                }
                // Refresh progress stops even when the manager has no playlist to return.
                Audio498071.this.stopRefreshProgress();
            } else if ("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Of the error statuses, only ERROR_EXPANDING stops the refresh progress. A
                // missing status does nothing.
                if ("com.cydevia.laguharrisj.Audio498071.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.cydevia.laguharrisj.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio498071.this.stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cydevia.laguharrisj.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cydevia.laguharrisj.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Second step of a sound request, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog may come first. The permission request uses the pending type as its request code, so
     * onRequestPermissionsResult knows which sound to set. With the permission held, the sound is
     * set now and the pending fields are reset.
     */
    private void handleSoundPermission(int type, int index) {
        this.permissionRequestType = type;
        this.permissionRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio498071.this.permissionRequestType = -1;
                                Audio498071.this.permissionRequestIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, here read from the
                                // field because the dialog answers later.
                                ActivityCompat.requestPermissions(Audio498071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio498071.this.permissionRequestType);
                                return;
                            default:
                                Audio498071.this.permissionRequestType = -1;
                                Audio498071.this.permissionRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio498071.this.permissionRequestType = -1;
                        Audio498071.this.permissionRequestIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Types 1 and 2 pass through and 3 becomes 4. Any other value sets nothing.
        switch (this.permissionRequestType) {
            case 1:
                setItemAsSound(this.permissionRequestIndex, 1);
                break;
            case 2:
                setItemAsSound(this.permissionRequestIndex, 2);
                break;
            case 3:
                setItemAsSound(this.permissionRequestIndex, 4);
                break;
        }
        this.permissionRequestType = -1;
        this.permissionRequestIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams, and ringtones on
     * devices without telephony, are refused with a toast. Otherwise SetRingtoneService receives
     * the item, the playlist's audio folder and the type code 1, 2 or 4.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cydevia.laguharrisj.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cydevia.laguharrisj.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.cydevia.laguharrisj.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the manager to load the saved JSON file, with maxAge passed as the MAX_AGE_MILLISECS
     * extra. onCreate passes a day (86,400,000 ms) or 0. The answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cydevia.laguharrisj.Audio498071.PlaylistManager.action.LOAD", null, this, Audio498071_PlaylistManager.class);
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.FILENAME", "Audio498071_playlist.json");
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.cydevia.laguharrisj.Audio498071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio498071_PlaylistManager.class);
        // The manager's current playlist is set to one with a path, modes and id but no items. The
        // intent then names the four resource arrays by id, so the manager builds the items and
        // saves them to the JSON file. Refresh progress starts now and stops on PLAYLIST_EXPANDED
        // or ERROR_EXPANDING.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio498071/playlist_934210_804629_498071";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio498071_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio498071_track_files);
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio498071_track_titles);
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio498071_track_descriptions);
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio498071_track_types);
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.FILENAME", "Audio498071_playlist.json");
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // Creates the adapter on first use and otherwise swaps in the current playlist. It then
        // scrolls to the saved row.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // As in onServiceConnected, a pending autoPlayTrack or startFromBeginning plays only when
        // the service is stopped, or is paused on another playlist. && binds tighter than ||. The
        // pending request is cleared either way.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.startFromBeginning) {
                    return;
                }
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            this.startFromBeginning = false;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, reshuffling on SHUFFLE. The mode is
     * stored with commit under PLAYLIST_MODE, which getShuffleMode reads first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (this.playlist != null) {
                    // Reuse this activity's shuffle order when it fits the service playlist
                    if (this.playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the accent colour. ONE_TRACK draws the repeat-one icon in
     * the default colour. ALL_TRACKS draws the plain icon, and the final SRC_IN filter uses the
     * default colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.defaultIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.defaultIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon and stores the mode under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. loadSavedRepeatMode returns OFF when nothing is stored,
     * so the playlist and service fallbacks are reached only if getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode saved = loadSavedRepeatMode();
        if (saved != null) {
            return saved;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode. An empty preference yields SEQUENTIAL before the playlist or
     * service is asked.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode saved = loadSavedShuffleMode();
        if (saved != null) {
            return saved;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            return Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            return Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private SharedPreferences getPlayerPrefs() {
        // A shared file for player modes, separate from the per-activity getPreferences file that
        // holds list position and track.
        return getSharedPreferences("com.cydevia.laguharrisj.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * When no row is fully visible, 0 is stored. The player state and current track
     * are saved with it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.cydevia.laguharrisj.Audio498071.PlaylistManager.action.SAVE", null, this,
                Audio498071_PlaylistManager.class);
        intent.putExtra("com.cydevia.laguharrisj.PlaylistManager.extra.FILENAME", "Audio498071_playlist.json");
        // The manager takes the playlist from setCurrentPlaylist rather than from the intent, so
        // the static slot must be set before the service handles SAVE.
        Audio498071_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Assumes telephony when the manager is unavailable.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The time text resets along with the bar, so the two never disagree after a stop.
        setCurrentTimeText("0:00");
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL draws the shuffle icon in the accent colour. SHUFFLE keeps the current
            // drawable and uses the default colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentIconColor;
                    break;
                case SHUFFLE:
                    color = this.defaultIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Pause is shown only when playing is true and this playlist is the service's; otherwise play
     * is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSame as this one, whatever its play state. Most
     * of the screen's control decisions depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Moves this playlist's cursor even when no service is bound. Playback starts only when the
     * adapter has an item at index and the service exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cydevia.laguharrisj.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is cleared so that updatePlaybackUi rewrites the title from the
            // service.
            this.trackTitleView = null;
            // If the connection has dropped, the PLAY intent is also used to bind again, and
            // onServiceConnected refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Reread every time, because onStop clears the field.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Idle state: the seek bar is disabled, times show 0:00, the title shows no_track,
            // play is shown and blinking stops.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                this.seekBar.setEnabled(true);
                // While the player is not ready the bar stays at 0, but it is enabled and the
                // listener is still attached. A position or duration of -1 shows 0:00.
                if (this.audioService.isPlayerReady()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String currentText = "0:00";
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentText);
                    String totalText = "0:00";
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalText);
                    // progressUpdater is posted one second ahead only while playing, and it
                    // reposts itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reattached on each call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only changes made by the user seek, and only while the service plays
                        // this playlist. Programmatic setProgress calls arrive with fromUser false.
                        if (fromUser && Audio498071.this.audioService != null) {

                            if (Audio498071.this.isPlayingCurrentPlaylist()) {
                                Audio498071.this.audioService.seekTo(progress);
                            }
                            Audio498071.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Once a second it reads the position and updates the bar and the time text. It reschedules
     * only while playing, so a pause or stop ends the loop until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio498071.this.audioService != null && Audio498071.this.seekBar != null) {
                int position = Audio498071.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio498071.this.seekBar.setProgress(position);
                    Audio498071.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio498071.this.seekBar.setProgress(position);
                    Audio498071.this.setCurrentTimeText("0:00");
                }
                if (Audio498071.this.audioService.isPlaying()) {
                    Audio498071.this.seekBar.postDelayed(Audio498071.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // The text is stored even when no title view exists, so it can be saved and compared
        // later.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by which. Dismissing the dialog
        // goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * page for this package with request code 50. Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.permissionRequestType = type;
        this.permissionRequestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio498071.this.permissionRequestType = -1;
                        Audio498071.this.permissionRequestIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cydevia.laguharrisj"));
                        Audio498071.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio498071.this.permissionRequestType = -1;
                        Audio498071.this.permissionRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio498071.this.permissionRequestType = -1;
                Audio498071.this.permissionRequestIndex = -1;
            }
        });
    }

    private void applyThemeColors(int color) {
        // -1 means the icon colour comes from the toolbar theme, and is left as it was when the
        // theme attribute is 0. Any other value is used as it is. The accent is the theme's
        // secondary icon colour for that value, or equals the default when the attribute is
        // missing.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.defaultIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.defaultIconColor = color;
        }
        this.accentIconColor = this.defaultIconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentIconColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultIconColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.defaultIconColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.defaultIconColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.defaultIconColor);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The toast is created once with empty text and
        // reused.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With the refresh item present, progress shows by expanding its action view. Otherwise the
     * request waits in refreshing for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshing = false;
        } else {
            // The menu is not ready yet; start the progress once it is created
            this.refreshing = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    }

    private void startBlinking() {
        // The running flag keeps repeated calls from queueing extra first ticks. The first tick
        // comes after the controller's delay.
        if (this.blinkController != null && !this.blinkController.running) {
            this.blinkController.handler.postDelayed(this.blinkController.blinkRunnable, this.blinkController.delay);
            this.blinkController.running = true;
        }
    }

    private void stopBlinking() {
        // Stops blinking and leaves the time visible. With no current-time view yet, nothing is
        // stopped.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
