/*
 * Shows an audio playlist with transport controls, kept in step with a bound playback service and
 * a bound cache service. The list is built from resource arrays or, when expandable, loaded and
 * expanded by a playlist manager service replying through local broadcasts, after which the
 * service's copy is aligned and autoplay may start. onStart binds both services and registers
 * three receivers; onStop saves, unbinds and unregisters; the playback connection callback
 * finishes autoplay pending from onCreate. Shuffle and repeat modes persist in preferences;
 * long-press menus drive per-track playback, caching, sharing, ringtones and a metadata dialog.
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
 * Serves as the click listener for every transport button and as the adapter's row-click and
 * context-menu listener, so taps and long presses on rows come back to onItemClick and
 * onItemContextMenu here. Play, pause, stop, previous and next go to the bound service's class as
 * intents through startService, while list and mode changes are set on the service object
 * directly.
 */
public class Audio144444 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
        /**
         * Shared by every instance; created in the static initializer and asked by
         * isParentReachable, with the key material, whether the parent screen can be reached.
         */
        private static AndromoActivity.ParentChecker parentChecker;

        /**
         * Found in onCreate from the layout and assumed non-null from then on: playTrack,
         * updateNowPlaying and the broadcast receivers call getAdapter on it without a null check.
         */
        protected RecyclerView recycler;
        /**
         * Linear layout manager whose first fully visible position is saved under listIndex in the
         * activity's private preferences and scrolled back to by refreshList.
         */
        protected LinearLayoutManager layoutManager;

        /**
         * Stays -1 until onCreate resolves it with AppInfo.getNameResId; the share actions pass it
         * to AppInfo.getName to build fallback text when a track yields no description.
         */
        int appIndex = -1;
        /**
         * The list the rows show. It is replaced wholesale by playlist manager broadcasts, built
         * directly in onCreate for non-expandable lists, or swapped for the service's own instance
         * in onServiceConnected when both describe the same playlist, after which a change to one
         * is a change to the other.
         */
        private Playlist playlist;
        /**
         * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only
         * while it is set, and it survives recreation through the saved instance state.
         */
        private boolean refreshNeeded;
        /**
         * Records a refresh animation asked for before the menu item existed, so
         * onCreateOptionsMenu can start it once the item has been inflated; it is also saved
         * across recreation.
         */
        private boolean progressRunning;
        /**
         * Together with pendingItemIndex, holds a set-as request (ringtone, notification or alarm)
         * while permission dialogs or the system settings screen are open; -1 in either field
         * means nothing is pending.
         */
        private int pendingType = -1;
        private int pendingItemIndex = -1;
        /**
         * Bound playback service, assigned in onServiceConnected and cleared only in onDestroy; a
         * disconnect clears serviceBound but leaves this reference in place.
         */
        private AudioService audioService;
        /**
         * Bound cache service, assigned in cacheConnection; while it is null the cache actions
         * fall back to sending intents to the cache service class.
         */
        private AudioCacheService cacheService;
        /**
         * Read from PodcastPreferences each time the screen starts.
         */
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * Single Toast reused by showToast, so shuffle and repeat messages share one toast whose
         * text is replaced before each show.
         */
        private Toast toast = null;
        /**
         * Whether the resource arrays describe a list that must be expanded by the playlist
         * manager; it decides between loading through the manager and building the list directly,
         * and whether onStop saves the list.
         */
        private boolean playlistExpandable;
        private CacheController pendingLoader;
        /**
         * Tint for active controls, recomputed by applyToolbarColors from the toolbar theme or
         * from the swatch callback; the initial value stays when no toolbar theme resolves.
         */
        private int activeColor = 0xdfffffff;
        /**
         * Tint for idle shuffle and repeat indicators; applyToolbarColors first sets it equal to
         * activeColor and then derives a secondary text colour from the toolbar theme when one
         * exists.
         */
        private int inactiveColor = 0xdfffffff;
        /**
         * Swatch colour last delivered by onToolbarSwatchReady, painted as the background of the
         * music control box.
         */
        private int swatchColor;
        /**
         * Set in onCreate only for a fresh launch that did not come from a notification; spent
         * once by refreshList or onServiceConnected to start track 0 when no explicit track was
         * requested.
         */
        private boolean startPlayback;
        /**
         * Refresh action item found in onCreateOptionsMenu, or null when the menu has none; the
         * refresh animation expands and collapses its action view.
         */
        private MenuItem refreshItem;
        /**
         * serviceBinding is set as soon as bindService is requested and serviceBound once the
         * connection arrives; onStart skips a second bind while either is set, and onStop unbinds
         * when either is set.
         */
        private boolean serviceBound = false, serviceBinding = false;
        /**
         * Takes the boolean returned by bindService in onStart, so it is true from the moment the
         * bind request is accepted, before cacheConnection has delivered the service.
         */
        private boolean cacheBound;
        /**
         * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons shows
         * exactly one of the two whenever both exist.
         */
        private ImageButton playButton;
        private ImageButton pauseButton;
        /**
         * Last text put into the title view. Receivers compare it with the no_track string to
         * decide whether to blank the title, and it is saved in the instance state so the title
         * survives recreation.
         */
        private String statusText;
        /**
         * Each receiver field is non-null exactly while registered: onStart creates and registers
         * a receiver only when its field is null, and onStop unregisters it and sets the field
         * back to null.
         */
        private AudioServiceReceiver audioServiceReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private SetRingtoneReceiver ringtoneReceiver;
        /**
         * Views cached on first use by their setters; onStop clears the title view and the seek
         * bar so they are looked up again, and playTrack clears the title view before each new
         * track.
         */
        private TextView trackTitleView;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private SeekBar seekBar;
        /**
         * Phase of the blinking current-time label; each blinkTimer run shows or hides the label
         * by this flag and then inverts it.
         */
        private boolean blinkVisible = false;
        /**
         * Created with the no-argument constructor while the activity is constructed, so its posts
         * run on that thread's looper, the one the dialogs and track-info runnables use.
         */
        private final Handler handler = new Handler();
        /**
         * Set when the system asks for a retained non-configuration instance and cleared again in
         * onPause.
         */
        private boolean retainingInstance;
        /**
         * Display rotation recorded at the end of onCreate.
         */
        private int displayRotation = -1;
        /**
         * Background task started each time the cache service connects, cancelled and dropped in
         * onStop.
         */
        private CacheSyncTask cacheSyncTask;

        /**
         * Handles every transport control. Play, pause and stop need a bound service; previous and
         * next go to the service when it holds this playlist and otherwise only move the local
         * selection, so nothing starts playing. A null view or an unknown id does nothing.
         */
        @Override
        public void onClick(View v)
                {
                if(v != null)
                    {
                    switch(v.getId())
                        {
                        case R.id.play:
                            {
                            if(audioService != null)
                                {
                                // The activity's list is handed to the service and startIndex
                                // reset before the play intent, so the service plays from this
                                // list even when it held another one.
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;

                                Intent i = new Intent(audioService.getPlayAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                // Without a playlist the track index is 0; with one, playback
                                // starts at its current index, such as a row chosen earlier by
                                // previous or next while nothing was playing.
                                int currentIndex = 0;
                                if(playlist != null)
                                    currentIndex = playlist.getCurrentIndex();
                                i.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
                                                        currentIndex);
                                i.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE",
                                                        0);
                                startService(i);

                                eventName();
                                getActivityTitleForAnalytics();
                                }
                            break;
                            }

                        // Pause and stop are only sent while a service is bound; without one the
                        // tap is ignored silently.
                        case R.id.pause:
                            {
                            if(audioService != null)
                                {
                                Intent i = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                startService(i);
                                }
                            break;
                            }

                        case R.id.stop:
                            {
                            if(audioService != null)
                                {
                                Intent i = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                startService(i);
                                }
                            break;
                            }

                        case R.id.prev:
                            {
                            // When the service holds this same playlist the service steps and
                            // broadcasts the change; otherwise previous only shifts the local
                            // selection and redraws the rows so the highlight follows.
                            if(isPlayingCurrentPlaylist())
                                {
                                Intent i = new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                startService(i);
                                }
                            else
                                {
                                if(playlist != null)
                                    {
                                    playlist.previous();
                                    RecyclerView.Adapter a = recycler.getAdapter();
                                    if(a != null)
                                        a.notifyDataSetChanged();
                                    }
                                else
                                    {
                                    Toast.makeText(this,
                                                        R.string.error_no_playlist,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                    }
                                }
                            break;
                            }

                        case R.id.next:
                            {
                            // Same split as previous: the service steps when it holds this
                            // playlist, otherwise the local list advances in MANUAL mode and the
                            // rows are redrawn.
                            if(isPlayingCurrentPlaylist())
                                {
                                Intent i = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                startService(i);
                                }
                            else
                                {
                                if(playlist != null)
                                    {
                                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                                    RecyclerView.Adapter a = recycler.getAdapter();
                                    if(a != null)
                                        a.notifyDataSetChanged();
                                    }
                                else
                                    {
                                    Toast.makeText(this,
                                                        R.string.error_no_playlist,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                    }
                                }
                            break;
                            }

                        case R.id.indicator_shuffle:
                            {
                            // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and SHUFFLE
                            // or any other value becomes SEQUENTIAL. The mode is read through
                            // currentShuffleMode, which prefers preferences, so the toggle follows
                            // what setShuffleMode last stored.
                            Playlist.ShuffleMode mode = currentShuffleMode();

                            switch(mode)
                                {
                                case SEQUENTIAL:
                                    {
                                    mode = Playlist.ShuffleMode.SHUFFLE;
                                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                                    break;
                                    }

                                case SHUFFLE:
                                default:
                                    {
                                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                                    break;
                                    }
                                }

                            break;
                            }

                        case R.id.indicator_repeat:
                            {
                            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back, so three taps
                            // starting from OFF end at OFF again; each step is applied, stored and
                            // announced by setRepeatMode.
                            Playlist.RepeatMode mode = currentRepeatMode();

                            switch(mode)
                                {
                                case OFF:
                                    {
                                    mode = Playlist.RepeatMode.ONE_TRACK;
                                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                                    break;
                                    }

                                case ONE_TRACK:
                                    {
                                    mode = Playlist.RepeatMode.ALL_TRACKS;
                                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                                    break;
                                    }

                                case ALL_TRACKS:
                                    {
                                    mode = Playlist.RepeatMode.OFF;
                                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                                    break;
                                    }

                                default:
                                    {
                                    break;
                                    }
                                }

                            break;
                            }
                        }
                    }
                return;
                }

        /**
         * Asks the playlist manager to expand the list from the resource arrays. A template
         * playlist carrying the current shuffle and repeat modes and this class name as id is
         * built and published through the manager's static setter, then the intent names the four
         * resource arrays and the JSON file to save to after expanding. The manager's
         * PLAYLIST_EXPANDED or expansion ERROR broadcast stops the refresh animation started at
         * the end.
         */
        private void startExpandService()
                {
                Intent i = new Intent("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.action.EXPAND",
                          null,
                          getApplicationContext(),
                          Audio144444_PlaylistManager.class);
                Playlist.PlaylistExpander pe =
                    new Playlist.PlaylistExpander(this);

                pe.name = "Audio144444/playlist_607591_492409_144444";

                pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                pe.shuffleMode = currentShuffleMode();
                pe.repeatMode = currentRepeatMode();
                // The class name serves as playlist id, the same id onCreate gives a directly
                // built list, so both routes produce lists with matching ids.
                pe.playlistId = this.getClass().getName();

                Playlist pl = pe.build();

                // The template goes to the manager through its static setter before the service is
                // started; only resource ids and the file name travel in the intent.
                Audio144444_PlaylistManager.setCurrentPlaylist(pl);

                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILES_RES_ID",
                                        R.array.Audio144444_track_files);
                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TITLES_RES_ID",
                                        R.array.Audio144444_track_titles);
                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        R.array.Audio144444_track_descriptions);
                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        R.array.Audio144444_track_types);
                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                                        "Audio144444_playlist.json");
                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        true);
                // The animation starts after the request is sent; if the menu item does not exist
                // yet, startRefreshAnimation defers it.
                startService(i);
                startRefreshAnimation();
                return;
                }

        /**
         * Points the adapter at the current playlist, creating the adapter on first use, restores
         * the saved scroll position and then may start autoplay. Autoplay needs the service, so
         * without one this returns after the scroll, and onServiceConnected performs the same
         * check later. An explicit autoPlayTrack wins over startPlayback, and each is spent by the
         * first call that sees a bound service.
         */
        private void refreshList()
                {
                // Nothing to do before onCreate has found the recycler.
                if(recycler == null)
                        {
                        return;
                        }

                if(recycler.getAdapter() == null)
                        {
                        // The activity is passed three times, as context, row-click listener and
                        // context-menu listener.
                        recycler.setAdapter(new PlaylistAdapter(this, this, this,
                                            playlist,
                                            R.layout.audio_list_row_audio144444));
                        }
                else
                        {
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recycler.getAdapter();
                        if(adapter != null)
                                {
                                adapter.setPlaylist(playlist);
                                }
                        }

                // The scroll position comes from the activity's own preferences, a different store
                // from the named mode preferences returned by getPrefs.
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                if(prefs != null)
                        {
                        int index = prefs.getInt("listIndex", 0);
                        if(layoutManager != null)
                                {
                                layoutManager.scrollToPosition(index);
                                }
                        }

                if(playlist != null && audioService != null)
                        {
                        // A track index from the launching intent takes priority; it is reset to
                        // -1 whether or not it played, so it is used at most once.
                        if(autoPlayTrack >= 0)
                                {
                                boolean samePlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());

                                // Playback is forced only if the service is stopped, or paused
                                // on a different playlist. A service that is playing, or paused on
                                // this same list, is left alone.
                                if(audioService.isStopped() ||
                                    (audioService.isPaused() && !samePlaylist))
                                        playTrack(autoPlayTrack);

                                autoPlayTrack = -1;
                                }
                        else
                                {
                                // Without an explicit track, a fresh launch starts from track 0
                                // under the same service-state rule as above.
                                if(startPlayback)
                                        {
                                        boolean samePlaylist =
                                            playlist.isSamePlaylist(audioService.getPlaylist());

                                        if(audioService.isStopped() ||
                                            (audioService.isPaused() && !samePlaylist))
                                                playTrack(0);
                                        }
                                else
                                        {
                                        // Neither request is pending, so this early return leaves
                                        // startPlayback as it is.
                                        return;
                                        }
                                }

                        startPlayback = false;
                        }

                return;
                }

        private void startRefreshAnimation()
                {
                // Remembers to start the animation later when the menu item is not there yet.
                boolean startWhenReady = true;
                if(refreshItem != null)
                        {
                        startWhenReady = false;
                        MenuItemCompat.expandActionView(refreshItem);
                        }

                // progressRunning ends up true only when the item was missing, for example when
                // called from onCreate before the options menu exists; onCreateOptionsMenu then
                // calls back here once the item is there.
                progressRunning = startWhenReady;
                return;
                }

        /**
         * Collapses the refresh action view when present and clears the deferred flag, so a later
         * menu rebuild does not restart the animation.
         */
        private void stopRefreshAnimation()
                {
                if(refreshItem != null)
                        {
                        MenuItemCompat.collapseActionView(refreshItem);
                        }

                progressRunning = false;
                return;
                }

        /**
         * Lazily finds and caches the current-time label; before the music controls exist the text
         * is dropped without error.
         */
        private void setCurrentTime(String time)
                {
                if(currentTimeView == null)
                        {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                if(currentTimeView != null)
                        {
                        currentTimeView.setText(time);
                        }

                return;
                }

        /**
         * Same lazy lookup for the total-time label.
         */
        private void setTotalTime(String time)
                {
                if(totalTimeView == null)
                        {
                        totalTimeView = (TextView)findViewById(R.id.time_total);
                        }

                if(totalTimeView != null)
                        {
                        totalTimeView.setText(time);
                        }

                return;
                }

        /**
         * statusText is updated before the view lookup, so the title is remembered for saving and
         * for the no_track comparisons even when the view is missing.
         */
        private void setTrackTitle(String title)
                {
                statusText = title;
                if(trackTitleView == null)
                        {
                        trackTitleView =
                            (TextView)findViewById(R.id.track_title);
                        }

                if(trackTitleView != null)
                        {
                        trackTitleView.setText(title);
                        }

                return;
                }

        /**
         * Saves the current list through the playlist manager. The list itself is handed over
         * through the manager's static setter, called before startService, and only the file name
         * travels in the intent.
         */
        private void savePlaylist()
                {
                Intent i = new Intent("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.action.SAVE",
                          null,
                          this,
                          Audio144444_PlaylistManager.class);
                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                                        "Audio144444_playlist.json");
                Audio144444_PlaylistManager.setCurrentPlaylist(playlist);
                startService(i);
                return;
                }

        /**
         * Mode preferences live in a named file, separate from the activity-private preferences
         * that hold the scroll state; every mode getter and setter here goes through this method.
         */
        private SharedPreferences getPrefs()
                {
                return getSharedPreferences("com.welneto.bhagavatam.hindi.AudioActivity", Context.MODE_PRIVATE);
                }

        /**
         * Reads the stored repeat mode, defaulting to OFF. Because the default is a valid name,
         * the result is null only when no preferences object exists, and only then do the
         * playlist, then the service, then OFF serve as fallbacks. A stored name that is not a
         * RepeatMode makes valueOf throw IllegalArgumentException.
         */
        private Playlist.RepeatMode currentRepeatMode()
                {
                SharedPreferences prefs = getPrefs();
                Playlist.RepeatMode repeatMode = null;

                if(prefs != null)
                        {
                        repeatMode = Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                        }

                if(repeatMode == null)
                        {
                        if(playlist != null)
                                {
                                return playlist.repeatMode;
                                }

                        if(audioService != null)
                                {
                                return audioService.getRepeatMode();
                                }

                        repeatMode = Playlist.RepeatMode.OFF;
                        }

                return repeatMode;
                }

        /**
         * Same scheme as currentRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
         * SEQUENTIAL as the default.
         */
        private Playlist.ShuffleMode currentShuffleMode()
                {
                SharedPreferences prefs = getPrefs();
                Playlist.ShuffleMode shuffleMode = null;

                if(prefs != null)
                        {
                        shuffleMode = Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
                        }

                if(shuffleMode == null)
                        {
                        if(playlist != null)
                                {
                                return playlist.shuffleMode;
                                }

                        if(audioService != null)
                                {
                                return audioService.getShuffleMode();
                                }

                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        }

                return shuffleMode;
                }

        /**
         * Stores the first fully visible row under listIndex, the layout manager's -1 (no row
         * fully visible) being stored as 0, plus the playback state name and current index when a
         * playlist exists. commit writes synchronously, so the values are stored before the caller
         * continues.
         */
        private void saveListState()
                {
                if(layoutManager != null)
                        {
                        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if(index == -1)
                                {
                                index = 0;
                                }

                        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                        if(prefs != null)
                                {
                                SharedPreferences.Editor editor = prefs.edit();
                                if(editor != null)
                                        {
                                        editor.putInt("listIndex", index);
                                        if(playlist != null)
                                                {
                                                editor.putString("playerState", playlist.playbackState.name());
                                                editor.putInt("currentTrack", playlist.getCurrentIndex());
                                                }
                                        editor.commit();
                                        }
                                }
                        }

                return;
                }

        /**
         * Screen title reported for analytics, taken from the activity title string resource.
         */
        @Override
        protected String getActivityTitleForAnalytics()
                {
                String title = getString(R.string.Audio144444_activity_title);
                return title;
                }

        /**
         * Fixed type label reported for analytics.
         */
        @Override
        protected String getActivityTypeForAnalytics()
                {
                String type = "Audio";
                return type;
                }

        @Override
        protected boolean getHandleCustomWindowColor()
                {
                boolean handle = false;
                return handle;
                }

        /**
         * Names of the classes that count as parents of this screen, read from a string array
         * resource.
         */
        @Override
        public String[] getParentClassNamesArray()
                {
                String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
                return classNames;
                }

        @Override
        protected boolean isDetailActivity()
                {
                boolean detail = false;

                return detail;
                }

        /**
         * Delegates to the shared parent checker with the key material.
         */
        @Override
        protected boolean isParentReachable()
                {
                boolean reachable = parentChecker.isReachable(this, "material");
                return reachable;
                }

        @Override
        protected boolean isToolbarEnabled()
                {
                boolean enabled = true;

                return enabled;
                }

        /**
         * Despite the name, true whenever the bound service holds the same playlist, whether it is
         * playing, paused or stopped; false when no service is bound or there is no playlist.
         */
        private boolean isPlayingCurrentPlaylist()
                {
                boolean playingCurrentPlaylist = false;

                if(audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                        playingCurrentPlaylist = true;
                        }

                return playingCurrentPlaylist;
                }

        /**
         * Builds share text for a track. With a title, any non-empty album, artist and year are
         * appended in parentheses in that order, comma-separated; remote items add their uri after
         * a space. Without a title the uri alone is used. For title T, empty album, artist A and
         * year Y the text is "T (A, Y)". The result always goes through the listening_to format,
         * even when the description is empty.
         */
        private String describeTrack(AudioItem item)
                {
                String description = "";

                if(item != null)
                        {
                        String title = item.title;
                        if(title != null && title.length() > 0)
                                {
                                String album = item.album;
                                String artist = item.artist;
                                String year = item.year;
                                boolean hasAlbum = false;
                                boolean hasArtist = false;
                                boolean hasYear = false;

                                if(album != null && album.length() > 0)
                                        {
                                        hasAlbum = true;
                                        }

                                if(artist != null && artist.length() > 0)
                                        {
                                        hasArtist = true;
                                        }

                                if(year != null && year.length() > 0)
                                        {
                                        hasYear = true;
                                        }

                                // Parentheses are added only when at least one of the three extra
                                // fields is present, so a bare title stays bare.
                                if(hasAlbum || hasArtist || hasYear)
                                        {
                                        title += " (";

                                        if(hasAlbum)
                                                {
                                                title += album;

                                                if(hasArtist)
                                                        {
                                                        title += ", " + artist;
                                                        }

                                                if(hasYear)
                                                        {
                                                        title += ", " + year;
                                                        }
                                                }
                                        else
                                                {
                                                if(hasArtist)
                                                        {
                                                        title += artist;

                                                        if(hasYear)
                                                                {
                                                                title += ", " + year;
                                                                }
                                                        }
                                                else
                                                        {
                                                        if(hasYear)
                                                                {
                                                                title += year;
                                                                }
                                                        }
                                                }

                                        title += ")";
                                        }

                                // Remote items get their uri appended, so the shared text points
                                // to the stream or file.
                                if(item.isRemote())
                                        {
                                        if(title.length() > 0)
                                                {
                                                title += " ";
                                                }

                                        title += item.uri;
                                        }

                                description = title;
                                }
                        else
                                {
                                String uri = item.uri;
                                if(uri != null && uri.length() > 0)
                                        {
                                        description = item.uri;
                                        }
                                }
                        }

                description = getString(R.string.listening_to, description);
                return description;
                }

        /**
         * Row tap from the adapter. A negative index is ignored; any other goes to playTrack,
         * which selects the row and starts it when a service is bound.
         */
        @Override
        public final void onItemClick(int index)
                {
                if(index < 0)
                        {
                        return;
                        }

                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();

                return;
                }

        /**
         * Builds the long-press menu. Each entry carries the row index as item id and its action
         * as group id, which onContextItemSelected reads back. With no playlist or an invalid
         * index the menu stays empty without a header.
         */
        @Override
        public final void onItemContextMenu(ContextMenu menu, int index)
                {
                if(playlist != null && playlist.isValidIndex(index))
                        {
                        AudioItem ai = playlist.getItem(index);
                        if(ai != null)
                                {
                                // The track title becomes the header; a null item instead gets the
                                // generic menu title and none of the track-specific entries.
                                menu.setHeaderTitle(ai.title);
                                menu.add(6, index, 0,
                                         R.string.audio_context_menu_track_info);

                                // Groups 11 to 19 are offered as onContextItemSelected handles
                                // them: play now and download for cacheable items that are not
                                // live, cancel and delete by the item's cache state, pause and
                                // stop for the track the service is playing, replay for that
                                // track or, with the cache service, any other.
                                menu.add(14, index, 0,
                                         R.string.audio_context_menu_play_track);
                                menu.add(15, index, 0,
                                         R.string.audio_context_menu_select_track);

                                if(ai.isCacheable() && !ai.source.isLiveStream())
                                        {
                                        menu.add(11, index, 0,
                                                 R.string.audio_context_menu_play_now);
                                        menu.add(12, index, 0,
                                                 R.string.audio_context_menu_download);
                                        }

                                if(cacheService != null)
                                        {
                                        // Only queued or downloading entries can be cancelled, and
                                        // only with a bound cache service.
                                        CacheItem ci = cacheService.getItem(ai.uri);
                                        if(ci.state == CacheItem.CacheState.QUEUED ||
                                            ci.state == CacheItem.CacheState.DOWNLOADING)
                                                {
                                                menu.add(13, index, 0,
                                                         R.string.audio_context_menu_cancel_download);
                                                }
                                        }

                                // Delete is offered for pinned cache entries, and always when the
                                // cache service is not bound.
                                if(cacheService == null || cacheService.getItem(ai.uri).pinned)
                                        {
                                        menu.add(19, index, 0,
                                                 R.string.audio_context_menu_delete_track);
                                        }

                                // currentTrack means the service holds this list and the row is
                                // its current index; only then are play/pause and stop offered.
                                boolean currentTrack = audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                                if(currentTrack)
                                        {
                                        menu.add(16, index, 0,
                                                 R.string.audio_context_menu_play_pause);
                                        menu.add(17, index, 0,
                                                 R.string.audio_context_menu_stop);
                                        }

                                // Replay is offered for the current track, or for any row once the
                                // cache service is bound, since then its stored progress can be
                                // reset.
                                if(audioService != null && (currentTrack || cacheService != null))
                                        {
                                        menu.add(18, index, 0,
                                                 R.string.audio_context_menu_replay);
                                        }
                                }
                        else
                                menu.setHeaderTitle(R.string.audio_context_menu_title);

                        // The set-as and share groups 1 to 4 are added for every valid index after
                        // the track entries; the ringtone entry also requires a telephony radio.
                        if(showRingtoneOption && isPhoneCapable())
                                {
                                menu.add(1, index, 0,
                                         R.string.audio_context_menu_ringtone);
                                }

                        if(showNotificationOption)
                                {
                                menu.add(2, index, 0,
                                         R.string.audio_context_menu_notification_sound);
                                }

                        if(showAlarmOption)
                                {
                                menu.add(3, index, 0,
                                         R.string.audio_context_menu_alarm_sound);
                                }

                        if(showShareOption)
                                {
                                menu.add(4, index, 0,
                                         R.string.audio_context_menu_share);
                                }
                        }

                return;
                }

        /**
         * Before API 23 writing system settings needs no runtime grant, so this is true; from API
         * 23 on it asks Settings.System.canWrite.
         */
        private boolean canWriteSettings()
                {
                boolean canWrite = true;

                if(Build.VERSION.SDK_INT >= 23)
                        {
                        canWrite = Settings.System.canWrite(this);
                        }

                return canWrite;
                }

        /**
         * Treats a device as phone-capable unless a TelephonyManager exists and reports
         * PHONE_TYPE_NONE, so a missing telephony service counts as capable.
         */
        private boolean isPhoneCapable()
                {
                boolean isCapable = true;

                TelephonyManager tm = (TelephonyManager)
                    getSystemService(Context.TELEPHONY_SERVICE);

                if(tm != null)
                        {
                        if(tm.getPhoneType() ==
                            TelephonyManager.PHONE_TYPE_NONE)
                                {
                                isCapable = false;
                                }
                        }

                return isCapable;
                }

        /**
         * Remembers the set-as request and asks the user to open the system write-settings screen
         * for this package. Only the positive button keeps the pending values; the screen's result
         * returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which resumes through
         * setAsWithStorage. The negative button, any other button and cancel clear both values.
         */
        private void requestWriteSettings(int requestType, int listIndex)
                {
                pendingType = requestType;
                pendingItemIndex = listIndex;

                showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener()
                                    {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                            {
                                            switch(which)
                                                    {
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        {
                                                        pendingType = -1;
                                                        pendingItemIndex = -1;
                                                        break;
                                                        }

                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        {
                                                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                                        // The package: uri opens the write-settings page for
                                                        // this app rather than the general list.
                                                        intent.setData(Uri.parse("package:com.welneto.bhagavatam.hindi"));
                                                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                                        break;
                                                        }

                                                    default:
                                                        {
                                                        pendingType = -1;
                                                        pendingItemIndex = -1;
                                                        break;
                                                        }
                                                    }
                                            }
                                    },
                            new DialogInterface.OnCancelListener()
                                    {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                            {
                                            pendingType = -1;
                                            pendingItemIndex = -1;
                                            return;
                                            }
                                    });
                return;
                }

        /**
         * Second step of a set-as request, checking the external storage write permission. When
         * granted it runs setAsRingtone at once and clears the pending request. Otherwise it
         * requests the permission, first through a rationale dialog when the platform suggests
         * one, using the request type itself as the request code so onRequestPermissionsResult can
         * tell the three kinds apart.
         */
        private void setAsWithStorage(int requestType, int listIndex)
                {
                pendingType = requestType;
                pendingItemIndex = listIndex;

                int permission = ContextCompat.
                        checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if(permission == PackageManager.PERMISSION_GRANTED)
                        {
                        // An unknown request type matches no case and is simply cleared below.
                        switch(requestType)
                                {
                                case REQUEST_CODE_SET_AS_RINGTONE:
                                        {
                                        setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                                        break;
                                        }

                                case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
                                        {
                                        setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                                        break;
                                        }

                                case REQUEST_CODE_SET_AS_ALARM_SOUND:
                                        {
                                        setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                                        break;
                                        }
                                }

                        pendingType = -1;
                        pendingItemIndex = -1;
                        }
                else
                        {
                        // The rationale dialog is shown only when the platform reports that the
                        // user declined before; otherwise the system prompt appears directly.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                {
                                showConfirmDialog(getString(R.string.file_save_permission_request),
                                            new DialogInterface.OnClickListener()
                                                    {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which)
                                                            {
                                                            switch(which)
                                                                    {
                                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                                        {
                                                                        pendingType = -1;
                                                                        pendingItemIndex = -1;
                                                                        break;
                                                                        }

                                                                    case DialogInterface.BUTTON_POSITIVE:
                                                                        {
                                                                        // pendingType still holds requestType here, because
                                                                        // only the cancel paths reset it.
                                                                        ActivityCompat.requestPermissions(Audio144444.this,
                                                                                new String[]
                                                                                        {
                                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                        },
                                                                                pendingType);
                                                                        break;
                                                                        }

                                                                    default:
                                                                        {
                                                                        pendingType = -1;
                                                                        pendingItemIndex = -1;
                                                                        break;
                                                                        }
                                                                    }
                                                            }
                                                    },
                                            new DialogInterface.OnCancelListener()
                                                    {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog)
                                                            {
                                                            pendingType = -1;
                                                            pendingItemIndex = -1;
                                                            return;
                                                            }
                                                    });
                                }
                        else
                                {
                                ActivityCompat.requestPermissions(this,
                                        new String[]
                                                {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                        pendingType);
                                }
                        }

                return;
                }

        /**
         * Hands a track to the ringtone service after a chain of checks, each failing one showing
         * a toast: mounted external storage, a playlist, a valid index with an item, a source that
         * is not a live stream, and a phone-capable device when the type is a ringtone.
         * Notification and alarm sounds skip the phone check. The service receives the item, the
         * playlist folder and the RingtoneManager type.
         */
        private void setAsRingtone(int listIndex, int ringtoneType)
                {
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                        {
                        if(playlist != null)
                                {
                                AudioItem item = null;

                                if(playlist.isValidIndex(listIndex))
                                        item = playlist.getItem(listIndex);

                                if(item != null)
                                        {
                                        if(!item.source.isLiveStream())
                                                {
                                                if(isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                                                        {
                                                        Intent intent = new Intent(this, SetRingtoneService.class);
                                                        intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_ITEM", item);
                                                        intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                                        intent.putExtra("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                                        startService(intent);
                                                        }
                                                else
                                                        {
                                                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                                        }
                                                }
                                        else
                                                {
                                                // typeLabel names the sound type in the message, so
                                                // the three kinds share one string.
                                                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                                                }
                                        }
                                else
                                        {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                }
                        else
                                {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        }
                else
                        {
                        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        }

                return;
                }

        /**
         * Maps a RingtoneManager type to its display label; any type other than ringtone,
         * notification or alarm throws IllegalArgumentException, so callers must pass one of those
         * three.
         */
        private String typeLabel(int ringtoneType)
                {
                String label = "";
                int resId = -1;

                switch(ringtoneType)
                        {
                        case RingtoneManager.TYPE_RINGTONE:
                                {
                                resId = R.string.ringtone;
                                break;
                                }

                        case RingtoneManager.TYPE_NOTIFICATION:
                                {
                                resId = R.string.notification_sound;
                                break;
                                }

                        case RingtoneManager.TYPE_ALARM:
                                {
                                resId = R.string.alarm_sound;
                                break;
                                }

                        default:
                                {
                                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                                }
                        }

                label = getString(resId);
                return label;
                }

        /**
         * Shows the pause button only when the service is playing this playlist; in every other
         * case the play button is shown. Buttons are looked up lazily, and a missing one is
         * skipped.
         */
        private void updatePlayPauseButtons(boolean playing)
                {
                boolean show = false;

                if(playing)
                        {
                        if(isPlayingCurrentPlaylist())
                                {
                                show = true;
                                }
                        }

                if(playButton == null)
                        {
                        playButton = (ImageButton)findViewById(R.id.play);
                        }

                if(playButton != null)
                        {
                        if(show)
                                {
                                playButton.setVisibility(View.GONE);
                                }
                        else
                                {
                                playButton.setVisibility(View.VISIBLE);
                                }
                        }

                if(pauseButton == null)
                        {
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                        }

                if(pauseButton != null)
                        {
                        if(show)
                                {
                                pauseButton.setVisibility(View.VISIBLE);
                                }
                        else
                                {
                                pauseButton.setVisibility(View.GONE);
                                }
                        }

                return;
                }

        private void stopTimeBlink()
                {
                // Stops the blinking (it runs while paused) and shows the time. Both the timer and
                // the time view must exist; before the view has been looked up, nothing changes.
                if(blinkTimer != null && currentTimeView != null)
                        {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                        }

                return;
                }

        /**
         * Brings the seek bar, time labels, title and buttons in line with the service. When the
         * service holds this list the bar is enabled, sized to the track duration, filled from the
         * current position, and a one-second progress chain starts while playing; otherwise
         * everything is reset to the empty state. The seek bar is looked up on every call, and
         * nothing happens when the layout has none.
         */
        private void updateNowPlaying()
            {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if(seekBar != null)
                    {
                    if(audioService != null && isPlayingCurrentPlaylist())
                            {
                            seekBar.setEnabled(true);

                            if(audioService.hasTrack())
                                    {
                                    // The bar's maximum is the duration in the same units as the
                                    // positions, so setProgress and seekTo values line up.
                                    seekBar.setMax(audioService.getDuration());

                                    // The title is taken from the service only when none is shown
                                    // yet or it still reads no_track, so a title set by a
                                    // broadcast is not overwritten.
                                    if(trackTitleView == null ||
                                        statusText == null ||
                                        statusText.equals(getString(R.string.no_track)))
                                            {
                                            setTrackTitle(audioService.getNowPlayingText());
                                            }

                                    int seekPosition = audioService.getCurrentPosition();
                                    // -1 from the service means no position, shown as progress 0
                                    // and 0:00.
                                    if(seekPosition != -1)
                                            {
                                            seekBar.setProgress(seekPosition);
                                            setCurrentTime(TimeFormatter.format(seekPosition));
                                            }
                                    else
                                            {
                                            seekBar.setProgress(0);
                                            setCurrentTime("0:00");
                                            }

                                    int duration = audioService.getDuration();
                                    if(duration != -1)
                                            {
                                            setTotalTime(TimeFormatter.format(duration));
                                            }
                                    else
                                            {
                                            setTotalTime("0:00");
                                            }

                                    // Only a playing service schedules progressUpdater, which
                                    // keeps reposting itself each second until isPlaying turns
                                    // false.
                                    boolean playing = audioService.isPlaying();
                                    if(playing)
                                            {
                                            seekBar.postDelayed(progressUpdater, 1000);
                                            }
                                    }
                            else
                                    {
                                    seekBar.setProgress(0);
                                    }

                            // A fresh listener is installed on each call; only the last one stays
                            // attached.
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                            {
                                            @Override
                                            public void onStartTrackingTouch(SeekBar p_SeekBar)
                                                    {
                                                    return;
                                                    }

                                            @Override
                                            public void onProgressChanged(SeekBar p_SeekBar,
                                                                            int p_intProgress,
                                                                            boolean p_booFromUser)
                                                    {
                                                    // Only user drags seek; setProgress calls from the
                                                    // updaters also reach this callback and are ignored
                                                    // here, so position updates never feed back into
                                                    // seeks.
                                                    if(p_booFromUser)
                                                            {
                                                            if(audioService != null)
                                                                    {
                                                                    // The label follows the thumb in any case, but the
                                                                    // seek itself is sent only while the service holds
                                                                    // this playlist.
                                                                    if(isPlayingCurrentPlaylist())
                                                                            {
                                                                            audioService.seekTo(p_intProgress);
                                                                            }

                                                                    setCurrentTime(TimeFormatter.format(p_intProgress));
                                                                    }
                                                            }

                                                    return;
                                                    }

                                            @Override
                                            public void onStopTrackingTouch(SeekBar p_SeekBar)
                                                    {
                                                    return;
                                                    }
                                            });

                            updatePlayPauseButtons(audioService.isPlaying());
                            }
                    else
                            {
                            // When another list, or nothing, is playing, the bar is disabled and
                            // all labels reset. The current-time label stops blinking.
                            seekBar.setEnabled(false);
                            seekBar.setProgress(0);

                            updatePlayPauseButtons(false);
                            setCurrentTime("0:00");
                            setTotalTime("0:00");
                            setTrackTitle(getString(R.string.no_track));
                            stopTimeBlink();

                            // The rows are redrawn so no row keeps a playing mark once the service
                            // moved to another list.
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if(adapter != null)
                                {
                                adapter.notifyDataSetChanged();
                                }
                            }
                    }

            return;
            }

        /**
         * SHUFFLE keeps the indicator's current drawable and only applies the active tint;
         * SEQUENTIAL and any other value reset the shuffle icon with the inactive tint.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
                {
                ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
                if(indicator != null)
                        {
                        switch(shuffleMode)
                                {
                                case SEQUENTIAL:
                                        {
                                        int color = inactiveColor;
                                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                        break;
                                        }

                                case SHUFFLE:
                                        {
                                        int color = activeColor;
                                        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                        break;
                                        }

                                default:
                                        {
                                        int color = inactiveColor;
                                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                        break;
                                        }
                                }
                        }

                return;
                }

        /**
         * Each repeat mode picks an icon and tint: OFF the plain repeat icon in the inactive tint,
         * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
                {
                ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
                if(indicator != null)
                        {
                        switch(repeatMode)
                                {
                                case OFF:
                                        {
                                        int color = inactiveColor;
                                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                        break;
                                        }

                                case ONE_TRACK:
                                        {
                                        int color = activeColor;
                                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                        break;
                                        }

                                case ALL_TRACKS:
                                        {
                                        int color = activeColor;
                                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                                        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                        break;
                                        }

                                default:
                                        {
                                        int color = inactiveColor;
                                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                                        break;
                                        }
                                }
                        }

                return;
                }

        /**
         * Applies a repeat mode to the service and to the activity's list, updates the indicator
         * and stores the name under REPEAT_MODE, where currentRepeatMode reads it back. A null or
         * empty message, as the options menu passes, suppresses the toast.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
                {
                if(audioService != null)
                        {
                        audioService.setRepeatMode(repeatMode);
                        }

                if(playlist != null)
                        {
                        playlist.repeatMode = repeatMode;
                        }

                updateRepeatIndicator(repeatMode);

                SharedPreferences prefs = getPrefs();
                if(prefs != null)
                        {
                        SharedPreferences.Editor editor = prefs.edit();
                        if(editor != null)
                                {
                                editor.putString("REPEAT_MODE", repeatMode.name());
                                editor.commit();
                                }
                        }

                if(message != null && message.length() > 0)
                        {
                        showToast(message);
                        }

                return;
                }

        /**
         * Applies a shuffle mode to the activity's list and to the service's list, reshuffling
         * when switching on. The service's list is reshuffled only when there is no activity list
         * or hasSameOrder reports its order differs from the activity's. The mode is stored under
         * PLAYLIST_MODE and the indicator updated; a null or empty message skips the toast.
         */
        private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
                {
                if(playlist != null)
                        {
                        playlist.shuffleMode = shuffleMode;

                        if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                            {
                            playlist.shuffle();
                            }
                        }

                Playlist servicePlaylist = null;

                if(audioService != null)
                        {
                        servicePlaylist = audioService.getPlaylist();
                        }

                if(servicePlaylist != null)
                        {
                        servicePlaylist.shuffleMode = shuffleMode;

                        if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                            {
                            if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                                    {
                                    servicePlaylist.shuffle();
                                    }
                            }
                        }

                updateShuffleIndicator(shuffleMode);

                SharedPreferences prefs = getPrefs();
                if(prefs != null)
                        {
                        SharedPreferences.Editor editor = prefs.edit();
                        if(editor != null)
                                {
                                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                                editor.commit();
                                }
                        }

                if(message != null && message.length() > 0)
                        {
                        showToast(message);
                        }

                return;
                }

        /**
         * Ignores null or empty text. The toast is created once with empty text and then reused,
         * its text replaced before each show.
         */
        private void showToast(String text)
                {
                if(text != null && text.length() > 0)
                        {
                        if(toast == null)
                                {
                                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                                }

                        if(toast != null)
                                {
                                toast.setText(text);
                                toast.show();
                                }
                        }

                return;
                }

        /**
         * One listener serves both buttons, so callers switch on the which argument; a cancel such
         * as the back key goes to the cancel listener instead.
         */
        private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                DialogInterface.OnCancelListener onCancelListener)
                {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setMessage(message).
                        setPositiveButton(android.R.string.ok, onClickListener).
                        setNegativeButton(android.R.string.cancel, onClickListener).
                        setOnCancelListener(onCancelListener);

                AlertDialog alert = builder.create();
                alert.show();

                return;
                }

        /**
         * Derives the tints for the controls. -1 means no primary colour was supplied, so the
         * toolbar theme's primary text colour is used when the theme resolves, and the old
         * activeColor otherwise. inactiveColor starts equal to activeColor and becomes the theme's
         * secondary text colour when a toolbar theme exists. Buttons and labels get the active
         * tint, the shuffle and repeat indicators the inactive one until their update methods
         * recolour them.
         */
        private void applyToolbarColors(int primaryColor)
                {
                if(primaryColor == -1)
                        {
                        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                                                    R.attr.toolbar_theme);
                        if(toolbarTheme != 0)
                                {
                                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                                activeColor = primaryColor;
                                }
                        }
                else
                        {
                        activeColor = primaryColor;
                        }

                inactiveColor = activeColor;

                int toolbarTheme = ThemeUtils.resolveResourceId(this,
                                                R.attr.toolbar_theme);
                if(toolbarTheme != 0)
                        {
                        inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
                        }

                ImageView imageView = (ImageView)findViewById(R.id.play);
                if(imageView != null)
                        {
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        }

                imageView = (ImageView)findViewById(R.id.pause);
                if(imageView != null)
                        {
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        }

                TextView textView = (TextView)findViewById(R.id.track_title);
                if(textView != null)
                        {
                        textView.setTextColor(activeColor);
                        }

                textView = (TextView)findViewById(R.id.time_current);
                if(textView != null)
                        {
                        textView.setTextColor(activeColor);
                        }

                imageView = (ImageView)findViewById(R.id.prev);
                if(imageView != null)
                        {
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        }

                imageView = (ImageView)findViewById(R.id.next);
                if(imageView != null)
                        {
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        }

                imageView = (ImageView)findViewById(R.id.indicator_shuffle);
                if(imageView != null)
                        {
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        }

                imageView = (ImageView)findViewById(R.id.indicator_repeat);
                if(imageView != null)
                        {
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        }

                textView = (TextView)findViewById(R.id.time_total);
                if(textView != null)
                        {
                        textView.setTextColor(activeColor);
                        }

                return;
                }

        /**
         * Selects a row and asks the service to play it. The index is stored in the playlist
         * first, then the item is fetched through the adapter, so an index the adapter cannot
         * resolve stops here with only the selection changed; without a bound service nothing is
         * sent either. The play intent doubles as the bind intent when the service is not bound
         * yet, otherwise the controls refresh at once.
         */
        private void playTrack(int index)
                {
                if(playlist != null)
                    {
                    playlist.setCurrentIndex(index);
                    }

                // The adapter is fetched without a null check on the recycler, so this must not
                // run before onCreate.
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                AudioItem item = null;

                if(adapter != null)
                    {
                    item = adapter.getItem(index);
                    }

                if(item != null)
                    {
                    if(audioService != null)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        // Each explicit track choice goes through setAutoPlay(false) before the play
                        // request.
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                        i.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX",
                                index);
                        startService(i);

                        // Clearing the cached title view makes the next setTrackTitle look it up
                        // again.
                        trackTitleView = null;

                        // When this bind completes, onServiceConnected refreshes the controls.
                        if(!serviceBound)
                            {
                            serviceBinding = true;
                            bindService(i,
                                        playerConnection,
                                    Context.BIND_AUTO_CREATE);
                            }
                        else
                            {
                            updateNowPlaying();
                            }
                        }
                    }

                return;
                }

        // Brings the service's playlist in line with a newly loaded one, keeping the current track.
        private void syncServicePlaylist(Playlist newPlaylist)
                {
                // Nothing happens without a bound service or a new list; when the service holds no
                // list, the new one is handed over directly below.
                if(audioService != null && newPlaylist != null)
                        {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if(servicePlaylist != null)
                                {
                                Playlist.prepare();

                                // Callers assign playlist = newPlaylist before calling, so this
                                // compares the service's list with the new one; an altogether
                                // different playlist makes the method return and the service keeps
                                // its own list.
                                if(!servicePlaylist.isIdentical(playlist))
                                        {
                                        if(!servicePlaylist.isSamePlaylist(newPlaylist))
                                                {
                                                return;
                                                }

                                        // The service's index is reused while its slot still holds
                                        // the playing item; otherwise the playing item is searched
                                        // in the new list, first with indexOf and then by uri. A
                                        // service index of -1 with a playing item whose uri sits
                                        // at row 5 of the new list gives 5. No playing item gives
                                        // -1, leaving the new list's selection alone.
                                        int index = servicePlaylist.getCurrentIndex();
                                        if(index == -1 ||
                                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                                audioService.getCurrentItem()))
                                                {
                                                AudioItem item = audioService.getCurrentItem();
                                                if(item != null)
                                                        {
                                                        index = newPlaylist.indexOf(item);
                                                        if(index == -1)
                                                                {
                                                                index = newPlaylist.indexOfUri(item.uri);
                                                                }
                                                        }
                                                else
                                                        {
                                                        index = -1;
                                                        }
                                                }

                                        if(newPlaylist.isValidIndex(index))
                                                {
                                                newPlaylist.setCurrentIndex(index);
                                                }
                                        }

                                // The service's playback state is copied onto the new list before
                                // the list is handed over.
                                newPlaylist.playbackState = audioService.getState();
                                }

                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                        }

                return;
                }

        /**
         * True only with a bound cache service, a non-empty file name and an existing file at the
         * path the cache service returns for it.
         */
        private boolean cachedFileExists(String fileName)
                {
                return cacheService != null && fileName != null && fileName.length() > 0 &&
                    new File(cacheService.getFilePath(fileName)).exists();
                }

        /**
         * Connection used by both onStart and playTrack. On connect it stores the service,
         * refreshes the controls, resumes a blink while paused, reconciles the two playlists and
         * runs any pending autoplay; on disconnect only serviceBound is cleared.
         */
        private ServiceConnection playerConnection = new ServiceConnection()
            {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder)
                {
                // The binder exposes the service through serviceReference; the cast expects the
                // bound service to be an AudioService.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                updateNowPlaying();

                if(audioService != null)
                    {
                    // A service that is paused on this playlist gets the blinking time label
                    // straight away, as the Paused broadcast would have done.
                    if(isPlayingCurrentPlaylist())
                        {
                        if(audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                            {
                            if(blinkTimer != null)
                                {
                                blinkTimer.start();
                                }
                            }
                        }
                    }

                if(playlist != null && audioService != null)
                        {
                        // An empty service receives the activity's list. When the service already
                        // holds the same playlist, the activity adopts the service's instance and
                        // points the adapter at it, so both share one object; a different
                        // non-empty list is left alone.
                        Playlist pl = audioService.getPlaylist();
                        if(pl == null || pl.size() == 0)
                                {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                }
                        else
                                {
                                if(playlist.isSamePlaylist(pl))
                                        {
                                        playlist = pl;
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);

                                        PlaylistAdapter a = (PlaylistAdapter)
                                                        recycler.getAdapter();
                                        if(a != null)
                                                {
                                                a.setPlaylist(pl);
                                                }
                                        }
                                }

                        // Autoplay waits for the bind. The intent's track wins over startPlayback,
                        // and both are cleared after one use. Playback starts only if the service
                        // is stopped, or paused on a different playlist.
                        boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                        if(autoPlayTrack >= 0)
                                {
                                if(canAutoPlay)
                                        playTrack(autoPlayTrack);

                                autoPlayTrack = -1;
                                startPlayback = false;
                                }
                        else
                                {
                                if(startPlayback)
                                        {
                                        if(canAutoPlay)
                                                playTrack(0);

                                        startPlayback = false;
                                        }
                                }
                        }

                // Indicators are redrawn from the mode getters, which read preferences first.
                updateShuffleIndicator(currentShuffleMode());
                updateRepeatIndicator(currentRepeatMode());

                return;
                }

            @Override
            public void onServiceDisconnected(ComponentName className)
                {
                serviceBound = false;

                return;
                }
            };

        /**
         * On connect it selects the shared cache file, calls mergeAndDelete with this screen's
         * cache file name and starts a CacheSyncTask to reconcile the rows with the cache; a
         * disconnect clears the bound flag and pendingLoader.
         */
        private ServiceConnection cacheConnection = new ServiceConnection()
            {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder)
                {
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio144444_cache.dat");

                cacheSyncTask = new CacheSyncTask();
                // The task reaches the activity's fields through this reference, so it must be set
                // before execute.
                cacheSyncTask.activity = Audio144444.this;
                cacheSyncTask.execute();

                return;
                }

            @Override
            public void onServiceDisconnected(ComponentName className)
                {
                cacheBound = false;
                pendingLoader = null;

                return;
                }
            };

        /**
         * Returns audio_event, the type lower-cased with an _event suffix.
         */
        private static String eventName()
                {
                String name = "Audio";
                name = name.toLowerCase() + "_event";

                return name;
                }

        /**
         * Runnable driven by the BlinkController: each run hides or shows the current-time label
         * by blinkVisible and flips the flag, so starting from false the first run hides it. It is
         * started while paused and stopped by stopTimeBlink.
         */
        private BlinkController blinkTimer = new BlinkController(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        if(currentTimeView != null)
                            {
                            int visibility = View.INVISIBLE;

                            if(blinkVisible)
                                {
                                visibility = View.VISIBLE;
                                }

                            currentTimeView.setVisibility(visibility);
                            blinkVisible = !blinkVisible;
                            }

                        return;
                        }
                    });

        /**
         * Posted on the seek bar every second while the service plays; it copies the position into
         * the bar and label and reposts itself only while isPlaying holds, so the chain ends by
         * itself on pause or stop.
         */
        private Runnable progressUpdater = new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        if(audioService != null)
                            {
                            if(seekBar != null)
                                {
                                int seekPosition = audioService.getCurrentPosition();
                                if(seekPosition != -1)
                                    {
                                    seekBar.setProgress(seekPosition);
                                    setCurrentTime(TimeFormatter.format(seekPosition));
                                    }
                                else
                                    {
                                    seekBar.setProgress(seekPosition);
                                    setCurrentTime("0:00");
                                    }

                                if(audioService.isPlaying())
                                    {
                                    seekBar.postDelayed(progressUpdater, 1000);
                                    }
                                }
                            }

                        return;
                        }
                    };

        /**
         * Receives the playback service's local broadcasts. Every broadcast is dropped unless the
         * service holds this playlist, so playback of another list never touches these controls.
         */
        public class AudioServiceReceiver extends BroadcastReceiver
            {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                String action = intent.getAction();

                if(!isPlayingCurrentPlaylist())
                        {
                        return;
                        }

                if("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED".equals(action))
                    {
                    String state = intent.getStringExtra(
                        "com.welneto.bhagavatam.hindi.extra.STATE");
                    intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

                    // valueOf on the STATE extra throws if the extra is missing or not a
                    // PlaybackState name.
                    switch(AudioService.PlaybackState.valueOf(state))
                        {
                        // Preparing shows the pause button, stops any blink and resets the
                        // position to 0:00 before the track starts.
                        case Preparing:
                            {
                            if(audioService != null)
                                {
                                setTrackTitle(audioService.getNowPlayingText());
                                }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if(seekBar != null)
                                {
                                seekBar.setProgress(0);
                                }

                            setCurrentTime("0:00");
                            break;
                            }

                        case Playing:
                            {
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                            }

                        // Stopped resets the position and shows play; a title other than no_track
                        // is blanked rather than replaced.
                        case Stopped:
                            {
                            if(seekBar == null)
                                {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }

                            if(seekBar != null)
                                {
                                seekBar.setProgress(0);
                                }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                    {
                                    setTrackTitle("");
                                    }

                            break;
                            }

                        // Paused shows play and starts the blink on the current-time label.
                        case Paused:
                            {
                            updatePlayPauseButtons(false);

                            if(blinkTimer != null)
                                {
                                blinkTimer.start();
                                }

                            break;
                            }

                        default:
                            {
                            break;
                            }
                        }

                    // Rows are redrawn after every state change so their per-row state follows the
                    // service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                else
                    if("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED".equals(action))
                        {
                        if(seekBar != null)
                            {
                            // A missing position extra is read as 0.
                            int seekPosition = intent.getIntExtra(
                                "com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                            }
                        }
                    else
                        if("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                            {
                            String title = intent.getStringExtra(
                                "com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT");

                            // An empty text becomes no_track; a real text is blanked when the
                            // service is stopped and a title other than no_track is on screen,
                            // matching the Stopped handling above.
                            if(title == null || title.length() == 0)
                                    {
                                    title = getString(R.string.no_track);
                                    }
                            else
                                {
                                if(audioService != null &&
                                    audioService.getState() ==
                                    AudioService.PlaybackState.Stopped)
                                    {
                                    if(statusText != null &&
                                        !statusText.equals(getString(R.string.no_track)))
                                            {
                                            title = "";
                                            }
                                    }
                                }

                            setTrackTitle(title);
                            }
                        else
                            if("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED".equals(action))
                                {
                                }
                            else
                                if("com.welneto.bhagavatam.hindi.broadcast.ERROR".equals(action))
                                    {
                                    // An error message replaces the title; a broadcast without one
                                    // leaves the title as it is.
                                    String messageText = intent.getStringExtra(
                                        "com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE");
                                    if(messageText != null)
                                        {
                                        setTrackTitle(messageText);
                                        }
                                    }

                return;
                }
            }

        public class AudioCacheServiceReceiver extends BroadcastReceiver
            {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                return;
                }
            }

        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED install the list the manager
         * published through its static getter, NOT_LOADED falls back to expansion, and ERROR stops
         * the refresh animation only for expansion failures.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
                {
                @Override
                public void onReceive(Context context, Intent intent)
                    {
                    String action = intent.getAction();
                    boolean playing = true;

                    if("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                            {
                            // playing becomes false when there is no service or the service holds
                            // another non-null playlist; when it stays true the service is
                            // therefore non-null, which the setPlaylist call below relies on.
                            if(audioService == null ||
                                (audioService.getPlaylist() != null &&
                                    !audioService.getPlaylist().isSamePlaylist(playlist)))
                                    {
                                    playing = false;
                                    }

                            // The stored modes are read before the list is replaced and then
                            // written onto the new list, so a reload keeps the user's shuffle and
                            // repeat settings.
                            Playlist.RepeatMode repeatMode = currentRepeatMode();
                            Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                            Playlist pl = Audio144444_PlaylistManager.getCurrentPlaylist();
                            if(pl != null)
                                {
                                playlist = pl;
                                playlist.repeatMode = repeatMode;
                                playlist.shuffleMode = shuffleMode;

                                // The service's list is aligned first, so refreshList and
                                // updateNowPlaying see the service's current track already mapped
                                // into the new list.
                                syncServicePlaylist(playlist);

                                refreshList();
                                updateShuffleIndicator(currentShuffleMode());
                                updateRepeatIndicator(currentRepeatMode());
                                // The freshly loaded list is saved back through the manager
                                // straight away.
                                savePlaylist();

                                if(playing)
                                        {
                                        audioService.setPlaylist(playlist);
                                        audioService.startIndex = 0;
                                        }

                                updateNowPlaying();

                                // A service paused on this list gets the blinking time label again
                                // after the controls were rebuilt.
                                if(audioService != null && isPlayingCurrentPlaylist() &&
                                    audioService.getState() == AudioService.PlaybackState.Paused)
                                        {
                                        if(blinkTimer != null)
                                                {
                                                blinkTimer.start();
                                                }
                                        }
                                }
                            }
                        else
                                {
                                // No stored list could be loaded, so the list is rebuilt by
                                // expansion.
                                if("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                                        {
                                        startExpandService();
                                        }
                                else
                                        {
                                        if("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                                                {
                                                if(audioService == null ||
                                                    (audioService.getPlaylist() != null &&
                                                        !audioService.getPlaylist().isSamePlaylist(playlist)))
                                                        {
                                                        playing = false;
                                                        }

                                                Playlist.RepeatMode repeatMode = currentRepeatMode();
                                                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                                                Playlist pl = Audio144444_PlaylistManager.getCurrentPlaylist();
                                                if(pl != null)
                                                        {
                                                        playlist = pl;
                                                        playlist.repeatMode = repeatMode;
                                                        playlist.shuffleMode = shuffleMode;

                                                        syncServicePlaylist(playlist);

                                                        refreshList();
                                                        updateShuffleIndicator(currentShuffleMode());
                                                        updateRepeatIndicator(currentRepeatMode());

                                                        if(playing)
                                                                {
                                                                audioService.setPlaylist(playlist);
                                                                audioService.startIndex = 0;
                                                                }
                                                        }

                                                // The animation stops whether or not the manager
                                                // published a list.
                                                stopRefreshAnimation();
                                                }
                                        else
                                                {
                                                if("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                                                        {
                                                        }
                                                else
                                                        {
                                                        if("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.ERROR".equals(action))
                                                                {
                                                                String statusValue = intent.getStringExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.STATUS");

                                                                if(statusValue != null)
                                                                        {
                                                                        // STATUS names a PlaylistStatus; only an expansion
                                                                        // error stops the animation, since only expansion
                                                                        // starts it here.
                                                                        PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                                                                        switch(status)
                                                                                {
                                                                                case ERROR_SAVING:
                                                                                case ERROR_LOADING:
                                                                                        {
                                                                                        break;
                                                                                        }

                                                                                case ERROR_EXPANDING:
                                                                                        {
                                                                                        stopRefreshAnimation();
                                                                                        break;
                                                                                        }

                                                                                default:
                                                                                        {
                                                                                        break;
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }

                    return;
                    }
                }

        public class SetRingtoneReceiver extends BroadcastReceiver
            {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                String action = intent.getAction();
                if("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET".equals(action))
                    {
                    }
                else
                    if("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR".equals(action))
                        {
                        }

                return;
                }
            }

        /**
         * Dispatches long-press entries: the group id picks the action and the item id is the row
         * index set in onItemContextMenu. Every listed group returns true whether or not its
         * action ran; unknown groups and an item id of -1 go to the base class.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item)
                {
                int index = item.getItemId();

                if(index != -1)
                        {
                        boolean done = false;

                        switch(item.getGroupId())
                                {
                                // Play track and select track behave the same here: select the row
                                // and play it.
                                case 14:
                                case 15:
                                        {
                                        playTrack(index);

                                        eventName();
                                        getActivityTitleForAnalytics();
                                        done = true;
                                        break;
                                        }

                                // The play/pause entry sends the pause action, and only when the
                                // row is the service's current track in this playlist.
                                case 16:
                                        {
                                        if(audioService != null &&
                                            playlist != null)
                                                {
                                                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                                                if(isCurrent && playlist.isCurrentIndex(index))
                                                        {
                                                        audioService.startIndex = 0;
                                                        audioService.setAutoPlay(false);

                                                        Intent i = new Intent(audioService.getPauseAction(),
                                                                        null, this, audioService.getClass());
                                                        startService(i);
                                                        }
                                                }

                                        done = true;
                                        break;
                                        }

                                // Stop follows the same rule: only the service's current row in
                                // this playlist is stopped.
                                case 17:
                                        {
                                        if(audioService != null &&
                                            playlist != null)
                                                {
                                                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                                                if(isCurrent && playlist.isCurrentIndex(index))
                                                        {
                                                        audioService.startIndex = 0;
                                                        audioService.setAutoPlay(false);

                                                        Intent i = new Intent(audioService.getStopAction(),
                                                                        null, this, audioService.getClass());
                                                        startService(i);
                                                        }
                                                }

                                        done = true;
                                        break;
                                        }

                                // Replay seeks the current track to 0 and resets its stored cache
                                // progress; for any other row only the cache progress is reset,
                                // which needs a bound cache service.
                                case 18:
                                        {
                                        if(audioService != null && playlist != null)
                                                {
                                                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                                                if(isCurrent && playlist.isCurrentIndex(index))
                                                        {
                                                        audioService.startIndex = 0;
                                                        audioService.setAutoPlay(false);
                                                        audioService.seekTo(0);

                                                        if(cacheService != null)
                                                            {
                                                            cacheService.setItemProgress(
                                                                playlist.getUrl(index), 0);
                                                            }

                                                            done = true;
                                                        }
                                                else
                                                        {
                                                        if(cacheService != null)
                                                            {
                                                            cacheService.setItemProgress(
                                                                playlist.getUrl(index), 0);

                                                            done = true;
                                                            }
                                                        }

                                                // The rows are redrawn only when something was
                                                // reset.
                                                if(done)
                                                        {
                                                        RecyclerView.Adapter adapter = recycler.getAdapter();
                                                        if(adapter != null)
                                                                {
                                                                adapter.notifyDataSetChanged();
                                                                done = true;
                                                                }
                                                        }
                                                }

                                        break;
                                        }

                                // Play now downloads the track through the cache and plays it when
                                // done. A PLAY intent for the playback service, with track index,
                                // playlist id, manager prefix and title, is wrapped in a
                                // PendingIntent under a fresh request code from RequestCodes.next,
                                // so PendingIntents for different tracks are kept apart even
                                // though they share action and component. It also carries a second
                                // PendingIntent wrapping the manager's load intent for the
                                // playlist file.
                                case 11:
                                        {
                                        if(playlist != null)
                                            {
                                            AudioItem trackItem = playlist.getItem(index);

                                            if(trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream())
                                                {
                                                    int intentReqCode = RequestCodes.next();
                                                    Playlist trackPlaylist = playlist;
                                                    String title = trackItem.title;

                                                    Intent intentToSend = new Intent("com.welneto.bhagavatam.hindi.audio.action.PLAY",
                                                            null, this,
                                                            AudioService.class);
                                                    intentToSend.putExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", index);
                                                    intentToSend.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);

                                                    if(trackPlaylist != null)
                                                        {
                                                        intentToSend.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID", trackPlaylist.id);
                                                        }

                                                    intentToSend.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Audio144444_PlaylistManager.getActionPrefix());

                                                    if(title != null && !title.isEmpty())
                                                            {
                                                            intentToSend.putExtra("com.welneto.bhagavatam.hindi.extra.TITLE", title);
                                                            }

                                                    Intent loadIntent = Audio144444_PlaylistManager.createLoadIntent(this, "Audio144444_playlist.json");

                                                    intentToSend.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                                    PendingIntent playIntent = PendingIntent.getService(this,
                                                                                                        intentReqCode, intentToSend, 0);
                                                    if(playIntent != null)
                                                        {
                                                        // A bound cache service downloads directly with the
                                                        // pending play intent; without one, the same request
                                                        // goes out as a DOWNLOAD intent with autoplay
                                                        // extras.
                                                        if(cacheService != null)
                                                            {
                                                            cacheService.download(trackItem.uri, false, true, playIntent);
                                                            }
                                                        else
                                                            {
                                                            Intent cacheDownload = new Intent(
                                                                "com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);
                                                            cacheDownload.putExtra(
                                                                "com.welneto.bhagavatam.hindi.extra.FROM_URI", trackItem.uri);
                                                            cacheDownload.putExtra(
                                                                "com.welneto.bhagavatam.hindi.extra.AUTOPLAY", true);
                                                            cacheDownload.putExtra(
                                                                "com.welneto.bhagavatam.hindi.extra.AUTOPLAY_INTENT", playIntent);
                                                            startService(cacheDownload);
                                                            }

                                                        eventName();
                                                        getActivityTitleForAnalytics();
                                                        }
                                                    else
                                                        {
                                                        Toast.makeText(this,
                                                            R.string.error_unable_to_start_audio_service,
                                                            Toast.LENGTH_LONG).show();
                                                        }

                                                    done = true;
                                                }
                                            }

                                        break;
                                        }

                                // Download only: the same checks as play now, without autoplay.
                                case 12:
                                        {
                                        if(playlist != null)
                                            {
                                            AudioItem trackItem = playlist.getItem(index);

                                            if(trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream())
                                                {
                                                if(cacheService != null)
                                                    {
                                                    cacheService.downloadItem(trackItem.uri);
                                                    done = true;
                                                    }
                                                else
                                                    {
                                                    Intent cacheDownload = new Intent(
                                                        "com.welneto.bhagavatam.hindi.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                                    cacheDownload.putExtra(
                                                        "com.welneto.bhagavatam.hindi.extra.FROM_URI", trackItem.uri);
                                                    cacheDownload.putExtra(
                                                        "com.welneto.bhagavatam.hindi.extra.AUTOPLAY", false);
                                                    startService(cacheDownload);
                                                    done = true;
                                                    }
                                                }
                                            }

                                        break;
                                        }

                                // Delete removes the track's cache entry, directly through the
                                // bound cache service or by a DELETE intent.
                                case 19:
                                        {
                                        if(playlist != null)
                                            {
                                            AudioItem trackItem = playlist.getItem(index);

                                            if(trackItem != null)
                                                {
                                                if(cacheService != null)
                                                    {
                                                    cacheService.deleteItem(trackItem.uri);
                                                    done = true;
                                                    }
                                                else
                                                    {
                                                    Intent cacheDelete = new Intent(
                                                        "com.welneto.bhagavatam.hindi.AudioCache.action.DELETE",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                                    cacheDelete.putExtra(
                                                        "com.welneto.bhagavatam.hindi.extra.FROM_URI", trackItem.uri);
                                                    startService(cacheDelete);
                                                    done = true;
                                                    }
                                                }
                                            }

                                        break;
                                        }

                                // Cancel needs the bound cache service; without one nothing
                                // happens.
                                case 13:
                                        {
                                        if(playlist != null && cacheService != null)
                                            {
                                            AudioItem trackItem = playlist.getItem(index);

                                            if(trackItem != null)
                                                {
                                                cacheService.cancelDownload(trackItem.uri);
                                                done = true;
                                                }
                                            }

                                        break;
                                        }

                                // Share sends plain text built by describeTrack, or listening to
                                // the app name when that text is empty; a missing item or playlist
                                // shows a toast instead.
                                case 4:
                                        {
                                        Intent i = null;

                                        if(showShareOption)
                                            {
                                            if(playlist != null)
                                                {
                                                AudioItem trackItem = playlist.getItem(index);
                                                if(trackItem != null)
                                                        {
                                                        String description = describeTrack(trackItem);

                                                        if(description.length() == 0)
                                                                {
                                                                description = getString(R.string.listening_to,
                                                                    AppInfo.getName(this, appIndex));
                                                                }

                                                        i = new Intent(Intent.ACTION_SEND);
                                                        i.setType("text/plain");
                                                        i.putExtra(Intent.EXTRA_TEXT, description);
                                                        }
                                                else
                                                        {
                                                        Toast.makeText(this,
                                                                            R.string.error_could_not_get_selected_item,
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                        }
                                                }
                                            else
                                                {
                                                Toast.makeText(this,
                                                                    R.string.error_no_playlist,
                                                                    Toast.LENGTH_LONG)
                                                                    .show();
                                                }

                                            if(i != null)
                                                {
                                                startActivity(i);

                                                done = true;
                                                }
                                            }

                                        break;
                                        }

                                // Set-as entries first secure write-settings access, then storage
                                // permission, before setAsRingtone runs; the row index waits in
                                // pendingItemIndex across the dialogs.
                                case 1:
                                        {
                                        if(showRingtoneOption)
                                            {
                                            if(canWriteSettings())
                                                {
                                                setAsWithStorage(REQUEST_CODE_SET_AS_RINGTONE, index);
                                                }
                                            else
                                                {
                                                requestWriteSettings(REQUEST_CODE_SET_AS_RINGTONE, index);
                                                }

                                            done = true;
                                            }

                                        break;
                                        }

                                case 2:
                                        {
                                        if(showNotificationOption)
                                            {
                                            if(canWriteSettings())
                                                {
                                                setAsWithStorage(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, index);
                                                }
                                            else
                                                {
                                                requestWriteSettings(REQUEST_CODE_SET_AS_NOTIFICATION_SOUND, index);
                                                }

                                            done = true;
                                            }

                                        break;
                                        }

                                case 3:
                                        {
                                        if(showAlarmOption)
                                            {
                                            if(canWriteSettings())
                                                {
                                                setAsWithStorage(REQUEST_CODE_SET_AS_ALARM_SOUND, index);
                                                }
                                            else
                                                {
                                                requestWriteSettings(REQUEST_CODE_SET_AS_ALARM_SOUND, index);
                                                }

                                            done = true;
                                            }

                                        break;
                                        }

                                // Track info stores the item and opens the progress dialog, whose
                                // onPrepareDialog starts the metadata fetch.
                                case 6:
                                        {
                                        if(playlist != null)
                                            {
                                            AudioItem trackItem = playlist.getItem(index);
                                            if(trackItem != null)
                                                {
                                                trackItem.source.isLiveStream();
                                                pendingItem = trackItem;
                                                showDialog(DIALOG_GET_TRACK_INFO);
                                                done = true;
                                                }
                                            }

                                        break;
                                        }

                                default:
                                        {
                                        return super.onContextItemSelected(item);
                                        }
                                }
                        }
                else
                        {
                        return super.onContextItemSelected(item);
                        }

                return true;
                }

        /**
         * Sets up the controls, the list and the playlist source. Saved state restores the
         * track-info dialog fields and flags, and the launching intent may carry an AutoPlayTrack
         * index. Expandable lists are loaded through the playlist manager unless it is already
         * busy; non-expandable ones are built from resource arrays at once.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
                {
                super.onCreate(savedInstanceState);

                // The local broadcaster is fetched here because onStart registers all receivers
                // with it.
                broadcaster = LocalBroadcastManager.getInstance(this);

                setToolbarTitle(R.string.Audio144444_activity_title);

                ViewStub triggerView = (ViewStub)findViewById(R.id.music_controls);
                if(triggerView != null)
                        {
                        // The stub is replaced by the music controls layout; NO_ID (-1) as the
                        // inflated id lets the inflated root keep the id from its own layout.
                        triggerView.setLayoutResource(R.layout.music_controls);
                        triggerView.setInflatedId(-1);
                        View inflatedView = triggerView.inflate();
                        if(inflatedView == null)
                                {
                                triggerView.setVisibility(View.GONE);
                                }
                        }

                if(playButton == null)
                        {
                        playButton = (ImageButton)findViewById(R.id.play);
                        }
                if(playButton != null)
                        {
                        playButton.setOnClickListener(this);
                        }
                if(pauseButton == null)
                        {
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                        }
                if(pauseButton != null)
                        {
                        pauseButton.setOnClickListener(this);
                        }

                ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
                if(imageButton != null)
                        {
                        imageButton.setOnClickListener(this);
                        }

                imageButton = (ImageButton)findViewById(R.id.next);
                if(imageButton != null)
                        {
                        imageButton.setOnClickListener(this);
                        }

                imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
                if(imageButton != null)
                        {
                        imageButton.setOnClickListener(this);
                        }

                imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
                if(imageButton != null)
                        {
                        imageButton.setOnClickListener(this);
                        }

                // The recycler must exist in the layout; several methods use it without a null
                // check.
                recycler = (RecyclerView)findViewById(R.id.recycler);
                recycler.setHasFixedSize(true);

                layoutManager = new LinearLayoutManager(this);
                recycler.setLayoutManager(layoutManager);

                if(appIndex == -1)
                    {
                    appIndex = AppInfo.getNameResId(this);
                    }

                boolean playlistPendingLoad = false;

                if(savedInstanceState != null)
                    {
                    showingTrackInfo =
                            savedInstanceState.getBoolean("ShowingTrackInfo");
                    // An open track-info dialog, or an info request still pending, marks a
                    // restore; the load below then sends a max age of 0 instead of one day.
                    playlistPendingLoad = showingTrackInfo;

                    lastHtml =
                            savedInstanceState.getString("LastBad7Html");

                    pendingItem =
                            (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                    if(pendingItem != null)
                        {
                        playlistPendingLoad = true;
                        }

                    trackTitle =
                            savedInstanceState.getString("TrackInfoTitle");
                    trackAlbum =
                        savedInstanceState.getString("TrackInfoAlbum");
                    trackArtist =
                        savedInstanceState.getString("TrackInfoArtist");
                    trackYear =
                        savedInstanceState.getString("TrackInfoYear");
                    trackShoutcast =
                            savedInstanceState.getString("TrackInfoShoutcast");
                    trackDescription =
                            savedInstanceState.getString("TrackInfoDescription");
                    trackInfoScrollY =
                            savedInstanceState.getInt("TrackInfoScrollY", 0);
                    statusText =
                            savedInstanceState.getString("StatusText");
                    if(statusText != null)
                            {
                            // The restored title is shown at once so the controls do not flash
                            // empty before the service connects.
                            setTrackTitle(statusText);
                            }
                    progressRunning =
                        savedInstanceState.getBoolean("StartProgressWhenActionReady");
                    refreshNeeded =
                        savedInstanceState.getBoolean("NeedRefreshAction");
                    playlistExpandable =
                        savedInstanceState.getBoolean("PlaylistIsExpandable");
                    }

                boolean fromNotification = false;
                Intent intent = getIntent();
                if(intent != null)
                    {
                    // -1 means no explicit track; any other value is played once the service is
                    // bound and the list is ready.
                    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                    fromNotification = intent.getBooleanExtra("fromNotification", false);
                    }

                // Fresh launches autoplay from track 0; recreations and notification launches do
                // not.
                startPlayback = savedInstanceState == null && !fromNotification;

                // While the manager is already loading, no new load is sent; its broadcast will
                // deliver the list.
                if(!Audio144444_PlaylistManager.isLoading(this))
                        {
                        playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Audio144444_track_types,
                                    R.array.Audio144444_track_files);
                        if(playlistExpandable)
                                {
                                refreshNeeded = true;

                                boolean getWebInfo = false;

                                if(!showingTrackInfo && !playlistPendingLoad)
                                        {
                                        getWebInfo = true;
                                        }

                                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, sent as the
                                // MAX_AGE_MILLISECS extra when no track-info restore is in
                                // progress.
                                long maxAge = 0;
                                if(getWebInfo)
                                        {
                                        maxAge = 24 * 60 * 60 * 1000;
                                        }

                                Intent i = new Intent("com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.action.LOAD",
                                                            null, this,
                                                            Audio144444_PlaylistManager.class);
                                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.FILENAME",
                                                        "Audio144444_playlist.json");
                                i.putExtra("com.welneto.bhagavatam.hindi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        maxAge);
                                startService(i);
                                }
                        else
                                {
                                // Non-expandable: the list is expanded synchronously from the four
                                // resource arrays, given the stored modes and the class name as
                                // id, and shown at once; autoplay then waits for the service
                                // connection.
                                Playlist.PlaylistExpander pe =
                                    new Playlist.PlaylistExpander(this);

                                pe.name = "Audio144444/playlist_607591_492409_144444";

                                Playlist.PlaylistExpander loaded = pe.expand(this,
                                            R.array.Audio144444_track_files,
                                            R.array.Audio144444_track_titles,
                                            R.array.Audio144444_track_descriptions,
                                            R.array.Audio144444_track_types);
                                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                                loaded.shuffleMode = currentShuffleMode();
                                loaded.repeatMode = currentRepeatMode();
                                loaded.playlistId = this.getClass().getName();

                                playlist = loaded.build();

                                refreshList();
                                }
                        }
                    else
                        {
                        // Only a fresh create decides expandability here; after recreation the
                        // saved flags are kept.
                        if(savedInstanceState == null)
                                {
                                playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio144444_track_types,
                                            R.array.Audio144444_track_files);
                                refreshNeeded = playlistExpandable;
                                }

                        // A running expansion gets its animation back, deferred until the menu
                        // exists.
                        if(Audio144444_PlaylistManager.isExpanding(this))
                                {
                                startRefreshAnimation();
                                }
                        }

                // Hardware volume keys adjust the music stream on this screen.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                findViewById(R.id.contentAdLayout);

                AdManager.loadAds();

                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if(display != null)
                    {
                    displayRotation = display.getRotation();
                    }

                // -1 asks applyToolbarColors to derive the tints from the toolbar theme until a
                // swatch arrives.
                applyToolbarColors(-1);

                return;
                }

        /**
         * Inflates the options menu, forces the share action into the toolbar when enabled, and
         * keeps the refresh item only for expandable lists, starting its animation when one was
         * deferred.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
                {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);

                if(showShareAction)
                    {
                    MenuItem item = menu.findItem(R.id.share);
                    if(item != null)
                            {
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            if(item != null)
                                    {
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                    item.setIcon(R.drawable.ic_share_black_24dp);
                                    }
                            }
                    }
                else
                    {
                    menu.removeItem(R.id.share);
                    }

                if(refreshNeeded)
                        {
                        refreshItem = menu.findItem(R.id.refresh);
                        if(progressRunning)
                                {
                                startRefreshAnimation();
                                }
                        }
                else
                        {
                        refreshItem = null;
                        menu.removeItem(R.id.refresh);
                        }

                return super.onCreateOptionsMenu(inflater, menu, false);
                }

        @Override
        public void onDelayedAdLoad()
                {
                super.onDelayedAdLoad();

                findViewById(R.id.contentAdLayout);

                AdManager.loadAds();

                return;
                }

        /**
         * Handles the options menu. Shuffle items do not set handled, so after applying the mode
         * the item is also passed to the base class and its result returned; repeat items count as
         * handled only when a playlist exists.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
                {
                boolean handled = false;
                switch(item.getItemId())
                    {
                    case R.id.goto_current_track:
                        {
                        // The go-to-current-track entry only shows a toast here.
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                        break;
                        }

                    // The scroll position is saved first so the rebuilt list returns to it in
                    // refreshList.
                    case R.id.refresh:
                        {
                        saveListState();
                        startExpandService();

                        eventName();
                        getActivityTitleForAnalytics();

                        handled = true;
                        break;
                        }

                    case R.id.share:
                        {
                        String description = "";

                        // Share text prefers what the service is playing when it has a track and
                        // its text is not no_track, with remote items adding their uri. Without a
                        // track, the activity's current row is described instead.
                        if(audioService != null && audioService.hasTrack())
                            {
                            String title = audioService.getNowPlayingText();
                            if(title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                                    {
                                    description = getString(R.string.listening_to, title);
                                    }

                            AudioItem playingItem = audioService.getCurrentItem();
                            if(playingItem != null)
                                {
                                boolean isRemote = playingItem.isRemote();
                                if(isRemote)
                                    {
                                    if(description.length() > 0)
                                        {
                                        description += " ";
                                        }

                                    description += playingItem.uri;
                                    }
                                }
                            }
                        else
                            {
                            if(playlist != null && playlist.getCurrentIndex() != -1)
                                    {
                                    description = describeTrack(playlist.getCurrentItem());
                                    }
                            }

                        // Falls back to listening to the app name when nothing else produced text.
                        if(description.length() == 0)
                                {
                                description = getString(R.string.listening_to,
                                    AppInfo.getName(this, appIndex));
                                }

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, description);
                        startActivity(i);
                        handled = true;
                        break;
                        }

                    case R.id.stop:
                        {
                        if(audioService != null)
                                {
                                Intent i = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                startService(i);
                                }
                        handled = true;
                        break;
                        }

                    case R.id.repeat_mode_all:
                        {
                        if(playlist != null)
                                {
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                                handled = true;
                                }
                        break;
                        }

                    case R.id.repeat_mode_off:
                        {
                        if(playlist != null)
                                {
                                setRepeatMode(Playlist.RepeatMode.OFF, null);

                                handled = true;
                                }
                        break;
                        }

                    case R.id.repeat_mode_single:
                        {
                        if(playlist != null)
                                {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                                handled = true;
                                }
                        break;
                        }

                    case R.id.shuffle_mode_on:
                        {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                        break;
                        }

                    case R.id.shuffle_mode_off:
                        {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        break;
                        }

                    default:
                        break;
                    }

                if(!handled)
                        {
                        boolean result = super.onOptionsItemSelected(item);
                        if(result)
                                {
                                return true;
                                }
                        else
                                {
                                return false;
                                }
                        }

                return true;
                }

        /**
         * Checks the submenu entries matching the stored modes; any shuffle mode other than
         * SEQUENTIAL checks on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
            {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if(item != null)
                {
                SubMenu subMenu = item.getSubMenu();
                if(subMenu != null)
                    {
                    int subId = R.id.shuffle_mode_off;
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                    if(shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                        {
                        subId = R.id.shuffle_mode_on;
                        }

                    MenuItem subItem = subMenu.findItem(subId);
                    if(subItem != null)
                        {
                        subItem.setChecked(true);
                        }
                    }
                }

            item = menu.findItem(R.id.repeat_mode);
            if(item != null)
                {
                SubMenu subMenu = item.getSubMenu();
                if(subMenu != null)
                    {
                    int subId = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = currentRepeatMode();

                    switch(repeatMode)
                        {
                        case ONE_TRACK:
                            {
                            subId = R.id.repeat_mode_single;
                            break;
                            }

                        case ALL_TRACKS:
                            {
                            subId = R.id.repeat_mode_all;
                            break;
                            }

                        default:
                            {
                            break;
                            }
                         }

                    MenuItem subItem = subMenu.findItem(subId);
                    if(subItem != null)
                        {
                        subItem.setChecked(true);
                        }
                    }
                }

            return super.onPrepareOptionsMenu(menu);
            }

        /**
         * Saves the scroll position and playback index each time the screen leaves the foreground.
         */
        @Override
        protected void onPause()
                {
                super.onPause();

                saveListState();

                retainingInstance = false;

                return;
                }

        /**
         * Ads are resumed on restart only for expandable lists.
         */
        @Override
        protected void onRestart()
            {
            super.onRestart();

            if(playlistExpandable)
                {
                AdManager.resume();
                }

            return;
            }

        /**
         * Marks that an instance is being retained across a configuration change before the base
         * class builds the retained object.
         */
        @Override
        public Object onRetainCustomNonConfigurationInstance()
                {
                retainingInstance = true;
                return super.onRetainCustomNonConfigurationInstance();
                }

        @Override
        protected void onResume()
                {
                super.onResume();
                return;
                }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
                {
                super.onRestoreInstanceState(savedInstanceState);
                return;
                }

        /**
         * Saves the track-info dialog state and the refresh and title flags under the keys
         * onCreate reads back. The scroll offset is read from the dialog only while it is showing;
         * otherwise none is stored and onCreate falls back to 0.
         */
        @Override
        public void onSaveInstanceState(Bundle outState)
                {
                super.onSaveInstanceState(outState);

                if(pendingItem != null)
                    {
                    outState.putParcelable("GettingTrackInfo", pendingItem);
                    }

                outState.putString("LastBad7Html", lastHtml);

                outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

                if(showingTrackInfo && trackInfoView != null)
                        {
                        View sv = trackInfoView.findViewById(R.id.scrollview);
                        if(sv != null)
                            {
                            trackInfoScrollY = sv.getScrollY();

                            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                            }
                        }

                outState.putString("TrackInfoTitle", trackTitle);
                outState.putString("TrackInfoAlbum", trackAlbum);
                outState.putString("TrackInfoArtist", trackArtist);
                outState.putString("TrackInfoYear", trackYear);
                outState.putString("TrackInfoShoutcast", trackShoutcast);
                outState.putString("TrackInfoDescription", trackDescription);
                outState.putBoolean("StartProgressWhenActionReady", progressRunning);
                outState.putBoolean("NeedRefreshAction", refreshNeeded);
                outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
                outState.putString("StatusText", statusText);

                return;
                }

        /**
         * Return from the system write-settings screen: when access is now granted and a request
         * is still pending it continues with the storage step, otherwise the request is dropped.
         * Every request code then also reaches the base class.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
            {
            switch(requestCode)
                {
                case REQUEST_CODE_WRITE_SETTINGS:
                    {
                    if(canWriteSettings())
                        {
                        if(pendingType != -1 && pendingItemIndex != -1)
                                {
                                setAsWithStorage(pendingType, pendingItemIndex);
                                }
                        }
                    else
                        {
                        pendingType = -1;
                        pendingItemIndex = -1;
                        }

                    break;
                    }
                }

            super.onActivityResult(requestCode, resultCode, data);

            return;
            }

        @Override
        public void onBackPressed()
                {
                super.onBackPressed();
                return;
                }

        /**
         * Cancels a running metadata fetch and drops the pending item and the service reference;
         * unbinding already happened in onStop.
         */
        @Override
        protected void onDestroy()
                {
                if(metadataTask != null)
                    {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    }
                pendingItem = null;

                audioService = null;
                super.onDestroy();

                return;
                }

    /**
     * Creates the two managed dialogs. The track-info dialog inflates its view into trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach it; closing it clears showingTrackInfo.
     * The progress dialog cancels the metadata task when the user dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        switch(id)
            {
            case DIALOG_TRACK_INFO:
                {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                        {
                                        showingTrackInfo = false;
                                        }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                        {
                                        showingTrackInfo = false;
                                        }
                                })
                        .create();
                }

            case DIALOG_GET_TRACK_INFO:
                {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                                {
                                if(metadataTask != null)
                                        {
                                        metadataTask.cancel(true);
                                        metadataTask = null;
                                        pendingItem = null;
                                        // Removing rather than dismissing makes the next
                                        // showDialog create the progress dialog anew.
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                }
                        });
                return dialog;
                }

            default:
                return super.onCreateDialog(id);
            }
        }

    /**
     * Runs before each showing. For the info dialog it fills the texts, hiding each optional
     * section (heading, line and text) when its value is empty. For the progress dialog it starts
     * the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        switch(id)
            {
            case DIALOG_TRACK_INFO:
                {
                if(showingTrackInfo && trackInfoView != null)
                    {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                        {
                        String value = trackTitle;
                        // A missing title is replaced by track_has_no_title rather than hidden, so
                        // the dialog always has a first line.
                        if(value == null || value.length() == 0)
                                {
                                value = getString(R.string.track_has_no_title);
                                }

                        textView.setText(value);
                        }

                    View viewToHideOrShow = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackArtist != null && trackArtist.length() > 0)
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.VISIBLE);
                            }

                        if(artistLine != null)
                            {
                            artistLine.setVisibility(View.VISIBLE);
                            }

                        if(textView != null)
                            {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.GONE);
                            }

                        if(artistLine != null)
                            {
                            artistLine.setVisibility(View.GONE);
                            }

                        if(textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }
                        }

                    viewToHideOrShow = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackAlbum != null && trackAlbum.length() > 0)
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.VISIBLE);
                            }

                        if(albumLine != null)
                            {
                            albumLine.setVisibility(View.VISIBLE);
                            }

                        if(textView != null)
                            {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.GONE);
                            }

                        if(albumLine != null)
                            {
                            albumLine.setVisibility(View.GONE);
                            }

                        if(textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }
                        }

                    viewToHideOrShow = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackYear != null && trackYear.length() > 0)
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.VISIBLE);
                            }

                        if(yearLine != null)
                            {
                            yearLine.setVisibility(View.VISIBLE);
                            }

                        if(textView != null)
                            {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.GONE);
                            }

                        if(yearLine != null)
                            {
                            yearLine.setVisibility(View.GONE);
                            }

                        if(textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }
                        }

                    viewToHideOrShow = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackShoutcast != null && trackShoutcast.length() > 0)
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.VISIBLE);
                            }

                        if(shoutcastLine != null)
                            {
                            shoutcastLine.setVisibility(View.VISIBLE);
                            }

                        if(textView != null)
                            {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.GONE);
                            }

                        if(shoutcastLine != null)
                            {
                            shoutcastLine.setVisibility(View.GONE);
                            }

                        if(textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }
                        }

                    viewToHideOrShow = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackDescription != null && trackDescription.length() > 0)
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.VISIBLE);
                            }

                        if(descriptionLine != null)
                            {
                            descriptionLine.setVisibility(View.VISIBLE);
                            }

                        if(textView != null)
                            {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null)
                                {
                                // The scroll is posted so it happens after the text has been laid
                                // out; trackInfoScrollY comes from the saved state or is 0 for a
                                // new dialog.
                                scroll.post(new Runnable()
                                            {
                                            @Override
                                            public void run()
                                                {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        }
                    else
                        {
                        if(viewToHideOrShow != null)
                            {
                            viewToHideOrShow.setVisibility(View.GONE);
                            }

                        if(descriptionLine != null)
                            {
                            descriptionLine.setVisibility(View.GONE);
                            }

                        if(textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }
                        }
                    }

                break;
                }

            case DIALOG_GET_TRACK_INFO:
                {
                final AudioItem item = pendingItem;
                if(item != null)
                        {
                        boolean isLive = item.source.isLiveStream();

                        if(isLive)
                                {
                                // A live source is fetched only when its uri differs from
                                // lastHtml, the url of the last failed fetch; a source that failed
                                // before gets empty metadata at once.
                                if(isNewSource(item.uri))
                                        {
                                        pendingItem = item;

                                        StreamInfoTask.DownloadListener onGetInfoCompleteCallback =
                                                new LiveInfoListener(Audio144444.this, item);

                                        StreamInfoTask streamInfo = new StreamInfoTask(onGetInfoCompleteCallback);
                                        metadataTask = streamInfo;
                                        streamInfo.execute(item.uri);
                                        }
                                else
                                        {
                                        showTrackInfo(item, StreamMetadata.empty());
                                        }
                                }
                        else
                                {
                                pendingItem = item;

                                // File and asset fetches share one callback that shows the tags
                                // for this item.
                                InfoCallback fileInfoCallback =
                                        new InfoCallback()
                                                {
                                                @Override
                                                public void onTrackInfo(TrackInfo fileInfo)
                                                        {
                                                        showTrackInfo(item, fileInfo);
                                                        return;
                                                        }
                                                };

                                if(item.isAsset())
                                        {
                                        AssetInfoTask assetInfo = new AssetInfoTask(fileInfoCallback);
                                        metadataTask = assetInfo;
                                        try
                                                {
                                                // Assets are opened under the playlist folder when
                                                // it is set: folder audio and uri a.mp3 give
                                                // audio/a.mp3.
                                                String fileName = item.uri;
                                                String folder = playlist.folder;
                                                String actualFilePath = fileName;

                                                if(folder != null && !"".equals(folder))
                                                        {
                                                        actualFilePath = folder + "/" + fileName;
                                                        }

                                                AssetFileDescriptor afd =
                                                    getAssets().openFd(actualFilePath);
                                                assetInfo.execute(afd);
                                                }
                                        catch(IOException e)
                                                {
                                                e.printStackTrace();

                                                metadataTask = null;
                                                pendingItem = null;

                                                if(handler != null)
                                                        {
                                                        handler.post(new Runnable()
                                                            {
                                                            @Override
                                                            public void run()
                                                                {
                                                                showTrackInfo(item, TrackInfo.empty());
                                                                }
                                                            });
                                                        }
                                                }
                                        }
                                else
                                        {
                                        FileInfoTask fileInfo = new FileInfoTask(fileInfoCallback);
                                        metadataTask = fileInfo;
                                        fileInfo.execute(item.uri);
                                        }
                                }
                        }
                else
                        {
                        // Prepared without a pending item: the reset runnable removes the progress
                        // dialog and shows an error toast.
                        if(handler != null)
                                {
                                final Audio144444 activity = Audio144444.this;
                                handler.post(new TrackInfoResetRunnable(activity));
                                }
                        }

                break;
                }
            }

        return;
        }

    /**
     * Storage permission answer for a set-as request, identified by a request code equal to its
     * type. A grant runs setAsRingtone for the pending row; the pending request is cleared
     * afterwards in every case, including a denial or another code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                               String[] permissions,
                               int[] grantResults)
        {
        switch(requestCode)
            {
            case REQUEST_CODE_SET_AS_RINGTONE:
                {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                        }

                break;
                }

            case REQUEST_CODE_SET_AS_NOTIFICATION_SOUND:
                {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }

                break;
                }

            case REQUEST_CODE_SET_AS_ALARM_SOUND:
                {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                        }

                break;
                }

            default:
                {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
                }
            }

        pendingType = -1;
        pendingItemIndex = -1;

        return;
        }

    /**
     * Binds the playback service with a START intent unless a bind is done or in progress, binds
     * the cache service, and registers the three local receivers. updateNowPlaying runs now with
     * whatever service reference is held, and again in onServiceConnected.
     */
    @Override
    protected void onStart()
        {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
            {
            serviceBinding = true;
            Intent i = new Intent("com.welneto.bhagavatam.hindi.audio.action.START", null,
                                  this, AudioService.class);
            i.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }

        if(!cacheBound)
            {
            // The return value tells whether the bind request was accepted, not whether the
            // service is connected yet.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
            }

        if(audioServiceReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter(
                "com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
            intentFilter.
                addAction("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.
                addAction("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            intentFilter.
                addAction("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED");
            intentFilter.
                addAction("com.welneto.bhagavatam.hindi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                {
                broadcaster.registerReceiver(audioServiceReceiver,
                                                                            intentFilter);
                }
            }

        if(ringtoneReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.welneto.bhagavatam.hindi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welneto.bhagavatam.hindi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                {
                broadcaster.registerReceiver(ringtoneReceiver,
                                                        intentFilter);
                }
            }

        if(playlistReceiver == null)
                {
                IntentFilter intentFilter = new IntentFilter(
                    "com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction(
                    "com.welneto.bhagavatam.hindi.Audio144444.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if(playlistReceiver != null)
                    {
                    broadcaster.registerReceiver(playlistReceiver, intentFilter);
                    }
                }

        // Runs after the receivers are registered, so no state broadcast between the refresh and
        // registration is missed by the screen.
        updateNowPlaying();

        return;
        }

        /**
         * Mirrors onStart. The expandable list is saved unless the manager is already saving; the
         * cache sync is cancelled; both services are unbound and the receivers unregistered;
         * cached views are dropped and the refresh animation stopped.
         */
        @Override
        protected void onStop()
                {
                super.onStop();

                if(playlistExpandable)
                        {
                        if(Audio144444_PlaylistManager.isSaving(this))
                                {
                                }
                        else
                                {
                                savePlaylist();
                                }
                        }

                if(cacheSyncTask != null)
                    {
                    cacheSyncTask.cancel(true);
                    cacheSyncTask = null;
                    }

                // A bind still in progress is unbound too, and both flags are cleared so onStart
                // binds again.
                if(serviceBound || serviceBinding)
                    {
                    unbindService(playerConnection);
                    serviceBound = false;
                    serviceBinding = false;
                    }

                if(cacheBound)
                    {
                    unbindService(cacheConnection);
                    cacheBound = false;
                    pendingLoader = null;
                    }

                if(audioServiceReceiver != null)
                    {
                    broadcaster.unregisterReceiver(audioServiceReceiver);
                    audioServiceReceiver = null;
                    }

                if(ringtoneReceiver != null)
                    {
                    broadcaster.unregisterReceiver(ringtoneReceiver);
                    ringtoneReceiver = null;
                    }

                if(playlistReceiver != null)
                    {
                    broadcaster.unregisterReceiver(playlistReceiver);
                    playlistReceiver = null;
                    }

                trackTitleView = null;
                seekBar = null;

                stopRefreshAnimation();

                return;
                }

        /**
         * -1 means no swatch; otherwise the swatch paints the control box. The primary colour goes
         * on to applyToolbarColors in both cases.
         */
        @Override
        protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
                {
                if(swatchColor != -1)
                        {
                        this.swatchColor = swatchColor;

                        LinearLayout controlBox = (LinearLayout)findViewById(R.id.music_controls);
                        if(controlBox != null)
                                {
                                controlBox.setBackgroundColor(this.swatchColor);
                                }
                        }

                applyToolbarColors(primaryColor);

                return;
                }

    @Override
    protected void onUserLeaveHint()
        {
        return;
        }

    @Override
    protected void setContentView()
        {
        // Screen layout used when the base activity sets the content view.
        setContentView(R.layout.audio_main);
        return;
        }

    /**
     * Runs once per class load: enables the screen and creates the shared parent checker.
     */
    static
            {
            enabled = true;
            parentChecker = new AndromoActivity.ParentChecker();
            }

    private static boolean enabled;
    private LocalBroadcastManager broadcaster;
    /**
     * Menu flags as initialised: the three set-as entries off, share in the context menu and as a
     * toolbar action on; onItemContextMenu, onContextItemSelected and onCreateOptionsMenu read
     * them.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Track index from the launching intent; -1 when none was given or after it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Set-as request codes, also used as runtime permission request codes; the write-settings
     * activity request uses the separate code 50.
     */
    private static final int REQUEST_CODE_SET_AS_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_AS_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Track-info dialog state, saved in onSaveInstanceState and restored in onCreate so an open
     * dialog survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Running metadata fetch, cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched; saved as a parcelable across recreation, and a non-null
     * value marks the restore as pending in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Url of the last live source whose metadata fetch failed with code -1 or -3, written by
     * LiveInfoListener; volatile, so a write from any thread is seen by isNewSource.
     */
    volatile String lastHtml;

    /**
     * Shows live-stream metadata. The task and pending item are cleared at once, and the dialog
     * work is posted to the handler. A song title, if any, goes below the item title after two
     * line separators, and status, listeners, peak, maximum and bitrate fill the stream section,
     * one per line. Empty metadata leaves only the item title.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
            {
            metadataTask = null;
            pendingItem = null;

            if(handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            removeDialog(DIALOG_GET_TRACK_INFO);

                            String meta = "";

                            // Compared by reference with the shared empty instance.
                            if(metadata != null && metadata != StreamMetadata.empty())
                                    {
                                    String lineSep = System.getProperty("line.separator");

                                    if(metadata.getSongTitle().length() > 0)
                                            {
                                            trackTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                                            }
                                    else
                                            {
                                            trackTitle = item.title;
                                            }

                                    // Any non-zero online value reads as online.
                                    String status = getString(metadata.online != 0 ? R.string.metadata_status_online
                                                          : R.string.metadata_status_offline);
                                    String listeners = getString(R.string.metadata_current_listeners,
                                                              metadata.currentListeners,
                                                              metadata.uniqueListeners);
                                    String peakListeners = getString(R.string.metadata_peak_listeners,
                                                              metadata.peakListeners);
                                    String maxListeners = getString(R.string.metadata_max_listeners,
                                                           metadata.maxListeners);
                                    String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                                    meta =
                                        status + lineSep + listeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
                                    }
                            else
                                    {
                                    trackTitle = item.title;
                                    }

                            trackShoutcast = meta;
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewSource(item.uri);

                            return;
                            }
                        });
                    }

            return;
            }

    /**
     * False for a null source, otherwise true unless it equals lastHtml. After a fetch of uri U
     * failed with -1, lastHtml is U and isNewSource(U) is false.
     */
    private boolean isNewSource(String source)
            {
            boolean isNewSource = false;

            if(source != null)
                    {
                    isNewSource = !source.equals(lastHtml);
                    }

            return isNewSource;
            }

    /**
     * Shows file tag info. Tag values win when non-empty, otherwise the playlist item's title,
     * artist, album and year fill in; empty info uses the item fields for all four. The stream
     * section is cleared.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo fileInfo)
            {
            metadataTask = null;
            pendingItem = null;

            if(handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            removeDialog(DIALOG_GET_TRACK_INFO);

                            boolean noArtist = false;
                            boolean noAlbum = false;
                            boolean noYear = false;

                            if(fileInfo != null && fileInfo != TrackInfo.empty())
                                    {
                                    if(fileInfo.title != null &&
                                        fileInfo.title.length() > 0)
                                            {
                                            trackTitle = fileInfo.title;
                                            }
                                    else
                                            {
                                            trackTitle = item.title;
                                            }

                                    // artist, album and year must not be null here,
                                    // since length() is called on them directly.
                                    if(fileInfo.artist.length() > 0)
                                            {
                                            trackArtist = fileInfo.artist;
                                            }
                                    else
                                            {
                                            noArtist = true;
                                            }

                                    if(fileInfo.album.length() > 0)
                                            {
                                            trackAlbum = fileInfo.album;
                                            }
                                    else
                                            {
                                            noAlbum = true;
                                            }

                                    if(fileInfo.year.length() > 0)
                                            {
                                            trackYear = fileInfo.year;
                                            }
                                    else
                                            {
                                            noYear = true;
                                            }
                                    }
                            else
                                    {
                                    trackTitle = item.title;
                                    noArtist = noAlbum = noYear = true;
                                    }

                            if(noArtist)
                                    {
                                    trackArtist = item.artist;
                                    }

                            if(noAlbum)
                                    {
                                    trackAlbum = item.album;
                                    }

                            if(noYear)
                                    {
                                    trackYear = item.year;
                                    }

                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            return;
                            }
                        });
                    }

            return;
            }

    /**
     * Callback for StreamInfoTask, holding the activity and the requested item, so a completed
     * fetch is shown for that item.
     */
    private static final class LiveInfoListener implements StreamInfoTask.DownloadListener
            {
            final Audio144444 owner;
            final AudioItem item;

            LiveInfoListener(Audio144444 audio, AudioItem item)
                    {
                    this.owner = audio;
                    this.item = item;
                    }

            @Override
            public final void onLoaded(StreamMetadata metadata)
                    {
                    owner.showTrackInfo(item, metadata);
                    }

            @Override
            public final void onError(String url, int errorCode)
                    {
                    // Codes -3 and -1 both record the url in lastHtml; every other error code is ignored.
                    switch(errorCode)
                            {
                            case -3:
                            case -1:
                                owner.lastHtml = url;
                            default:
                            }
                    }
            }

    /**
     * Posted when the progress dialog was prepared without a pending item.
     */
    private static final class TrackInfoResetRunnable implements Runnable
            {
            final Audio144444 owner;

            TrackInfoResetRunnable(Audio144444 audio)
                    {
                    this.owner = audio;
                    }

            @Override
            public final void run()
                    {
                    owner.removeDialog(DIALOG_GET_TRACK_INFO);
                    // Dialog 3 is removed first.
                    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
            }

    /**
     * Reconciles the cache entries of the current list with files on disk and with playback.
     * doInBackground reads the activity's fields from a background thread and updates the cache
     * service; onPostExecute, on the UI thread, redraws the rows when something changed and the
     * task was not cancelled. The loops check isCancelled between items so onStop can end a pass
     * early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
            {
            Audio144444 activity;

            @Override
            protected final void onPostExecute(Object result)
                    {
                    // doInBackground returns a boxed boolean, so this cast and the unboxing below
                    // hold.
                    Boolean changed = (Boolean)result;
                    if(!isCancelled())
                            {
                            if(changed.booleanValue())
                                    {
                                    if(activity.recycler != null)
                                            {
                                            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                                            if(adapter != null)
                                                    {
                                                    adapter.notifyDataSetChanged();
                                                    }
                                            }
                                    }
                            }

                    return;
                    }

            @Override
            protected final void onCancelled()
                    {
                    return;
                    }

            @Override
            protected final Object doInBackground(Object[] args)
                    {
                    boolean changed = false;
                    Playlist playlist = activity.playlist;

                    if(playlist != null && activity.cacheService != null)
                        {
                        // The cache settings are read once and used for the whole pass.
                        boolean keepCached = CacheSettings.isCacheEnabled();
                        boolean autoDownload = CacheSettings.isDownloadAllowed();

                        if(activity.audioService != null)
                                {
                                // same tells whether the service holds this list. When it does
                                // not, current is the empty item; isCurrent is only used together
                                // with same, so it has no effect then.
                                boolean same = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                                AudioItem current;
                                if(same)
                                {
                                    current = activity.audioService.getCurrentItem();
                                }
                                else
                                {
                                    current = AudioItem.empty();
                                }

                                int tracks = playlist.size();
                                for(int i = 0; i < tracks; i++)
                                    {
                                    if(isCancelled())
                                        {
                                        break;
                                        }

                                    AudioItem item = playlist.getItem(i);
                                    if(item != null)
                                            {
                                            String uri = item.uri;
                                            boolean isCurrent = item.isSameAs(current);
                                            if(activity.cacheService.hasItem(uri))
                                                {
                                                CacheItem ci = activity.cacheService.getItem(uri);

                                                // Pinned entries stay pinned only while caching is
                                                // on and their file exists; otherwise the pin is
                                                // dropped.
                                                if(ci.pinned)
                                                        {
                                                        if(!(keepCached && activity.cachedFileExists(ci.fileName)))
                                                                {
                                                                activity.cacheService.setItemFlag(uri, false);
                                                                changed = true;
                                                                }
                                                        }
                                                else
                                                        {
                                                        // An unpinned finished download is pinned when its
                                                        // file can be kept, or reset to NONE otherwise;
                                                        // either way the rows need redrawing.
                                                        if(ci.state == CacheItem.CacheState.DOWNLOADED)
                                                                {
                                                                if(keepCached && activity.cachedFileExists(ci.fileName))
                                                                        {
                                                                        activity.cacheService.setItemFlag(uri, true);
                                                                        }
                                                                else
                                                                        {
                                                                        activity.cacheService.setItemStatus(uri,
                                                                            CacheItem.CacheState.NONE);
                                                                        }

                                                                changed = true;
                                                                }
                                                        }

                                                CacheItem.CacheState state = ci.state;
                                                // Queued entries start downloading when
                                                // auto-download is allowed and the item is cacheable
                                                // and not live.
                                                if(autoDownload && (state == CacheItem.CacheState.QUEUED))
                                                        {
                                                        if(item.isCacheable() && !item.source.isLiveStream())
                                                                {
                                                                activity.cacheService.downloadItem(item.uri);
                                                                }
                                                        }
                                                else
                                                        {
                                                        // A playing or streaming mark on any entry other
                                                        // than the service's current one becomes STOPPED.
                                                        if(state == CacheItem.CacheState.PLAYING ||
                                                                state == CacheItem.CacheState.STREAMING)
                                                                {
                                                                if(!same || !isCurrent)
                                                                        {
                                                                        activity.cacheService.setItemStatus(uri,
                                                                            CacheItem.CacheState.STOPPED);

                                                                        changed = true;
                                                                        }
                                                                }
                                                        }
                                                }

                                            // The service's current item is marked STREAMING or
                                            // PLAYING while it plays and PAUSED while paused; a
                                            // stopped service leaves the mark as it was.
                                            if(same && isCurrent)
                                                    {
                                                    if(activity.audioService.isPlaying())
                                                            {
                                                            if(activity.audioService.isStreaming())
                                                                    {
                                                                    activity.cacheService.setItemStatus(uri,
                                                                        CacheItem.CacheState.STREAMING);
                                                                    }
                                                            else
                                                                    {
                                                                    activity.cacheService.setItemStatus(uri,
                                                                        CacheItem.CacheState.PLAYING);
                                                                    }

                                                            changed = true;
                                                            }
                                                    else
                                                            {
                                                            if(activity.audioService.isPaused())
                                                                    {
                                                                    activity.cacheService.setItemStatus(uri,
                                                                        CacheItem.CacheState.PAUSED);

                                                                    changed = true;
                                                                    }
                                                            }
                                                    }
                                            }
                                    }
                            }
                        else
                            {
                                // Without a bound playback service only the pinning rules run;
                                // continue skips entries needing no change, so changed is set only
                                // when an entry was updated.
                                int tracks = playlist.size();
                                for(int i = 0; i < tracks; i++)
                                    {
                                    if(isCancelled())
                                        {
                                        break;
                                        }

                                    AudioItem item = playlist.getItem(i);
                                    if(item != null)
                                            {
                                            String uri = item.uri;
                                            if(activity.cacheService.hasItem(uri))
                                                {
                                                CacheItem ci = activity.cacheService.getItem(uri);

                                                if(ci.pinned)
                                                        {
                                                        if(keepCached && activity.cachedFileExists(ci.fileName))
                                                                {
                                                                continue;
                                                                }

                                                        activity.cacheService.setItemFlag(uri, false);
                                                        }
                                                else
                                                        {
                                                        if(ci.state != CacheItem.CacheState.DOWNLOADED)
                                                                {
                                                                continue;
                                                                }

                                                        if(keepCached && activity.cachedFileExists(ci.fileName))
                                                                {
                                                                activity.cacheService.setItemFlag(uri, true);
                                                                }
                                                        else
                                                                {
                                                                activity.cacheService.setItemStatus(uri,
                                                                    CacheItem.CacheState.NONE);
                                                                }
                                                        }

                                                changed = true;
                                                }
                                            }
                                    }
                            }
                        }
                    else if(activity.playlist != null)
                        {
                        AudioCacheService service = activity.cacheService;
                        }

                    return changed;
                    }
            }
    }
