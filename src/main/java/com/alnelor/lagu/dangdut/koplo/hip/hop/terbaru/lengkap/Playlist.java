/*
 * Models a screen's track list and the ways it is filled and stored. PlaylistExpander gathers
 * tracks from parallel string arrays, expanding M3U lists, and build copies them into a new
 * Playlist; PlaylistLoader writes a Playlist to a private JSON file with save, and load followed
 * by createPlaylist reads it back. The playlist itself keeps the tracks and a current index that
 * previous, next and shuffle move according to the repeat mode. A static application context, kept
 * by every member that receives one, is shared by all three classes so that expand can open assets
 * without a Context argument.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks owned by one screen (its class name is the id), with a current index
 * and the repeat and shuffle modes. PlaylistExpander builds one from the screen's track arrays and
 * PlaylistLoader saves and loads one as JSON in the app's files dir.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * Who moves to the next track: the user (MANUAL) or the end of a track (AUTOMATIC).
     */
    public enum TriggerType { MANUAL, AUTOMATIC }

    /**
     * One shared generator serves every shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * The application context, taken from the latest member that received a Context. The managers
     * create their expanders without one, and expand needs it to read the asset lists.
     */
    private static volatile Context appContext;

    /**
     * id is what isSameAs compares; an expander sets both title and folder from its name.
     */
    public String id;
    public String title;
    public String folder;
    public String author;
    public String description;
    public String imageUrl;
    public String homepageUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts as Stopped; PlaylistAdapter reads
     * it to mark the current row.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; every method that writes it leaves either -1 or a valid index
     * into items.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Prefers the application context so the static field does not keep an Activity alive; a null
     * ctx leaves the previously kept context in place.
     */
    private static void keepContext(Context ctx) {
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            appContext = app != null ? app : ctx;
        }
    }

    /**
     * True if any track type is "playlist", that is a list that must be expanded first.
     */
    public static boolean isExpandable(Context ctx, int trackTypesArrayRes, int trackFilesArrayRes) {
        keepContext(ctx);
        String[] types = ctx.getResources().getStringArray(trackTypesArrayRes);
        String[] files = ctx.getResources().getStringArray(trackFilesArrayRes);
        // Stops at the shorter of the two arrays, so a type without a matching file is never
        // counted; the files array is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called before a playlist hand-over; nothing needs preparing.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of throwing, so getCurrentItem and
        // getUri return null when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current item (-1).
     */
    public void setCurrentIndex(int index) {
        // Example with 3 tracks: setCurrentIndex(2) makes the last track current, while 3 or -5
        // both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false even when there is no current track and
        // currentIndex is itself -1.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            // Returns the first match, so duplicate uris resolve to the lowest index; a null uri
            // matches nothing.
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves back one track. At the first track it wraps to the last one unless repeat is OFF, in
     * which case it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example with 4 tracks at index 0: repeat ONE_TRACK or ALL_TRACKS gives index 3, OFF
        // keeps 0 and returns false. With no current track (-1), the same wrap or refusal applies.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves on one track in the current (possibly shuffled) order. At the end of a track
     * (AUTOMATIC) ONE_TRACK repeat keeps the same track. After the last track it wraps to the
     * first one unless repeat is OFF, in which case it stays and returns false.
     */
    public boolean next(TriggerType trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Returning true without moving lets the caller restart the same track; a MANUAL next
        // still moves on under ONE_TRACK.
        if (trigger == TriggerType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0. Example with 3 tracks at index 2: ALL_TRACKS, or ONE_TRACK on a
        // manual next, wraps to 0; OFF stays at 2 and returns false.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Puts the tracks in a random order. The current track moves to the front and stays current,
     * so every other track follows it.
     */
    public void shuffle() {
        // The current item is captured before shuffling because its index changes; with no current
        // track the index stays -1 and the whole list is randomised.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        if (current != null) {
            // Reinserting at 0 shifts the other tracks right by one while keeping their shuffled
            // order.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * True if the other playlist holds the same uris in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            // Null-safe comparison: two null uris at the same position count as equal.
            if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the other playlist has the same non-null id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True for this very object only.
     */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays. expand replaces each
     * "playlist" entry by the tracks of its M3U list: an http(s) address is downloaded, any other
     * path is read from the assets relative to the asset folder (the name).
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String author;
        public String description;
        public String imageUrl;
        public String homepageUrl;

        /**
         * Both fromResources and expand clear this first, so each call replaces the earlier result
         * instead of appending to it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These three are volatile because expand writes them on its worker thread while other
         * threads poll cancel, isRunning and isPending; failed is read only by build.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean pending;
        private boolean failed;

        public PlaylistExpander(Context ctx) {
            keepContext(ctx);
        }

        /**
         * This constructor keeps no context, so expand depends on one kept earlier by another
         * member of Playlist.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.name = title;
        }

        /**
         * Takes the tracks from the four arrays as they are, without network access.
         */
        public PlaylistExpander fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            keepContext(ctx);
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(trackTypesRes);
            items.clear();
            // files sets the count; a shorter titles, descriptions or types array gives null for
            // the missing entries through at.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        /**
         * Worker thread only. Takes the tracks from the four arrays and replaces each "playlist"
         * entry by the tracks of its list. A list that cannot be read makes build return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                items.clear();
                // cancelled is checked before each entry, so a cancel leaves the tracks gathered
                // so far in items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                        continue;
                    }
                    try {
                        addListTracks(files[i], at(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                // Runs even when the loop is cancelled or an unchecked exception escapes, so
                // isRunning and isPending do not stay true after expand ends.
                running = false;
                pending = false;
            }
            return this;
        }

        private void addListTracks(String location, String listDescription) throws IOException {
            boolean remote = isHttp(location);
            String text;
            // pending covers only fetching the list text; parsing happens after it is cleared.
            pending = true;
            if (remote) {
                text = download(location);
            } else {
                Context ctx = appContext;
                if (ctx == null) {
                    throw new IOException("No context to read the asset " + location);
                }
                // Example: name "pop" and location "list.m3u" open the asset "pop/list.m3u"; with
                // a null or empty name the location is used as it is.
                String path = name != null && !"".equals(name) ? name + "/" + location : location;
                text = readAll(ctx.getAssets().open(path));
            }
            pending = false;
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            String entryTitle = null;
            while ((line = reader.readLine()) != null && !cancelled) {
                line = line.trim();
                // An #EXTINF line supplies the title for the next track line: in "#EXTINF:-1,Some
                // title" the text after the first comma, "Some title", becomes the title.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = line;
                    AudioItem.TrackType type;
                    if (remote && !isHttp(uri)) {
                        // Relative entries in a downloaded list are resolved against the list's
                        // own URL, so a bare file name points into the same directory as the list.
                        uri = new URL(new URL(location), uri).toString();
                    }
                    // A remote entry is a URL track when its path ends in a known audio extension
                    // and a live stream otherwise; a local entry is FILE for an absolute path or
                    // file: scheme and ASSET otherwise.
                    if (isHttp(uri)) {
                        type = isAudioFile(uri) ? AudioItem.TrackType.URL : AudioItem.TrackType.LIVE_STREAM;
                    } else if (uri.startsWith("/") || uri.startsWith("file:")) {
                        type = AudioItem.TrackType.FILE;
                    } else {
                        type = AudioItem.TrackType.ASSET;
                    }
                    items.add(new AudioItem(entryTitle != null ? entryTitle : uri, listDescription, uri, type));
                    // Cleared after each track line, so a title never carries over to a later
                    // entry that has no #EXTINF of its own.
                    entryTitle = null;
                }
            }
        }

        private String download(String location) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            // Waits at most 15 s to connect and 30 s between reads; a timeout surfaces as an
            // IOException, which expand records as a failed list.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // Any status other than 200 becomes an IOException carrying the code.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        private String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // A cancel stops reading between chunks; the partial text is then not parsed,
                // because addListTracks' loop checks cancelled as well.
                while ((n = in.read(buffer)) != -1 && !cancelled) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8 in one go after reading, so a multi-byte
                // character split across chunks still decodes correctly.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * A new playlist with this id, title = folder = name, the modes, metadata and tracks;
         * null if a list could not be read during expand.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = name;
            p.folder = name;
            p.author = author;
            p.description = description;
            p.imageUrl = imageUrl;
            p.homepageUrl = homepageUrl;
            // A null mode keeps the Playlist default, SEQUENTIAL or OFF.
            if (shuffleMode != null) p.shuffleMode = shuffleMode;
            if (repeatMode != null) p.repeatMode = repeatMode;
            // Copies the item references into the new list, so clearing the expander's list on a
            // later call does not change this playlist.
            p.items.addAll(items);
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True while expand waits for a list to be downloaded or opened.
         */
        public boolean isPending() {
            return pending;
        }

        private static String at(String[] array, int i) {
            // Returns null for a null array or an index past its end, which lets the parallel
            // arrays differ in length.
            return array != null && i < array.length ? array[i] : null;
        }

        private static boolean isHttp(String s) {
            return s != null && (s.startsWith("http://") || s.startsWith("https://"));
        }

        private static boolean isAudioFile(String uri) {
            String path = uri.toLowerCase();
            // The query string is cut off first, so "song.mp3?x=1" still counts as audio;
            // lowercasing makes the extension match case-insensitive.
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            return path.endsWith(".mp3") || path.endsWith(".m4a") || path.endsWith(".aac") || path.endsWith(".ogg")
                    || path.endsWith(".wav") || path.endsWith(".flac");
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir and reads it back. load reads the file and
     * its save time; createPlaylist then builds the playlist.
     */
    public static class PlaylistLoader {
        /**
         * begin sets PENDING, readFile or save moves PENDING to RUNNING, and finish sets DONE or
         * FAILED. Cancelling means setting the public state to CANCELLED from outside; begin and
         * finish never overwrite it.
         */
        public enum LoadState { IDLE, PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch: taken from the file on load, or from the clock on a
         * successful save.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file that load keeps for createPlaylist; it stays null until a load
         * completes.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * Reads the saved file and sets timestamp. Throws FileNotFoundException when the file is
         * missing and IOException when it cannot be read or parsed.
         */
        public void load(Context ctx, String fileName) throws IOException {
            keepContext(ctx);
            // A loader that is already cancelled does nothing and throws nothing, leaving json and
            // timestamp as they were.
            if (!begin()) {
                return;
            }
            try {
                String text = readFile(ctx.openFileInput(fileName));
                // When cancelled during reading, load returns without parsing and without changing
                // state, so the caller sees CANCELLED.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject object = new JSONObject(text);
                // A file without a timestamp key makes getLong throw JSONException, so the whole
                // file fails and json is not kept.
                timestamp = object.getLong("timestamp");
                json = object;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load; null if nothing was read.
         */
        public Playlist createPlaylist(Context ctx) {
            keepContext(ctx);
            if (json == null) {
                return null;
            }
            try {
                Playlist p = new Playlist();
                // On Android, toJson's put of a null value leaves the key out, so a field saved as
                // null comes back as the null fallback here.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.homepageUrl = json.optString("homepageUrl", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which turns
                // the whole result into null.
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // items and each entry's type are required: without them getJSONArray or getString
                // throws and null is returned.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.optString("uri", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // The current index is not stored in the file, so a loaded non-empty playlist
                // always starts at its first track.
                p.currentIndex = p.items.isEmpty() ? -1 : 0;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its timestamp.
         */
        public void save(Context ctx, String fileName) throws IOException {
            keepContext(ctx);
            // Checked before begin, so a missing playlist throws without touching state.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            if (!begin()) {
                return;
            }
            OutputStream out = null;
            try {
                long now = System.currentTimeMillis();
                // Serialised before the file is opened, so a JSONException leaves any existing
                // file untouched.
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                // The switch to RUNNING happens only once the output is open, and only from
                // PENDING, so a concurrent cancel is kept.
                synchronized (this) {
                    if (state == LoadState.PENDING) {
                        state = LoadState.RUNNING;
                    }
                }
                out.write(data);
                // Closing here lets a close error reach the IOException handler and mark the save
                // FAILED; setting out to null stops finally from closing it again.
                out.close();
                out = null;
                // timestamp changes only after a successful write, so it matches the file just
                // written.
                timestamp = now;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("timestamp", savedAt);
            object.put("id", p.id);
            object.put("title", p.title);
            object.put("folder", p.folder);
            object.put("author", p.author);
            object.put("description", p.description);
            object.put("imageUrl", p.imageUrl);
            object.put("homepageUrl", p.homepageUrl);
            // A null mode is written as null, which leaves the key out, so createPlaylist falls
            // back to SEQUENTIAL or OFF.
            object.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            object.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("uri", item.uri);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                // A null type is saved as ASSET because createPlaylist requires a type for every
                // entry.
                o.put("type", (item.type != null ? item.type : AudioItem.TrackType.ASSET).name());
                array.put(o);
            }
            object.put("items", array);
            return object;
        }

        /**
         * Moves to PENDING unless a cancel came first.
         */
        private synchronized boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.PENDING;
            return true;
        }

        private synchronized void finish(LoadState end) {
            // A cancel that arrives while the work runs wins over its result.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        private String readFile(InputStream in) throws IOException {
            synchronized (this) {
                if (state == LoadState.PENDING) {
                    state = LoadState.RUNNING;
                }
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                int n;
                // Cancel is checked between chunks, so load can stop early; load then drops the
                // partial text.
                while ((n = reader.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    text.append(buffer, 0, n);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
