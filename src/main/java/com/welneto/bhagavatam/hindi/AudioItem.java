package com.welneto.bhagavatam.hindi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (source) and what is shown of it.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, as named by the screens' track-types arrays.
     */
    public enum Source
    {
        ASSET, FILE, PLAYLIST, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Whether the track has a web link that can be shared.
     */
    public boolean isRemote()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Whether the track is a remote file that can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        return source == Source.FILE && isRemote();
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * Same track: the same kind at the same uri. The empty item matches nothing.
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && this != EMPTY && other != EMPTY && uri != null
                && uri.equals(other.uri) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
