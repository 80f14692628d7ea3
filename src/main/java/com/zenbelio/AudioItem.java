package com.zenbelio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an http(s) URL or an asset path, and it is also the key of
 * the track in the audio cache.
 */
public class AudioItem implements Parcelable
{
    /** The kind of entry, parsed from the token in the screen's _track_types array. */
    public enum Type
    {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE;
        }

        /** Unknown or empty tokens fall back to what the uri says: a URL is remote, else an asset. */
        static Type parse(String token, String uri)
        {
            if (token != null) {
                for (Type t : values()) {
                    if (t.name().equalsIgnoreCase(token.trim())) return t;
                }
            }
            return isUrl(uri) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String shoutcastInfo;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : Type.parse(null, uri);
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    static boolean isUrl(String uri)
    {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset()
    {
        return !isUrl(uri);
    }

    /** A track reached over the network; its uri is added to the share and now-playing text. */
    public boolean isRemote()
    {
        return isUrl(uri);
    }

    /** Only remote files may be downloaded to the cache; live streams never are. */
    public boolean isDownloadable()
    {
        return isUrl(uri) && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other)
    {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(shoutcastInfo);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.shoutcastInfo = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
