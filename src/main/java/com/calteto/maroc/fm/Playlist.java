/*
 * Holds an ordered list of AudioItem tracks, a current index and the shuffle and repeat modes, and
 * moves that index forward, back or through a random reordering. The nested PlaylistExpander is
 * itself a Playlist: it is filled straight from four parallel string-array resources, or by
 * expand(), which downloads RSS feeds and splices their episodes in; getPlaylist() then calls
 * complete() to fill defaults. The nested PlaylistLoader saves a playlist as one JSON file in
 * app-private storage and rebuilds it, and readHeader must run before createPlaylist, which parses
 * the JSON that readHeader kept. Both nested classes keep volatile state flags that another thread
 * can poll, and the expander can be cancelled through one.
 */
package com.calteto.maroc.fm;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current index and the play modes. The managers hand it over
 * through a static field; it is shared by reference with AudioService.
 */
public class Playlist {

    /**
     * Saved by name() and restored with valueOf, so renaming a constant makes older saved files
     * fail to load as malformed.
     */
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /**
     * Saved and restored by name like PlaybackOrder; moveToNext and moveToPrevious wrap only for
     * ALL_TRACKS.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Compared by isSamePlaylist. complete() derives folder from the part before the last '/',
     * e.g. "a/b/list" gives "a/b".
     */
    public String playlistId;
    public String playlistName;
    /** Asset sub-folder; defaults to the directory part of playlistId. */
    public String folder;
    public PlaybackOrder shuffleMode = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; this class does not change it and PlaylistLoader does not save it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Feed fields: only copied (to the expander and to the saved file).
    public String description, author, genre, language, info, artworkUrl, link, artist, album,
            year, version, created, playlistDir, playlistRoot, playlistExt, playlistMode, limit,
            offset, extra;

    /**
     * Playback order of the tracks. The expander and loader append to it directly, without going
     * through setCurrentIndex.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item. setCurrentIndex, the move methods and complete() only ever store
     * -1 or an index inside the list, so it stays valid while items are only added.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /**
     * Shared bounds check for getItem and setCurrentIndex; for an empty list every index is
     * invalid.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an out-of-range index and for an item whose uri is null.
     */
    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range input clears the selection rather than clamping: on a 3-item list, 5 or -2
        // both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so asking about -1 on an unselected list gives false.
        return index == currentIndex && index != -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item, else -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Linear scan comparing uri strings. With duplicate uris the first match wins, and a null uri
     * never matches, giving -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Needs a non-null id on this side: two playlists both without an id are not the same.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The same items in the same order, whatever the ids. */
    public boolean sharesOrderWith(Playlist other) {
        // A size mismatch answers false before any item is compared; otherwise the scan stops at
        // the first position where AudioItem.areSameTrack fails.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same instance, or the same id with the same items in the same order. */
    public boolean equalsPlaylist(Playlist other) {
        // The identity check comes first, so a playlist equals itself even with a null id, which
        // isSamePlaylist would reject.
        return this == other || (isSamePlaylist(other) && sharesOrderWith(other));
    }

    /** Reorders the items at random; the current item moves to the front and stays current. */
    public void shuffle() {
        // Read before shuffling, since the index points at a position that the shuffle reassigns.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Swapping the current item from wherever the shuffle put it to slot 0 keeps the
            // others in random order. With no current item the index stays -1.
            Collections.swap(items, 0, items.indexOf(current));
            currentIndex = 0;
        }
    }

    /**
     * Moves to the next item of the list (whose order is the shuffled one after shuffle()); past
     * the end it wraps only with ALL_TRACKS. A manual move also leaves a repeated single track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // Worked case: with 3 items and index 2, next is 3; ALL_TRACKS wraps it to 0, any other
        // mode leaves the index at 2 and returns false. From -1 on a non-empty list next is 0, so
        // the first call selects the first item.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // An empty list returns false even under ALL_TRACKS, so the index is never set to 0 on
            // an empty list.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous item; before the first it wraps only with ALL_TRACKS. */
    public boolean moveToPrevious() {
        // Worked case: from index 0 on a 4-item list, previous is -1; ALL_TRACKS wraps it to 3,
        // other modes keep 0 and return false. From -1 (no selection) ALL_TRACKS also jumps to the
        // last item.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /** Called before each sync; nothing needs to be loaded beforehand. */
    public static void ensureLoaded() {
    }

    /** True if any entry of the arrays is a feed to be expanded by the manager. */
    public static boolean hasExpandableTracks(Context context, int typesId, int filesId) {
        // Reads only the type tokens, through AudioItem.TrackType.fromToken, and stops at the
        // first PODCAST_FEED; no network is touched.
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.TrackType.fromToken(type) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** Sets the defaults a finished list needs: the folder, and the first item as current. */
    void complete() {
        // A folder that is already set and not empty is kept; an id without '/' leaves the folder
        // as it is.
        if ((folder == null || folder.isEmpty()) && playlistId != null && playlistId.contains("/")) {
            folder = playlistId.substring(0, playlistId.lastIndexOf('/'));
        }
        // An index already chosen is kept; calling this again changes nothing, so getPlaylist may
        // run it more than once.
        if (currentIndex == -1 && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Builds a playlist from the four parallel resource arrays (activity side), or expands its
     * feed entries into tracks (manager side). It is itself the Playlist it fills.
     */
    public static class PlaylistExpander extends Playlist {
        private static final String TAG = "PlaylistExpander";

        public PlaylistSource source;
        public String activityClassName;

        /**
         * Volatile so that cancel() from another thread is seen by the loops in expand and
         * parseFeed, which check it once per entry and once per XML event.
         */
        private volatile boolean cancelled;
        /**
         * Set when a feed fetch or parse throws; getPlaylist then returns null.
         */
        private volatile boolean failed;
        /**
         * True only while one feed is being downloaded and parsed; cleared in fetchFeed's finally.
         */
        private volatile boolean fetching;
        /**
         * True for the whole expand call; cleared in its finally, whatever the outcome.
         */
        private volatile boolean merging;

        /** Activity side; the context is not kept (fromResources takes its own). */
        public PlaylistExpander(Context context) {
        }

        /**
         * Manager side: id and name come from the caller, and expand adds the items.
         */
        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /** Adds one item per array entry, as it stands; no network. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            // The four arrays are parallel: entry i of each builds item i. The file array sets the
            // count, so the other three must be at least as long. Returns this so calls can be
            // chained.
            final Resources res = context.getResources();
            final String[] fileArray = res.getStringArray(files);
            final String[] titleArray = res.getStringArray(titles);
            final String[] descriptionArray = res.getStringArray(descriptions);
            final String[] typeArray = res.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(newItem(fileArray, titleArray, descriptionArray, typeArray, i));
            }
            return this;
        }

        /**
         * Blocking: replaces each feed entry by the feed's tracks and keeps the other entries. A
         * failed fetch or parse makes getPlaylist() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            merging = true;
            try {
                // A cancel takes effect before the next entry. Items added so far remain, but
                // getPlaylist returns null anyway.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem item = newItem(files, titles, descriptions, types, i);
                    // A feed entry's uri is the feed URL. Its episodes are spliced in at the
                    // entry's place, so with files [a, feed, b] and a two-episode feed the list
                    // becomes a, e1, e2, b.
                    if (item.trackType == AudioItem.TrackType.PODCAST_FEED) {
                        items.addAll(fetchFeed(item.uri));
                    } else {
                        items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Cannot expand " + playlistId, e);
                failed = true;
            } finally {
                merging = false;
            }
            return this;
        }

        /** The finished playlist, or null if cancelled or failed. */
        public Playlist getPlaylist() {
            // A cancelled or failed expansion never reaches complete() and hands out no half-built
            // list.
            if (cancelled || failed) {
                return null;
            }
            complete();
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFetching() {
            return fetching;
        }

        public boolean isMerging() {
            return merging;
        }

        private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // Item i of the parallel arrays, with its type token converted by
            // AudioItem.TrackType.fromToken.
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i]));
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            fetching = true;
            // The Accept header lists RSS and plain XML types.
            final HttpURLConnection connection = HttpUtils.openConnection(url,
                    "application/rss+xml, application/xml, text/xml", null, 15000, 15000);
            try {
                final int code = connection.getResponseCode();
                // Any status other than 200 becomes an IOException, which expand turns into a
                // failed expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                final XmlPullParser parser = Xml.newPullParser();
                // Namespace processing lets parseFeed tell unprefixed RSS elements, whose
                // namespace is empty, from namespaced extension elements.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                return parseFeed(parser);
            } finally {
                // Runs even when the status check or parsing throws, so the connection is closed
                // and fetching is cleared on every path.
                connection.disconnect();
                fetching = false;
            }
        }

        /** RSS 2.0: one REMOTE_FILE per item with an enclosure; author (or the channel's) = artist. */
        private List<AudioItem> parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            final List<AudioItem> feedItems = new ArrayList<AudioItem>();
            // An author seen outside any item. Items without their own author take it at their end
            // tag, so it applies only to items that close after it appears.
            String channelAuthor = null;
            AudioItem item = null;
            // Checks cancelled on every event; a cancel returns the episodes collected so far.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                final String name = parser.getName();
                // With namespace processing on, unprefixed elements have an empty namespace; on
                // text and other non-tag events it is null, so rss is false there.
                final boolean rss = "".equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG) {
                    if (rss && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                    } else if ("author".equals(name)) {
                        final String text = parser.nextText();
                        if (item != null) {
                            item.artist = text;
                        } else {
                            channelAuthor = text;
                        }
                    } else if (item != null && rss && "title".equals(name)) {
                        // nextText leaves the parser on the title's END_TAG, so the loop goes on
                        // with the next sibling.
                        item.title = parser.nextText();
                    } else if (item != null && rss && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (item != null && rss && "enclosure".equals(name)) {
                        // Only the enclosure's url attribute is read; if an item has several
                        // enclosures, the last one sets the uri.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && rss && "item".equals(name) && item != null) {
                    // Items without an enclosure url are dropped, e.g. an item with only a title
                    // and a description.
                    if (item.uri != null) {
                        if (item.artist == null) {
                            item.artist = channelAuthor;
                        }
                        feedItems.add(item);
                    }
                    // Clearing the item makes title, description and enclosure tags outside items
                    // be ignored.
                    item = null;
                }
            }
            return feedItems;
        }
    }

    /**
     * Reads and writes a playlist as JSON in app-private storage:
     * {"header": {"time": millis}, the String fields, "shuffleMode", "repeatMode", "items": [...]}.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Save time read by readHeader. */
        public long timestampMillis;
        /**
         * Volatile so that other threads see READING, WRITING and the final state. finish() leaves
         * a CANCELLED set on this public field in place.
         */
        public volatile LoaderState loadState = LoaderState.IDLE;

        /**
         * Only write() reads it; the no-arg constructor leaves it null, so such a loader can only
         * read.
         */
        private final Playlist playlist;
        /**
         * JSON kept by readHeader for createPlaylist; null until readHeader succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadState == LoaderState.CANCELLED;
        }

        /** Only set by a call that also threw. */
        public boolean hasFailed() {
            return loadState == LoaderState.FAILED;
        }

        public boolean isReading() {
            return loadState == LoaderState.READING;
        }

        public boolean isWriting() {
            return loadState == LoaderState.WRITING;
        }

        /** Reads the file; FileNotFoundException if missing, IOException if malformed. */
        public void readHeader(Context context, String file) throws IOException {
            loadState = LoaderState.READING;
            boolean ok = false;
            try {
                // The whole file is read into one string and then parsed. A missing file surfaces
                // as FileNotFoundException, an IOException that is not wrapped.
                json = new JSONObject(readText(context, file));
                // A missing header or time key raises JSONException and so becomes the
                // malformed-file IOException.
                timestampMillis = json.getJSONObject("header").getLong("time");
                ok = true;
            } catch (JSONException e) {
                throw new IOException("Malformed playlist file " + file, e);
            } finally {
                // Runs on every exit: DONE on success, FAILED whenever an exception leaves the
                // try.
                finish(ok);
            }
        }

        /** The playlist of the file read by readHeader. */
        public Playlist createPlaylist(Context context) throws IOException {
            loadState = LoaderState.READING;
            boolean ok = false;
            try {
                final Playlist result = new Playlist();
                // Absent string keys come back as null through opt. shuffleMode, repeatMode,
                // items, and each item's uri and type are required, and a missing one throws.
                result.playlistId = opt(json, "playlistId");
                result.playlistName = opt(json, "playlistName");
                result.folder = opt(json, "folder");
                result.description = opt(json, "description");
                result.author = opt(json, "author");
                result.genre = opt(json, "genre");
                result.language = opt(json, "language");
                result.info = opt(json, "info");
                result.artworkUrl = opt(json, "artworkUrl");
                result.link = opt(json, "link");
                result.artist = opt(json, "artist");
                result.album = opt(json, "album");
                result.year = opt(json, "year");
                result.version = opt(json, "version");
                result.created = opt(json, "created");
                result.playlistDir = opt(json, "playlistDir");
                result.playlistRoot = opt(json, "playlistRoot");
                result.playlistExt = opt(json, "playlistExt");
                result.playlistMode = opt(json, "playlistMode");
                result.limit = opt(json, "limit");
                result.offset = opt(json, "offset");
                result.extra = opt(json, "extra");
                // valueOf throws IllegalArgumentException for an unknown name; it is caught below
                // together with JSONException.
                result.shuffleMode = PlaybackOrder.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(o.getString("uri"), opt(o, "title"), opt(o, "description"),
                            AudioItem.TrackType.fromToken(o.getString("type")));
                    item.artist = opt(o, "artist");
                    item.album = opt(o, "album");
                    item.year = opt(o, "year");
                    item.albumArtist = opt(o, "albumArtist");
                    item.composer = opt(o, "composer");
                    result.items.add(item);
                }
                // The current index is not saved, so complete() always selects the first track of
                // a non-empty restored list and takes the folder from the id when none was saved.
                result.complete();
                ok = true;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist", e);
            } finally {
                finish(ok);
            }
        }

        /** Writes the header (now) and the playlist given to the constructor. */
        public void write(Context context, String file) throws IOException {
            loadState = LoaderState.WRITING;
            boolean ok = false;
            try {
                final JSONObject out = new JSONObject();
                // The save moment in epoch milliseconds, which readHeader reads back into
                // timestampMillis.
                out.put("header", new JSONObject().put("time", System.currentTimeMillis()));
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and come back as null through opt.
                out.put("playlistId", playlist.playlistId);
                out.put("playlistName", playlist.playlistName);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("genre", playlist.genre);
                out.put("language", playlist.language);
                out.put("info", playlist.info);
                out.put("artworkUrl", playlist.artworkUrl);
                out.put("link", playlist.link);
                out.put("artist", playlist.artist);
                out.put("album", playlist.album);
                out.put("year", playlist.year);
                out.put("version", playlist.version);
                out.put("created", playlist.created);
                out.put("playlistDir", playlist.playlistDir);
                out.put("playlistRoot", playlist.playlistRoot);
                out.put("playlistExt", playlist.playlistExt);
                out.put("playlistMode", playlist.playlistMode);
                out.put("limit", playlist.limit);
                out.put("offset", playlist.offset);
                out.put("extra", playlist.extra);
                // Enum names, matched by valueOf in createPlaylist.
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                final JSONArray array = new JSONArray();
                // Iterates the live list without copying it, so the playlist must not change
                // during the write.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("albumArtist", item.albumArtist)
                            .put("composer", item.composer)
                            .put("type", item.trackType.token()));
                }
                out.put("items", array);
                // MODE_PRIVATE replaces any existing file of the same name instead of appending to
                // it.
                final OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    // UTF-8 matches the decoding in readText.
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                ok = true;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + file, e);
            } finally {
                finish(ok);
            }
        }

        /** A cancel that came in meanwhile is kept. */
        private void finish(boolean ok) {
            if (loadState != LoaderState.CANCELLED) {
                loadState = ok ? LoaderState.DONE : LoaderState.FAILED;
            }
        }

        private static String opt(JSONObject o, String key) throws JSONException {
            // Returns null only for an absent key; a present key is read with getString.
            return o.has(key) ? o.getString(key) : null;
        }

        private static String readText(Context context, String file) throws IOException {
            final InputStream in = context.openFileInput(file);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Copies 8 KB chunks until end of stream, then decodes all bytes at once, so a
                // multibyte UTF-8 character split across two chunks is still decoded whole.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
