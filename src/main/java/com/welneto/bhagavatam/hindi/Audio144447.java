/*
 * Shows a list of audio tracks with a playback bar, playing them by binding to AudioService and
 * sending it intents; a bound AudioCacheService handles downloads, and CacheSyncTask matches cache
 * states to files on disk. The playlist is built at once from the track resource arrays or loaded,
 * and if needed expanded, by Audio144447_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver. Nearly every method shares the fields playlist and audioService, and
 * many controls first check that the service is playing this activity's playlist. onStart binds
 * both services and registers three local receivers; onStop reverses this and saves the playlist.
 */
package com.welneto.bhagavatam.hindi;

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

/**
 * Displays a list of audio items.
 */
public class Audio144447 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Shared by all instances; isParentReachable delegates to it, passing this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Yields "audio_event": "Audio" lower-cased, followed by the "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background colour for the music controls, kept from the last onToolbarSwatchReady call whose
     * colour was not -1.
     */
    private int toolbarSwatchColor; // set by onToolbarSwatchReady

    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing.
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether
     * the title may be overwritten, and it is saved as "StatusText".
     */
    private String statusText;

    /**
     * Obtained once in onCreate; the three receivers below are registered with it rather than
     * globally, so only broadcasts sent through the same local manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when it is null, and onStop unregisters it and sets it back to null,
     * so repeated onStart calls never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Started each time the cache service connects and cancelled in onStop; its doInBackground
     * reads this activity's fields through its activity reference.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Set from bindService's return value in onStart and again on connection, so onStart does not
     * bind twice and onStop unbinds only a binding that was accepted.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheController pendingPlaylistTask;

    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found. Saved as
     * "StartProgressWhenActionReady" so a recreated activity picks the request up again.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;

    /**
     * The activity's own playlist. It may be swapped for the service's instance when both describe
     * the same playlist, or for the instance the playlist manager loaded or expanded, so any other
     * reference to the old object can go stale.
     */
    private Playlist playlist;

    /**
     * String resource id of the app name, used in share text when no track text is available; -1
     * until onCreate resolves it.
     */
    int fallbackStationId = -1;

    /**
     * Request code of a sound action waiting for a permission: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 none. The same numbers are passed as permission request codes, so
     * onRequestPermissionsResult can map them back to a sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track waiting to be set, not a RingtoneManager type; -1
     * means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * The views below are looked up lazily with findViewById when null; onStop clears seekBar and
     * trackTitleView so their next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for the main controls and texts; applyThemeColors replaces this initial value.
     * secondaryColor tints the shuffle and repeat indicators when those modes are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Service
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, serviceBindRequested as soon as bindService
     * is called. onStart binds only when both are false and onStop unbinds when either is true, so
     * a binding still waiting for its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Settings
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is handled.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    // Menu options
    private boolean shareMenuVisible = true;

    // UI extras
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; track info
     * results are routed through it before touching dialogs.
     */
    private final Handler mainHandler = new Handler();

    // Track info
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch was requested and has not finished;
     * it is saved as "GettingTrackInfo", and onCreate treats its presence as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose metadata request last failed with code -1 or -3. onPrepareDialog skips a
     * new request for that same URL and shows the dialog without stream metadata. volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastHtml;

    // Other
    private boolean playlistExpandable;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True while track info dialog 2 is meant to be visible; its OK button and its cancel clear
     * it. Saved so a recreated activity can show the dialog again, and while set onCreate allows
     * the saved playlist an age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Fresh launches not from the notification set autoPlayPending; pendingAutoPlayTrack holds the
     * "AutoPlayTrack" extra, -1 for none. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first runs with both a playlist and a service consumes them, clearing
     * them whether or not it plays.
     */
    private boolean autoPlayPending;
    private int pendingAutoPlayTrack = -1;

    private boolean retainingInstance;

    /**
     * Receives the playback service. The connection can arrive before or after the playlist
     * exists, which is why both this callback and refreshPlaylistAdapter handle queued auto-play.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service whose get() may yield null, which is
            // why the block below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Called before the null check because refreshPlaybackUi resets the bar by itself when
            // there is no service or it plays another playlist.
            refreshPlaybackUi();

            if (audioService != null) {
                // If paused, start blinking
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }

                if (playlist != null) {
                    // Make sure that the playlist is correct
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this playlist at start index 0 without auto-play, so
                    // later play requests have something to play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // If we have a queued track, play it now, unless the service is busy
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // A queued track index takes priority over playing from the first track;
                    // either request is cleared even when not played, so auto-play is tried only
                    // once.
                    if (pendingAutoPlayTrack >= 0) {
                        if (mayAutoPlay) playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators follow the stored shuffle and repeat modes, now that the service is
            // there as a fallback source.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; on each connection the "audio_cache.dat" cache is selected,
     * "Audio144447_cache.dat" is passed to mergeAndDelete, and a fresh CacheSyncTask reconciles
     * list states with the files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio144447_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground
            // dereferences it at once.
            cacheSyncTask.activity = Audio144447.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Each tick shows or hides the current time according to blinkVisible and then flips it, so
     * the time flashes while paused; BlinkController decides the timing, and stopTimeBlink stops
     * it and forces the view visible.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ?
                        View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text, and reposts itself every 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the position is unknown; the seek bar receives it unchanged and the
                // time reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "T", artist "A", year "Y" and no album
     * give "T (A, Y)"; a remote item then gets a space and its URI appended. With no title the URI
     * alone is used. The result is placed into the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean albumPresent = (album != null && album.length() > 0);
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);

                // Details are added in album, artist, year order, comma-separated, only for the
                // parts that are present.
                if (albumPresent || artistPresent || yearPresent) {
                    String details = title + " (";

                    if (albumPresent) {
                        details += album;
                        if (artistPresent) details += ", " + artist;
                        if (yearPresent) {
                            details += ", " + year;
                        }
                    } else if (artistPresent) {
                        details += artist;
                        if (yearPresent) {
                            details += ", " + year;
                        }
                    } else if (yearPresent) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access. It records the pending request,
     * then either asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog when Android says
     * one should be shown, or, if already granted, sets the sound at once. A granted request
     * resumes in onRequestPermissionsResult under the same request code.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Save pending vars
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        // Check if we have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain what we need the permission for if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission with the stored code; Cancel or any other button
                // drops the pending request.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio144447.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // We have the permission; set the ringtone
            switch (requestCode) {
                // Request codes map to sound types: 1 ringtone, 2 notification sound, 3 alarm
                // sound.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows dialog 2 for a live stream. The dialog work is posted to the main handler so it runs
     * on the main thread whatever thread calls this, and the fetch fields are cleared first so no
     * fetch counts as pending.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by identity; onPrepareDialog passes it
                    // when the URL last failed, which leads to the plain branch below.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String LINE_SEPARATOR = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song; for example "Radio" and "Song" give "Radio", an empty
                        // line, and "Song".
                        if (streamMetadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + LINE_SEPARATOR + LINE_SEPARATOR + streamMetadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        String status = getString((streamMetadata.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five parts joined by the platform line separator: online status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = status + LINE_SEPARATOR +
                                getString(R.string.metadata_current_listeners,
                                        streamMetadata.currentListeners, streamMetadata.uniqueListeners) + LINE_SEPARATOR +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + LINE_SEPARATOR +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + LINE_SEPARATOR +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static nested class holding explicit references, used as the StreamInfoTask callback for
     * live streams.
     */
    private static final class LiveInfoListener
            implements StreamInfoTask.DownloadListener {
        final Audio144447 audio;
        final AudioItem item;

        LiveInfoListener(Audio144447 audio1, AudioItem audioitem) {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onLoaded(StreamMetadata metadata) {
            audio.showTrackInfoDialog(item, metadata);
        }

        @Override
        public final void onError(String url, int responseCode) {
            // Codes -1 and -3 record the URL in lastHtml, so the next info request for it skips
            // the network; other codes are not handled here.
            switch (responseCode) {
                case -3:
                case -1:
                    audio.lastHtml = url;
                    break;
            }
        }
    }

    /**
     * Callback for the file and asset info tasks; it closes the progress dialog, clears the
     * pending fetch and shows dialog 2 with the tag fields, blank when no TrackInfo came back.
     */
    private static final class InfoListener
            implements InfoCallback {
        final Audio144447 audio;
        final AudioItem item;

        InfoListener(Audio144447 audio1, AudioItem audioitem) {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Posted when the asset could not be opened; shows dialog 2 with only the title and
     * description.
     */
    private static final class TrackInfoFailedRunnable
            implements Runnable {
        final Audio144447 audio;
        final AudioItem item;

        TrackInfoFailedRunnable(Audio144447 audio1, AudioItem audioitem) {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no item to look up: it closes the progress dialog and
     * reports the failure with a toast.
     */
    private static final class TrackInfoResetRunnable
            implements Runnable {
        final Audio144447 audio;

        TrackInfoResetRunnable(Audio144447 audio1) {
            audio = audio1;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
     * resets the shuffle drawable and uses the secondary colour. Nothing happens when the
     * indicator is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service's playlist, the indicator and
     * the stored preference, in that order, then shows message if it is non-empty; menu items pass
     * null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only turning shuffle on reorders; switching to SEQUENTIAL just records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service. Randomize if shuffle turned on and playlist not shared.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when there is no activity playlist or
                // hasSameOrder reports a different order; this skips it when it already matches
                // the activity playlist just shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(shuffleMode);

        // Store preferences
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads back, so the setting
                // outlives the activity; commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode use the plain repeat drawable in the secondary colour; ONE_TRACK
     * switches to the repeat-one drawable and ALL_TRACKS to the plain one, both in the primary
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same sequence as setShuffleMode for the repeat mode: service, playlist, indicator, then the
     * "REPEAT_MODE" preference that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI
        updateRepeatIndicator(repeatMode);

        // Store preferences
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, telling them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this activity's playlist, so playback of
        // another list leaves play visible here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible when both views exist.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null value that differs from lastHtml; null gives false, so a null URI never
     * starts a stream request in onPrepareDialog.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * First step of setting a sound where writing settings needs user approval. OK opens the
     * system screen for this package with request code 50; onActivityResult checks access again
     * and, if granted, continues with setRingtoneWithPermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its position. Both
     * callers assign it to playlist first, so isIdentical compares the service list with the new
     * one. If the service holds a different playlist it returns without touching the service;
     * otherwise the service's current track is located in the new list, the service state copied,
     * and the new list handed over with startIndex 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs once a service playlist exists, before the comparison.
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the service's current track differs from the playlist's, look it up
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 from a failed lookup is rejected by isValidIndex, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when no lookup was needed, so rows can show playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service without a playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * themeIndex is a colour: -1 asks for the toolbar theme's primary text colour, any other value
     * is used as is (onToolbarSwatchReady passes its text colour). With -1 and no toolbar theme,
     * primaryColor keeps its previous value.
     */
    private void applyThemeColors(int themeIndex) {
        // Set primary color
        if (themeIndex == -1) {
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            primaryColor = themeIndex;
        }

        // Set secondary color
        secondaryColor = primaryColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), primaryColor);
        }

        // Apply colors to UI components
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator recolour them per mode later.
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone is not being set on a device without a phone
     * radio; each failure shows a toast. Passing them starts SetRingtoneService with the item,
     * playlist folder and RingtoneManager type; its answer arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Make sure we can write to external storage, where rings are saved
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else if (audioItem.source.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            } else if (!isGsmDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // Start set ringtone service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current, hands the whole playlist to the service without auto-play and starts it
     * with the play action and TRACK_INDEX. The item comes from the adapter, so nothing is sent
     * when there is no adapter, item or service, though the playlist index has still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            // When not bound yet, the same intent is used to bind; onServiceConnected then
            // refreshes the bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Callers pass only the three RingtoneManager types handled here; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so later comparisons and saved state
     * still see the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays. An expander
     * holding only the name, modes and id is set as the manager's current playlist first, and
     * SAVE_AFTER_EXPANDING has the result written to "Audio144447_playlist.json".
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, later ends the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio144447_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio144447/playlist_607591_492409_144447";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio144447_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio144447_track_files);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144447_track_titles);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144447_track_descriptions);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144447_track_types);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                "Audio144447_playlist.json");
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as click and context listener, and afterwards
     * only swaps its playlist. It then scrolls to the "listIndex" savePlaybackState stored, 0 by
     * default, and consumes queued auto-play if the service is already connected, using the same
     * rules as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio144447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved position
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int scrollIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playPlaylist = false;

            // Play first or queued track
            if (pendingAutoPlayTrack >= 0) {
                // Playing starts only if the service is stopped, or paused on another playlist.
                boolean playingSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playPlaylist = true;

                } else if (audioService.isPaused()) {
                    if (!playingSamePlaylist) {
                        playPlaylist = true;
                    }
                }

                if (playPlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }

                // Both flags are cleared even when nothing was played, so auto-play is tried only
                // once.
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean playingSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playPlaylist = true;

                } else if (audioService.isPaused()) {
                    if (!playingSamePlaylist) {
                        playPlaylist = true;
                    }
                }

                if (playPlaylist) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes; the list position instead uses
     * getPreferences, whose file is private to this activity class.
     */
    private SharedPreferences getPlaylistPreferences() {
        return (getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Reads the stored repeat mode, "OFF" by default. Enum.valueOf throws for an unknown string
     * rather than returning null, so the fallback chain below runs only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the list position and, with a playlist, its playback state and current index in this
     * activity's private preferences. Called from onPause and before a refresh;
     * refreshPlaylistAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the current track list position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list or a row taller than the
            // screen, position 0 is stored.
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // playbackState.name() needs a non-null state on the playlist whenever one
                        // is present.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check used before acting on service state: true only when a service is connected, this
     * activity has a playlist, and isSamePlaylist says the service holds it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Before API 23 write access to settings came with installation, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True for any phone radio type other than NONE, and also when no telephony service is
     * returned; only ringtones are refused when this is false.
     */
    private boolean isGsmDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request in
     * refreshAnimating so onCreateOptionsMenu can start it. When the item is present the flag is
     * cleared, because the animation is already running.
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, remember to start once the action is ready
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    /**
     * Collapses the action view if there is one and clears the pending request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Re-reads the seek bar each call and shows one of two states. Without a service, or with one
     * playing another playlist, the bar resets to "0:00", the no_track title and the play button.
     * Otherwise the bar takes the track's duration and position, the title is replaced only when
     * missing or the placeholder, polling starts if playing, and the seek listener is installed
     * again.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Set title
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set or reset the seek bar
                int currentPosition = audioService.getCurrentPosition();
                String timeString = "0:00";
                // -1 means no known position; the bar then shows 0.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeString);

                // Set total time
                int duration = audioService.getDuration();
                timeString = "0:00";
                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeString);

                // If playing, start updates
                if (audioService.isPlaying()) {
                    // progressRunnable then keeps reposting itself while the service plays.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // time text follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Update UI
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the playlist to the manager through its static holder, then asks it to write
     * "Audio144447_playlist.json"; the holder is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.action.SAVE", null,
                this, Audio144447_PlaylistManager.class);
        intent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                "Audio144447_playlist.json");

        Audio144447_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The view is made visible on stop, because blinking may have left it hidden.
     */
    private void stopTimeBlink() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, for example RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id picks the action and the item id carries the row position,
     * which onContextItemSelected reads back. Entries depend on the item, the cache service, and
     * whether the row is the service's current track.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // Groups 11 to 19 are offered as onContextItemSelected handles them: play now and
                // download for cacheable items that are not live, cancel and delete by the item's
                // cache state, pause and stop for the track the service is playing, replay for that
                // track or, with the cache service, any other.
                menu.add(14, position, 0, R.string.audio_context_menu_play_track);
                menu.add(15, position, 0, R.string.audio_context_menu_select_track);
                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_play_now);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (audioCacheService != null) {
                    CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                    if (cacheItem.state == CacheItem.CacheState.QUEUED
                            || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
                if (audioCacheService == null || audioCacheService.getItem(audioItem.uri).pinned) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_track);
                }
                boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (currentTrack) {
                    menu.add(16, position, 0, R.string.audio_context_menu_play_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null && (currentTrack || audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_replay);
                }
            } else {
                // With no item at a valid index only the header changes; the ringtone and share
                // entries below are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs its flag and a phone radio; the other entries depend only on their
            // flags.
            if (ringtoneEnabled && isGsmDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities come from the activity_000_classes array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
     * now granted and a request is pending, the sound flow continues; otherwise the pending
     * request is dropped. Every code is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Set ringtone if granted
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Routes bar buttons by view id. Play hands the playlist to the service and plays its
        // current index, 0 without a playlist; pause and stop send the matching action. Prev and
        // next go through the service when it plays this playlist, otherwise they only move the
        // list's selection. Shuffle toggles; repeat cycles.
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     * @param item Item selected
     * @return false to allow normal context menu processing to proceed,
     *         true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no playlist position, because onItemContextMenu uses the
        // position as the item id. Such items are left to the superclass.
        if (index == -1) return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 are handled here, 11 to 19 in the nested switch, and any other group
        // goes to the superclass. Handled groups that fall through still return true at the end.
        switch (item.getGroupId()) {
            // Track info
            case 6:
                // Track info: the item is stored and dialog 3 shown; onPrepareDialog then starts
                // the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Set as ringtone
            case 1:
                // Sound entries first secure write-settings access, then storage permission,
                // passing the group number as request code.
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        setRingtoneWithPermission(1, index);
                    }
                    return true;
                }
                break;
            // Set as notification sound
            case 2:
                if (notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        setRingtoneWithPermission(2, index);
                    }
                    return true;
                }
                break;
            // Set as alarm sound
            case 3:
                if (alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        setRingtoneWithPermission(3, index);
                    }
                    return true;
                }
                break;
            // Share
            case 4:
                // Share sends plain text built by getNowPlayingText, falling back to the app name
                // when it is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, fallbackStationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            default:
                switch (item.getGroupId()) {
                    // Play (from cache)
                    case 11:
                        // Play from cache: builds a PendingIntent asking AudioService to play this
                        // index of this playlist and hands it to the cache service as its autoplay
                        // intent. The play intent also carries the manager's action prefix, the
                        // title, and a nested PendingIntent that reloads the saved playlist file.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), because Android matches PendingIntents on
                                // request code and intent but not on extras, so a shared code
                                // could return an earlier one carrying another track's extras.
                                int playRequestCode = RequestCodes.next();
                                Playlist pendingPlaylist = playlist;
                                String title = audioItem.title;

                                Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

                                if (pendingPlaylist != null) {
                                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", pendingPlaylist.id);
                                }
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio144447_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio144447_PlaylistManager.createLoadIntent(this, "Audio144447_playlist.json");
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode,
                                        intent, 0);
                                // Without a PendingIntent nothing can trigger playback, so the
                                // action ends with a toast.
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // A bound cache service takes the request directly; otherwise the
                                // service is started with a DOWNLOAD intent carrying the URI,
                                // AUTOPLAY true and the same PendingIntent.
                                if (audioCacheService != null) {
                                    // Cache service is running; let it download and play
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Not running: start the service
                                    Intent downloadIntent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    // Download
                    case 12:
                        // Download without playing: directly through a bound cache service, or by
                        // starting it with AUTOPLAY false.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);

                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Cancel (download)
                    case 13:
                        // Cancelling needs the bound cache service; without one nothing is sent.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Play (from stream)
                    case 14:
                    case 15:
                        // Both play entries stream the row through playTrack.
                        playTrack(index);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause
                    case 16:
                        // Pause and stop act only if the row is the current track of the playlist
                        // the service is playing; startIndex and auto-play are reset first.
                        if (audioService != null && playlist != null) {
                            boolean playingSamePlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());

                            if (playingSamePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);

                                return true;
                            }
                        }
                        break;
                    // Stop
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean playingSamePlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());

                            if (playingSamePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);

                                return true;
                            }
                        }
                        break;
                    // Restart
                    case 18:
                        // Restart: the playing row is sought to 0 and its saved cache progress
                        // reset; any other row, with the cache service, only has its progress
                        // reset, so its next playback starts from the beginning. The list is
                        // redrawn afterwards.
                        if (audioService != null && playlist != null) {
                            boolean needRefresh = false;
                            boolean playingSamePlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());

                            if (playingSamePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                                }

                                needRefresh = true;

                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);

                                needRefresh = true;
                            }

                            if (needRefresh) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Delete (from cache)
                    case 19:
                        // Delete goes to a bound cache service, or starts it with a DELETE intent
                        // for the URI.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                    return true;
                                }

                                Intent intent = new Intent("com.welneto.bhagavatam.hindi.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welneto.bhagavatam.hindi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        return true;
    }

    /**
     * Creates this activity.
     *
     * @param savedInstanceState If non-null, this activity is being
     *                           reinitialized from a previous saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and menu state, then obtains the playlist:
        // expandable playlists are loaded by the playlist manager unless it is busy, others are
        // built at once from the track arrays. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio144447_activity_title);

        // Set up audio controls
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            audioControlsStub.setInflatedId(View.NO_ID);
            View audioControlsView = audioControlsStub.inflate();
            if (audioControlsView == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up button listeners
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up recycler view (a scrollable list)
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip layout
        // passes when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackStationId == -1) {
            fallbackStationId = AppInfo.getNameResId(this);
        }

        // Restore saved state
        boolean restoringTrackInfo;
        // After recreation, dialog contents, title, refresh flags and the expandable flag come
        // back from the bundle onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight at save time also counts as restoring track info, which sets the
            // saved playlist's allowed age to zero below.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // "AutoPlayTrack" asks for a specific track; "fromNotification" suppresses playing
            // from the first track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch, neither a recreation nor one from the notification, plays from the
        // first track.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which triggers
        // expansion; a non-expandable one is built right here.
        if (!Audio144447_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio144447_track_types,
                    R.array.Audio144447_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age of the saved playlist: one day, or none while showing track info
                long maxLoadAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;

                Intent loadIntent = new Intent("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.action.LOAD", null,
                        this, Audio144447_PlaylistManager.class);
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                        "Audio144447_playlist.json");
                loadIntent.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);

                startService(loadIntent);
            } else {
                // Non-expandable tracks are built locally and shown immediately, without a round
                // trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio144447/playlist_607591_492409_144447";
                Playlist.PlaylistExpander trackExpander = expander.expand(this,
                        R.array.Audio144447_track_files,
                        R.array.Audio144447_track_titles,
                        R.array.Audio144447_track_descriptions,
                        R.array.Audio144447_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy: the flags are computed only on a fresh start, since a
            // recreation restored them, and the animation resumes if it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio144447_track_types,
                        R.array.Audio144447_track_files);
            }

            if (Audio144447_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours from the toolbar theme until onToolbarSwatchReady supplies its own.
        applyThemeColors(-1);
    }

    /**
     * Creates a dialog.
     * @param id Identifying integer for the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while info
        // loads. OK and cancel on 2 both clear showingTrackInfo, so a closed dialog is not
        // reopened after recreation. Cancelling 3 cancels a running task and removes the dialog,
        // so the next showDialog(3) builds a fresh one.
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * @param menu The options menu in which you place your items
     * @return true for the menu to be displayed; if you return false it will not be shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the refresh item only when needRefreshAction is set, storing it for the animation
        // helpers, and starts an animation requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share
        if (shareMenuVisible) {
            MenuItem actionShareItem = menu.findItem(R.id.share);
            if (actionShareItem != null) {
                actionShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionShareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item the animation helpers have nothing to expand and only track the
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the pending fetch cleared so no lookup outlives the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * This hook is called whenever an item in the options menu is selected.
     * @param menuItem Item ID of the menu item
     * @return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled decides whether the superclass also receives the item; the shuffle entries leave
        // it false, so they are passed on as well.
        boolean handled = false;
        switch(menuItem.getItemId()) {
            // Player control items
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share items
            case R.id.share: {
                // Share text: the service's now-playing text, unless it is the no_track
                // placeholder, plus the URI of a remote current item; without a service track,
                // getNowPlayingText for the list's current item; if still empty, the app name.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareString = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareString = getNowPlayingText(audioItem);
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            AppInfo.getName(this, fallbackStationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);

                handled = true;
                break;
            }

            // Refresh
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistAdapter can scroll back once
                // the expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; otherwise the superclass receives them.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Provides an opportunity to update dialog before it's shown.
     * @param id     Identifying integer for the dialog
     * @param dialog Dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown. For 2 it fills the info view from the trackInfo
        // fields, hiding a section's heading, line and text when its value is empty. For 3 it
        // starts the lookup that suits the item: stream metadata, asset tags or file tags.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout has measured the new text,
                        // then applies the offset in trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItemLocal = trackInfoItem;
            if (audioItemLocal != null) {
                if (audioItemLocal.source.isLiveStream()) {
                    String uri = audioItemLocal.uri;
                    // A stream URL that last failed skips the request; the dialog opens with
                    // StreamMetadata.empty().
                    if (isDifferentFromLastHtml(uri)) {
                        trackInfoItem = audioItemLocal;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new LiveInfoListener(this, audioItemLocal));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(uri);
                    } else {
                        showTrackInfoDialog(audioItemLocal, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItemLocal;
                    InfoListener infoListener =
                            new InfoListener(this, audioItemLocal);
                    // Assets are opened by path under the playlist folder, e.g. folder "audio" and
                    // URI "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the URI as is.
                    if (audioItemLocal.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItemLocal.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Reset track info in main thread
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoFailedRunnable(
                                        this, audioItemLocal));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(audioItemLocal.uri);
                    }
                }
            } else {
                // No stored item: the progress dialog is removed and a toast reports the failure.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoResetRunnable(this));
                }
            }
        }
    }

    /**
     * Prepares the options menu.
     * @param menu Options menu
     * @return true if the menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1, 2 and 3 are the storage requests from setRingtoneWithPermission; on grant the
        // stored index is set as the matching sound. Other codes go to the superclass. The pending
        // request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending variables
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the instance is being retained; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed, so the state
     * can be restored in onCreate(Bundle).
     * @param arg Stored instance arguments
     */
    @Override
    public void onSaveInstanceState(Bundle arg) {
        // Writes the keys onCreate reads back. The dialog scroll offset is saved only while dialog
        // 2 is showing and its scroll view exists; otherwise onCreate restores 0.
        super.onSaveInstanceState(arg);

        // Track info
        if (trackInfoItem != null) {
            arg.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        arg.putString("LastBad7Html", lastHtml);
        arg.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                arg.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        arg.putString("TrackInfoTitle", trackInfoTitle);
        arg.putString("TrackInfoAlbum", trackInfoAlbum);
        arg.putString("TrackInfoArtist", trackInfoArtist);
        arg.putString("TrackInfoYear", trackInfoYear);
        arg.putString("TrackInfoShoutcast", trackInfoShoutcast);
        arg.putString("TrackInfoDescription", trackInfoDescription);

        arg.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        arg.putBoolean("NeedRefreshAction", needRefreshAction);

        arg.putBoolean("PlaylistIsExpandable", playlistExpandable);

        arg.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind if not already bound
        if (!serviceBound && !serviceBindRequested) {
            // Binds with a START action intent; if a bind is already pending or done, nothing is
            // repeated.
            serviceBindRequested = true;

            Intent intent = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // bindService's return value records whether the bind was accepted, so onStop unbinds
            // only then.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for playback state change broadcasts
        if (audioServiceReceiver == null) {
            // Five playback broadcasts reach AudioServiceReceiver; each receiver is created and
            // registered only if not already registered.
            IntentFilter logFilter = new IntentFilter("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
            logFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            logFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            logFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
            logFilter.addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
            logFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, logFilter);
            }
        }

        // Register for ringtone broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register for playlist broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refresh playback UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving,
        // cancels the cache sync, unbinds both services, unregisters the receivers and clears
        // cached views, then stops the refresh animation.
        super.onStop();

        if (playlistExpandable && !Audio144447_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind from the cache service
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            pendingPlaylistTask = null;
        }

        // Unregister audio broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour: the controls keep their background, but the theme colours are
        // still applied with textColor.
        if (color != -1) {
            toolbarSwatchColor = color;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls); // may be null
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that makes each cached item's flag and state match its
     * file and the service's playback. With a service it also starts queued downloads, stops stale
     * PLAYING or STREAMING states and marks the current item; without one it only fixes flags and
     * states. It returns whether anything changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio144447 activity;

        @Override
        protected final Object doInBackground(Object[] obj) {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With the cache disabled no file counts as existing, so pinned items lose their
                // downloaded flag.
                boolean mediaCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheWhenQueuedEnabled = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingSamePlaylist =
                            playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() is compared with each
                    // item instead of the service's current item.
                    AudioItem serviceItem = playingSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean serviceAudioItem = audioItem.isSameAs(serviceItem);

                            // Correct the state of a cached item that was deleted or newly downloaded
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean localFileExists = (mediaCacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)).exists());

                                // Set downloaded flag false if no file exists
                                if (cacheItem.pinned) {
                                    if (!localFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                // Set status none or downloaded if file exists
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (localFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState currState = cacheItem.state;

                                // QUEUED items download when automatic caching allows it; an item
                                // still marked PLAYING or STREAMING that is not the service's
                                // current track becomes STOPPED.
                                if (autoCacheWhenQueuedEnabled && currState == CacheItem.CacheState.QUEUED) {
                                    // Download queued items in the background
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((currState == CacheItem.CacheState.PLAYING
                                        || currState == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !serviceAudioItem)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Set status on status indicator
                            if (playingSamePlaylist && serviceAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }

                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Correct the state of a cached item that was deleted or newly downloaded
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                boolean exists =
                                        (mediaCacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName)).exists());

                                // Without a service only the flag and DOWNLOADED corrections
                                // apply; continue skips items needing no change, so modified is
                                // set only after a write.
                                if (cacheItem.pinned) {
                                    // Set downloaded flag false if no file exists
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Set status none or downloaded if file exists
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            return (modified);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean modified = (Boolean) obj;

            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Applies playback broadcasts to the bar, ignoring all of them while the service plays another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts while this activity's playlist is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action)) {
                // Update play and pause button and blinking
                String stateString = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.STATE");
                intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        // Reset the seek bar
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear the title unless it already says there is no track
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole bar, which also restarts position polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    case Paused:
                        // Start the current time blinking
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so their appearance follows playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar 'thumb'
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, other text blanks a
                // title that is not already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a later now-playing text or state change
                // replaces them in turn.
                String text = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager's results. A loaded or expanded playlist gets the stored modes, is
     * reconciled with the service, shown, and handed to the service when it was idle or on the
     * same list; a missing saved playlist starts expansion; an expansion error only stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it isn't playing another one
                boolean updateService = true;
                // Evaluated before playlist is replaced. && binds tighter than ||, so a null
                // service, or one holding another playlist, disables the update; a service with no
                // playlist or the same one is updated.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static holder rather than the intent.
                Playlist loadedPlaylist = Audio144447_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back to its
                    // file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If paused, start blinking
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }

            } else if ("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was loaded, so one is built by expansion.
                expandPlaylist();

            } else if ("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if it isn't playing another one
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio144447_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.welneto.bhagavatam.hindi.Audio144447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusString);
                    // Only an expansion error changes the UI, ending the refresh animation; load
                    // and save errors change nothing here.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
