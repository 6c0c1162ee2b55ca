/*
 * A plain data holder with public fields: the constructor sets url, title, description and kind,
 * and artist, album and year are filled in afterwards. Type.fromName turns the names used in
 * playlists into kinds. isPlayable, isSameTrack and sameTrack decide which entries can play and
 * when two entries are the same track. The Parcel constructor reads the fields back in exactly the
 * order writeToParcel writes them.
 */
package com.belvodor.lagudidikempotlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. An asset url is relative to the playlist's folder; the other kinds hold
 * a full web address. Parcelable, so the screens keep it in their saved state and hand it to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of an entry, named in the screens' _track_types arrays as "asset", "web", "live"
     * and "playlist".
     */
    public enum Type {
        ASSET, WEB, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** An unknown or missing name gives ASSET. */
        public static Type fromName(String name) {
            return fromName(name, null);
        }

        /**
         * An unknown or missing name is taken from the file: WEB when it has a scheme such as
         * "http:", otherwise ASSET.
         */
        static Type fromName(String name, String file) {
            // Example: " Web " is trimmed and lower-cased to "web", giving WEB; Locale.US keeps
            // the lowering the same whatever the device locale.
            String key = (name != null) ? name.trim().toLowerCase(java.util.Locale.US) : "";

            if ("asset".equals(key)) {
                return ASSET;
            } else if ("web".equals(key)) {
                return WEB;
            } else if ("live".equals(key)) {
                return LIVE;
            } else if ("playlist".equals(key)) {
                return PLAYLIST;
            }

            return ((file != null) && file.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) ? WEB : ASSET;
        }
    }

    /**
     * Its url is empty, so isPlayable is false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A playlist file entry is not a track; neither is an entry without a url. */
    public boolean isPlayable() {
        // Example: an asset with url a.mp3 is playable, but a PLAYLIST entry with the same url is
        // not.
        return (url != null) && (url.length() > 0) && (type != Type.PLAYLIST);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for a track at a web address, whose address is worth sharing. */
    public boolean hasDetails() {
        return (type == Type.WEB) || (type == Type.LIVE);
    }

    /** Same url, title and kind; the same entry may stand in two playlist instances. */
    public boolean isSameTrack(AudioItem item) {
        // Description, artist, album and year are ignored; urls and titles compare by equals, and
        // two nulls count as equal.
        return (item == this) || ((item != null) && same(url, item.url) && same(title, item.title) && (type == item.type));
    }

    /** A null item matches nothing, not even another null. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameTrack(b);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null kind is written as null and read back as null; any other name must be a Type
        // constant.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written last, matching the read order in the Parcel constructor; changing one order
        // without the other mixes up the fields.
        out.writeString((type != null) ? type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
