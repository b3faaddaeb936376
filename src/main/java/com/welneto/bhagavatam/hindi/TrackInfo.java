package com.welneto.bhagavatam.hindi;

/**
 * The tags read from a track's file: never null, "" where a tag is missing.
 */
public class TrackInfo
{
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public static TrackInfo empty()
    {
        return EMPTY;
    }
}
