package com.welneto.bhagavatam.hindi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the items of the playlist it is handed with a MediaPlayer: an asset track from the
 * playlist's folder, a track that the audio cache holds from its file, any other from its URL.
 * The screens bind it, send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and follow it
 * through its local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Offset in ms where the next track the service prepares starts. It is used once.
     */
    public int startIndex;

    /**
     * The running service, for the static hooks that the playlist managers call. Set in onCreate
     * and cleared in onDestroy, both on the main thread.
     */
    private static volatile AudioService instance;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;

    private MediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;
    private boolean streaming;
    private AudioItem loadedItem;
    private String nowPlayingText;

    // A PLAY for a playlist the service does not hold waits here until its manager loads it
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The channel id must match the one used in startPlayingNotification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_playback", name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.welneto.bhagavatam.hindi.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_ID");
            String title = intent.getStringExtra("com.welneto.bhagavatam.hindi.extra.TITLE");
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(index, title);
            } else {
                // The service holds no or another playlist: the manager loads the saved one and
                // hands it over through onPlaylistLoaded, which plays the index then.
                PendingIntent loadIntent = intent.getParcelableExtra("com.welneto.bhagavatam.hindi.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    pendingTitle = title;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException exc) {
                        pendingPlaylistId = null;
                    }
                }
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                boolean play = state != PlaybackState.Paused || autoPlay;
                playlist.previous();
                prepare(playlist.getCurrentIndex(), null, play);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                boolean play = state != PlaybackState.Paused || autoPlay;
                if (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                    prepare(playlist.getCurrentIndex(), null, play);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A LOAD finished. Called on a manager's worker thread, maybe with no service running.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex, service.pendingTitle);
                }
            }
        });
    }

    /**
     * An EXPAND finished; source is the playlist before expansion. The service keeps what it
     * plays: the screens hand it the expanded playlist when they get PLAYLIST_EXPANDED.
     */
    public static void onPlaylistExpanded(Playlist source)
    {
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction()
    {
        return "com.welneto.bhagavatam.hindi.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.welneto.bhagavatam.hindi.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.welneto.bhagavatam.hindi.audio.action.STOP";
    }

    public String getPreviousAction()
    {
        return "com.welneto.bhagavatam.hindi.audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return "com.welneto.bhagavatam.hindi.audio.action.NEXT";
    }

    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public boolean hasTrack()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int millis)
    {
        if (prepared) {
            player.seekTo(millis);
            Intent broadcast = new Intent("com.welneto.bhagavatam.hindi.broadcast.POSITION_CHANGED");
            broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.SEEK_POSITION", millis);
            sendLocalBroadcast(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or resumes it when it is the one paused. An index of -1 resumes
     * the paused track or plays the playlist's current one (the first when there is none).
     */
    private void play(int index, String title)
    {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && item.isSameAs(loadedItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    startWhenPrepared = true;
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            prepare(index, title, true);
        }
    }

    /**
     * Loads the track at index into a new player; it starts once prepared when start is set and
     * else waits paused.
     */
    private void prepare(int index, String title, boolean start)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        loadedItem = item;
        startWhenPrepared = start;
        nowPlayingText = title != null && title.length() > 0 ? title : item.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            String cachedPath = cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getFilePath(item.uri) : null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            sendLocalBroadcast(new Intent("com.welneto.bhagavatam.hindi.broadcast.TRACK_CHANGED"));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (Exception exc) {
            stop();
            sendError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The playlist's repeat and shuffle modes decide what comes next; false ends the playlist
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            prepare(playlist.getCurrentIndex(), null, true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        stop();
        sendError();
        return true;
    }

    private void pause()
    {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        loadedItem = null;
        streaming = false;
        if (nowPlayingText != null) {
            nowPlayingText = null;
            sendNowPlayingText();
        }
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state and tells the screens; the service enters the foreground when it plays and
     * leaves it when paused or stopped.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (newState == PlaybackState.Playing) {
            startPlayingNotification();
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent broadcast = new Intent("com.welneto.bhagavatam.hindi.broadcast.STATE_CHANGED");
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.STATE", newState.name());
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.PLAYER_TYPE", 0);
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.CURRENT_ITEM", getCurrentItem());
        sendLocalBroadcast(broadcast);
    }

    /**
     * The notification's tap reopens the screen that owns the playlist: its id is that screen's
     * class name.
     */
    private void startPlayingNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
            .setContentTitle(getNowPlayingText())
            .setContentText(getString(R.string.now_playing))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        Notification notification = builder.build();
        startForeground(R.id.audio_playback_notification, notification);
    }

    private void sendNowPlayingText()
    {
        Intent broadcast = new Intent("com.welneto.bhagavatam.hindi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendLocalBroadcast(broadcast);
    }

    private void sendError()
    {
        Intent broadcast = new Intent("com.welneto.bhagavatam.hindi.broadcast.ERROR");
        broadcast.putExtra("com.welneto.bhagavatam.hindi.extra.ERROR_MESSAGE", getString(R.string.audio_service_error_playing));
        sendLocalBroadcast(broadcast);
    }

    private void sendLocalBroadcast(Intent broadcast)
    {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }
}
