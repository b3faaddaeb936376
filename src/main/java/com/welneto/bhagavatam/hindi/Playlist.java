/*
 * Holds a list of audio items, a cursor into it and the shuffle and repeat modes that shape how
 * the cursor moves. previous() and advance() step through a play order, which is either index
 * order or a stored random order made by shuffle(). PlaylistExpander gathers tracks from parallel
 * string arrays, fetching remote M3U files on a worker thread, and build() copies its fields into
 * a new Playlist. PlaylistLoader saves a playlist's identity, modes and items as JSON in private
 * app files and reads them back. Its state field reports progress, and once that state is
 * CANCELLED it stays CANCELLED.
 */
package com.welneto.bhagavatam.hindi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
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

    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * isSamePlaylist compares playlists by this id; a null id never matches anything.
     */
    String id;
    String title;
    /**
     * build() fills this from the title's part before its last '/': "Canto 1/Chapter 2" gives
     * "Canto 1", and a title without '/' gives null.
     */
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

    /**
     * Package-visible so the expander and the loader can add items directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item. setCurrentIndex does not check its argument, so getCurrentItem
     * returns null for any out-of-range index.
     */
    private int currentIndex = -1;
    // Item indexes in shuffled play order; made by shuffle()
    private List<Integer> shuffledOrder;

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

    /**
     * Returns the first item whose isSameAs accepts the argument, or -1 when none does.
     */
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
        // A null uri never matches and gives -1; with duplicate URIs the first one wins.
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The current item comes first, so the rest of the list follows
     * the one playing now.
     */
    public void shuffle()
    {
        // With 5 items and current index 2, the indexes 0, 1, 3 and 4 are shuffled and 2 is put in
        // front, giving for example [2, 4, 0, 3, 1].
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no valid current item, nothing was left out above and nothing is put in front, so
        // all indexes are shuffled.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    /**
     * The item indexes in the order they play: index order, or the shuffled order when shuffling.
     */
    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored order is reused so that repeated steps follow one sequence. It is made
            // again only when it is missing or the item count has changed.
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // Built anew on each call in ascending order, so the sequential order always matches the
        // current items.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves one step back in play order. Before the first item it wraps to the last when all
     * tracks repeat, and otherwise stays at the first.
     */
    public void previous()
    {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        // -1 when the cursor is not in the order, for example at -1 before playback. That case
        // falls to the last branch and lands on the first item.
        int position = order.indexOf(currentIndex);
        // With order [2, 4, 0] and current 4, the position is 1 and the cursor moves to 2. From 2,
        // ALL_TRACKS wraps to 0, and any other repeat mode stays on 2.
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            currentIndex = order.get(0);
        }
    }

    /**
     * Moves to the next item in play order. A track that ended (AUTOMATIC) with one track repeating
     * stays where it is. Past the last item it wraps to the first when all tracks repeat; otherwise
     * it returns false and leaves the cursor.
     */
    public boolean advance(AdvanceMode mode)
    {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        // A cursor outside the order jumps to the first item and counts as a move, even with one
        // track repeating.
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        // The repeat applies only to tracks that ended on their own; a MANUAL skip still moves on
        // under ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With order [0, 1, 2] and current 2, position + 1 is 3, which is not below 3. The step
        // wraps under ALL_TRACKS or else returns false.
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Only the same instance: another copy of the same items is not identical.
     */
    public boolean isIdentical(Object other)
    {
        return other == this;
    }

    /**
     * True only for the same instance, like isIdentical.
     */
    public boolean hasSameOrder(Playlist other)
    {
        return other == this;
    }

    /**
     * Whether any track of the arrays is a remote playlist file that a playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Walks only as far as the shorter array. Each type word is classified by sourceOf, so
        // only "playlist" counts.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistExpander.sourceOf(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    // Callers call this before each comparison; a Playlist holds nothing to prepare
    public static void prepare()
    {
    }

    /**
     * Describes a playlist (screens) or expands one (playlist managers) and builds it.
     */
    public static class PlaylistExpander
    {
        /**
         * build() makes this the playlist's title and derives the folder from it.
         */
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

        final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because expand() writes these on a worker thread while cancel(), isRunning()
         * and the others run on other threads.
         */
        private volatile boolean started, finished, failed, cancelled;
        /**
         * Set only while a playlist file is being fetched, so cancel() can disconnect it
         * mid-transfer.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves the id and name null, so a playlist built from this expander has a null id and
         * isSamePlaylist never matches it.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            playlistId = id;
            name = title;
        }

        /**
         * The kind of track that a word of the track-types arrays names.
         */
        static AudioItem.Source sourceOf(String type)
        {
            // The comparisons are exact. null, an unknown word or a different case all fall
            // through to FILE.
            if ("asset".equals(type)) {
                return AudioItem.Source.ASSET;
            } else if ("playlist".equals(type)) {
                return AudioItem.Source.PLAYLIST;
            } else if ("stream".equals(type)) {
                return AudioItem.Source.LIVE_STREAM;
            }
            return AudioItem.Source.FILE;
        }

        public PlaylistExpander expand(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            // The four arrays are read as parallel columns indexed by track.
            return expand(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * Adds the tracks. A remote playlist file is fetched and its entries take its place; this
         * blocks, so it runs on a worker thread. If one cannot be fetched or read, the expansion
         * fails and build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            started = true;
            try {
                // titles, descriptions and types must be at least as long as files. The loop stops
                // at the first failure or cancel. Items added before then stay in the list, but
                // build() returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Source source = sourceOf(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        try {
                            // A malformed playlist URL is also an IOException, so it fails the
                            // expansion in the same way.
                            addEntries(files[i], descriptions[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        // Any other kind of track is added as given, with its title and
                        // description taken from the arrays.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
            } finally {
                // Set in finally so that isRunning turns false even when an unchecked exception
                // escapes the loop.
                finished = true;
            }
            return this;
        }

        /**
         * Fetches an M3U playlist file and adds its entries as remote files, relative ones resolved
         * against the playlist's URL.
         */
        private void addEntries(String playlistUrl, String description) throws IOException
        {
            URL base = new URL(playlistUrl);
            List<String> lines = new ArrayList<String>();
            HttpURLConnection urlConnection = (HttpURLConnection) base.openConnection();
            // Published before the blocking response call, so a cancel from another thread can
            // break off the connect and read.
            connection = urlConnection;
            try {
                // cancel() sets the flag before it reads the connection. If it ran before the
                // connection was stored, this check catches it, and the method returns with no
                // entries after disconnecting in the finally block.
                if (cancelled) {
                    return;
                }
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + urlConnection.getResponseCode() + " for " + playlistUrl);
                }
                // The file is decoded as UTF-8; each line is trimmed, and blank lines are dropped.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        if (line.trim().length() > 0) {
                            lines.add(line.trim());
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a connection
                // that is finished.
                connection = null;
                urlConnection.disconnect();
            }

            // Each entry is titled by its #EXTINF line, else by its file name
            String title = null;
            for (String line : lines) {
                // "#EXTINF:123,Chapter 1" sets the pending title to "Chapter 1" for the next entry
                // line. Without a comma the title is null. Other '#' lines such as headers are
                // skipped and keep the pending title.
                if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    // Relative lines resolve against the playlist's URL: "b.mp3" in a list under
                    // directory a becomes a/b.mp3 on the same host, while absolute URLs pass
                    // through unchanged.
                    String uri = new URL(base, line).toString();
                    // Without a usable #EXTINF title, the last path segment of the resolved URI is
                    // used: ".../a/b.mp3" gives "b.mp3".
                    items.add(new AudioItem(uri, title != null && title.length() > 0 ? title
                            : uri.substring(uri.lastIndexOf('/') + 1), description, AudioItem.Source.FILE));
                    // Reset so that a title applies only to the one entry that follows it.
                    title = null;
                }
            }
        }

        /**
         * The playlist described, or null when the expansion failed or was cancelled.
         */
        public Playlist build()
        {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = name;
            playlist.folder = name != null && name.lastIndexOf('/') >= 0 ? name.substring(0, name.lastIndexOf('/')) : null;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.category = category;
            playlist.album = album;
            playlist.year = year;
            playlist.language = language;
            playlist.audioType = audioType;
            playlist.guid = guid;
            playlist.baseUrl = baseUrl;
            playlist.urlSuffix = urlSuffix;
            playlist.info = info;
            playlist.source = source;
            playlist.metadata = metadata;
            playlist.firstTrack = firstTrack;
            playlist.lastTrack = lastTrack;
            playlist.startIndex = startIndex;
            playlist.startPosition = startPosition;
            playlist.flags = flags;
            // The arrays are shared with the new playlist, not copied.
            playlist.trackStrings = trackStrings;
            playlist.trackResIds = trackResIds;
            // Copies the item references into the playlist's own list, so later changes to either
            // list do not affect the other.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Stops an expansion running on another thread, breaking off its download.
         */
        public void cancel()
        {
            cancelled = true;
            // Read once into a local because the worker thread may clear the field at any moment.
            HttpURLConnection urlConnection = connection;
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            // True from the start of expand() until it ends, whether it succeeded, failed or was
            // cancelled.
            return started && !finished;
        }

        public boolean isPending()
        {
            return !started;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a worker's updates are seen by callers polling isRunning and the
         * others.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by load() from the saved file's "timestamp", which save() writes as milliseconds
         * since the epoch.
         */
        long timestamp;

        /**
         * null with the no-argument constructor, so that form suits only load() and read(). save()
         * reads this playlist.
         */
        private final Playlist playlist;
        /**
         * Set by a successful load(); read() parses from it, so load() must succeed first.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            playlist = null;
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        // Moves to the next state unless the loader was cancelled
        private synchronized void setState(LoaderState newState)
        {
            // A cancelled loader keeps CANCELLED through any later RUNNING, DONE or FAILED.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file from the app's private files and its save time into timestamp.
         */
        public void load(Context context, String filename) throws IOException
        {
            setState(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            try {
                // A missing file raises FileNotFoundException, an IOException, which marks the
                // loader FAILED and is rethrown.
                FileInputStream in = context.openFileInput(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    char[] buffer = new char[4096];
                    int count;
                    // Cancellation is checked between reads of up to 4096 characters.
                    while ((count = reader.read(buffer)) != -1 && !isCancelled()) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load returns without parsing. json and timestamp keep their earlier
                // values, and the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without "timestamp" fails here with a JSONException, which is wrapped as
                // an IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot read " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        /**
         * Builds the playlist from the file that load() read.
         */
        public Playlist read(Context context) throws IOException
        {
            setState(LoaderState.RUNNING);
            Playlist loaded = new Playlist();
            try {
                // Missing keys give null; save() leaves null fields out of the file.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into an IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                JSONArray items = json.getJSONArray("items");
                // When cancelled mid-loop, the playlist is returned with only the items read so
                // far, and the state stays CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Source.valueOf(item.getString("source")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot read the playlist", e);
            }
            setState(LoaderState.DONE);
            return loaded;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time, to the
         * app's private files.
         */
        public void save(Context context, String filename) throws IOException
        {
            setState(LoaderState.RUNNING);
            JSONObject saved = new JSONObject();
            try {
                // This value is the one load() later puts into timestamp.
                saved.put("timestamp", System.currentTimeMillis());
                // org.json's put with a null value leaves the key out, so read() gets null back
                // through optString.
                saved.put("id", playlist.id);
                saved.put("title", playlist.title);
                saved.put("folder", playlist.folder);
                saved.put("shuffleMode", playlist.shuffleMode.name());
                saved.put("repeatMode", playlist.repeatMode.name());
                saved.put("expansionMode", playlist.expansionMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    // Stored by enum name so that read() can restore it with valueOf.
                    item.put("source", audioItem.source.name());
                    items.put(item);
                }
                saved.put("items", items);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write " + filename, e);
            }
            // Checked once, after the JSON is built and before the file is opened, so a cancelled
            // save leaves the existing file as it was. After this point a cancel is not noticed.
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            // MODE_PRIVATE keeps the file private to the app and replaces any earlier file of the
            // same name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            try {
                writer.write(saved.toString());
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } finally {
                writer.close();
            }
            setState(LoaderState.DONE);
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
