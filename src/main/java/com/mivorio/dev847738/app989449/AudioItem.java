package com.mivorio.dev847738.app989449;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what kind it is (type) and what the list shows
 * about it. Items are made by Playlist.PlaylistExpander and PlaylistLoader, and travel in intents
 * and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry a section's "_track_types" array may name (the value is the constant's
     * name). The last is not played as it is: the expander replaces it by the episodes it lists.
     */
    public enum Type {
        /** A live stream on a SHOUTcast server (uri = the stream's URL). */
        LIVE_STREAM,
        /** An audio file on a web server; it can be streamed or downloaded into the cache. */
        REMOTE_FILE,
        /** An audio file on the device (uri = its path). */
        LOCAL_FILE,
        /** A file bundled with the app (uri = its name in the playlist's asset folder). */
        ASSET,
        /** A podcast RSS feed; each episode's enclosure becomes a REMOTE_FILE item. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** True for the entries that are fetched and replaced by what they list. */
        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.REMOTE_FILE, "", "", "");

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The episode's author as its feed names it (RSS item author). */
    public String author;
    /** Publication date as the source gives it (RFC 822 in feeds), or a year. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The item that stands for "nothing": it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a web address can be shared; a bundled or local file means nothing to others. */
    public boolean hasShareableUri() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    /** The same track: same kind and same location. */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && type == other.type
                && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public String toString() {
        return type + " " + uri;
    }

    protected AudioItem(Parcel in) {
        type = Type.valueOf(in.readString());
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        author = in.readString();
        date = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
        out.writeString(date);
        out.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
