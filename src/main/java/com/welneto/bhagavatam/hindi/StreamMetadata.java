package com.welneto.bhagavatam.hindi;

/**
 * The status of a live stream's server, as its status page (7.html) gives it.
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Parses the status line "current,status,peak,max,unique,bitrate,song title"; the song title
     * is the rest of the line and may hold commas. Returns null when the text is not a status line.
     */
    static StreamMetadata parse(String statusLine)
    {
        String[] fields = statusLine.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
