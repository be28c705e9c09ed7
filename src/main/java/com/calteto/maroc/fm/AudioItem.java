package com.calteto.maroc.fm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, a remote file or a bundled asset. The uri is also the
 * cache key.
 */
public class AudioItem implements Parcelable {

    /** Kind of track; parsed from the tokens of the AudioNNNNN_track_types arrays. */
    public enum TrackType {
        LIVE_STREAM, REMOTE_FILE, ASSET, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The token ("live_stream", ...) as it stands in the arrays. */
        public String token() {
            return name().toLowerCase(Locale.US);
        }

        public static TrackType fromToken(String token) {
            return valueOf(token.toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String albumArtist;
    public String composer;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** Sentinel that matches no track. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    private boolean isHttp() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The uri is a web link that can be appended to the share text. */
    public boolean hasShareableUri() {
        return isHttp();
    }

    public boolean isLocal() {
        return !isHttp();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** May be downloaded to the cache: remote, not live. */
    public boolean isDownloadable() {
        return isHttp() && !trackType.isLiveStream();
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Null-safe; two nulls are the same. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        albumArtist = in.readString();
        composer = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(albumArtist);
        dest.writeString(composer);
        dest.writeString(trackType.name());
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
