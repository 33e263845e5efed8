/*
 * Holds one track's metadata and classifies its URI as remote, asset or other, with a Parcelable
 * form for passing it between components. Comparison comes in two strengths. same() matches tracks
 * by trimmed URI, ignoring case. equals() needs every field to be identical. The Builder fills
 * only uri, title, description and type.
 */
package com.cydevia.laguharrisj;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a name under the playlist's audio folder in the assets, a
 * local file path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance whose fields are public, so a write to it is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the URI; null becomes "".
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * The same track: both present and their normalized URIs equal, ignoring case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        String u = normalizeUri(uri).toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A bare name (no scheme, not an absolute path) is bundled in the assets.
     */
    public boolean isAsset() {
        String u = normalizeUri(uri);
        return u.length() > 0 && !u.contains(":") && !u.startsWith("/");
    }

    /**
     * A remote file that can be downloaded; live streams never end, so they are not.
     */
    public boolean isCacheable() {
        // A null type counts as not live.
        return isRemote() && (type == null || !type.isLiveStream());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares fields exactly, case and whitespace included. Items equal here have equal URIs
        // and so equal hashCodes, which keeps the two methods consistent.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Trims but keeps case, so two URIs that differ only in case usually hash apart even
        // though same() matches them.
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel. The type goes as its
        // name, and null stays null.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws on a name that Type does not have.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.FILE;

        /**
         * artist, album and year stay null. type is copied as is, null included.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
