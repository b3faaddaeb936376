package com.welneto.bhagavatam.hindi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the items of the playlist it is handed. TODO: full implementation.
 */
public class AudioService extends Service
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int startIndex;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    public static void onPlaylistLoaded(Playlist loaded)
    {
    }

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
        return -1;
    }

    public int getDuration()
    {
        return -1;
    }

    public boolean hasTrack()
    {
        return false;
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

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming()
    {
        return false;
    }

    public String getNowPlayingText()
    {
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int millis)
    {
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
}
