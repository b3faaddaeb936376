package com.welneto.bhagavatam.hindi;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's list of tracks with its cursor, play order and modes. Screens describe one with a
 * PlaylistExpander; the playlist managers expand and store it with PlaylistExpander and
 * PlaylistLoader.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC, MANUAL }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    String id;
    String title;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata that the playlist managers copy from the source playlist to its expansion
    String description, author, image, category, album, year, language, audioType, guid,
            baseUrl, urlSuffix, info, source, metadata;
    int firstTrack, lastTrack, startIndex, startPosition, flags;
    String[] trackStrings;
    int[] trackResIds;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public void shuffle()
    {
        // TODO
    }

    public void previous()
    {
        // TODO
    }

    public boolean advance(AdvanceMode mode)
    {
        // TODO
        return false;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other)
    {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other)
    {
        return other == this;
    }

    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        // TODO
        return false;
    }

    public static void prepare()
    {
    }

    /**
     * Describes a playlist (screens) or expands one (playlist managers) and builds it.
     */
    public static class PlaylistExpander
    {
        String name;
        String playlistId;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        String description, author, image, category, album, year, language, audioType, guid,
                baseUrl, urlSuffix, info, source, metadata;
        int firstTrack, lastTrack, startIndex, startPosition, flags;
        String[] trackStrings;
        int[] trackResIds;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            playlistId = id;
            name = title;
        }

        public PlaylistExpander expand(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            // TODO
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // TODO
            return this;
        }

        public Playlist build()
        {
            // TODO
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = name;
            return playlist;
        }

        public void cancel()
        {
        }

        public boolean isCancelled()
        {
            return false;
        }

        public boolean isRunning()
        {
            return false;
        }

        public boolean isPending()
        {
            return false;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
        }

        public void load(Context context, String filename) throws IOException
        {
            // TODO
            throw new java.io.FileNotFoundException(filename);
        }

        public Playlist read(Context context) throws IOException
        {
            // TODO
            return null;
        }

        public void save(Context context, String filename) throws IOException
        {
            // TODO
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }
    }
}
