package net.mivorio.dev734430.app825240;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, an audio file on the web, a live
 * stream, or an m3u list not yet expanded.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from, named after the track types of the resource arrays. */
    public enum Source {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The source for a track type ("asset", "file", "stream", "m3u"); an empty or unknown type
         * is told from the uri: a web url is a stream when its path holds "/stream", else a file.
         */
        static Source of(String type, String uri) {
            if ("asset".equals(type))
                return ASSET;
            if ("file".equals(type))
                return FILE;
            if ("stream".equals(type))
                return STREAM;
            if ("m3u".equals(type))
                return PLAYLIST;
            if (!isWebUrl(uri))
                return ASSET;
            String path = android.net.Uri.parse(uri).getPath();
            return path != null && path.contains("/stream") ? STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source;
    }

    /** The shared empty item, which matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem item, AudioItem other) {
        return item == other || item != null && item.matches(other);
    }

    /** Same uri, title and source. */
    public boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title) && source == other.source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for an http(s) url, which can be shared and downloaded. */
    public boolean hasUri() {
        return isWebUrl(uri);
    }

    /** Files on the web can be kept offline; assets are local and streams never end. */
    public boolean isCacheable() {
        return source == Source.FILE && hasUri();
    }

    private static boolean isWebUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        parcel.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.source = Source.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
