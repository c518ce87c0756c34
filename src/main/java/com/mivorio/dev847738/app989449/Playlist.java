package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one section and where playback stands in them. A playlist is built by
 * PlaylistExpander from the section's four resource arrays, saved and read back by
 * PlaylistLoader, and shared by the section's screens and AudioService.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: when a track ends, the next one starts by itself (a station list). MANUAL: a
     * finished track ends playback unless a repeat mode says otherwise (podcast episodes).
     */
    public enum PlaylistLoadMode { AUTOMATIC, MANUAL }

    /** Why the list moves on: the listener asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String dateModified;
    /** Folder of the bundled tracks under assets/, "" when there is none. */
    public String folder;
    /** Full class name of the screen that shows this list's items. */
    public String className;
    /**
     * The part of that class name the section's screens share: the section's key, the first part
     * of the id ("Podcast_X" of "Podcast_X/podcast_playlist_10").
     */
    public String classNameFragment;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** When the items were built (ms since 1970); PlaylistLoader saves it for the age check. */
    public long timestamp;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Indices left behind by shuffled moves, so previous() can walk back through them. */
    private final Deque<Integer> shuffleHistory = new ArrayDeque<Integer>();
    private final Random random = new Random();

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
        classNameFragment = id == null ? "" : id.split("/")[0];
    }

    public int size() {
        return items.size();
    }

    /** The item at this index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 while the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same section's list (perhaps another copy of it, with other items). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the track that plays next and tells whether there is one. ONE_TRACK repeats a
     * track that ended, but a listener's "next" still moves on; SHUFFLE picks another track at
     * random; at the end of the list ALL_TRACKS starts again from the top, OFF stops there.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            if (loadMode == PlaylistLoadMode.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
        }
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            next = random.nextInt(items.size() - 1);
            if (next >= currentIndex) {
                next++;
            }
            shuffleHistory.push(currentIndex);
        } else if (currentIndex + 1 < items.size()) {
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return false;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before this one and tells whether there is one: in SHUFFLE the track
     * that played before, otherwise the one above (the last one, with ALL_TRACKS, from the top).
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffleHistory.isEmpty()) {
            int back = shuffleHistory.pop();
            if (isValidIndex(back)) {
                currentIndex = back;
                return true;
            }
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * True when the section's arrays hold an entry that is fetched and replaced by what it lists
     * (a podcast feed): such a list is kept in a saved file and refreshed.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (files[i].length() > 0 && AudioItem.Type.valueOf(types[i].trim()).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called where a screen brings its list in line with the one the service plays. */
    public static void logState() {
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id).put("title", title).put("description", description)
                .put("imageUrl", imageUrl).put("author", author).put("link", link)
                .put("dateModified", dateModified).put("folder", folder).put("className", className)
                .put("loadMode", loadMode.name()).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                    .put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("author", item.author)
                    .put("date", item.date)
                    .put("duration", item.duration));
        }
        return json.put("items", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")),
                    o.optString("uri", null), o.optString("title", ""), o.optString("description", null));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.author = o.optString("author", null);
            item.date = o.optString("date", null);
            item.duration = o.optInt("duration");
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), items);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        playlist.dateModified = json.optString("dateModified", null);
        playlist.folder = json.optString("folder", null);
        playlist.className = json.optString("className", null);
        playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.setCurrentIndex(json.optInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist from a section's four parallel arrays (files, titles, descriptions,
     * types; a type is an AudioItem.Type name). A podcast feed is fetched over HTTP and replaced
     * by its episodes, so expand() runs on a worker thread for
     * expandable lists. The fields set before build() are copied onto the playlist.
     */
    public static class PlaylistExpander {
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final List<String> CHANNEL_FIELDS = java.util.Arrays.asList(
                "title", "description", "link", "author", "itunes:author");

        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String dateModified;
        public String folder;
        public String className;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /** An entry could not be fetched or read. */
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** expand() with the section's array resources. */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Adds an item for each entry, or the episodes a podcast feed lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i].trim());
                    String entryTitle = i < titles.length ? titles[i] : "";
                    String entryDescription = i < descriptions.length ? descriptions[i] : "";
                    if (!type.isExpandable()) {
                        items.add(new AudioItem(type, files[i], entryTitle, entryDescription));
                        continue;
                    }
                    try {
                        readFeed(fetch(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        failed = true;
                        e.printStackTrace();
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The list, or null when expand() found nothing because its entries could not be fetched
         * (the PlaylistManagers then report ERROR_EXPANDING).
         */
        public Playlist build() {
            if (failed && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : folder, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.dateModified = dateModified;
            playlist.folder = folder;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            playlist.setCurrentIndex(currentIndex);
            playlist.currentPosition = currentPosition;
            playlist.sourceUrl = sourceUrl;
            playlist.type = type;
            playlist.extra = extra;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /**
         * An RSS 2.0 podcast feed: each item with an enclosure becomes an episode; the channel's
         * title, description, link, author and image fill the playlist fields still empty.
         */
        private void readFeed(String body) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new java.io.StringReader(body));
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            Map<String, String> channel = new HashMap<String, String>();
            AudioItem episode = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name) && episode != null && episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = "item".equals(name) ? null : episode;
                    inImage = inImage && !"image".equals(name);
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    episode = new AudioItem(AudioItem.Type.REMOTE_FILE, null, "", null);
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if ("enclosure".equals(name) && episode != null) {
                    episode.uri = XmlHelper.readAttribute(parser, "url");
                } else if ("itunes:image".equals(name) && episode == null) {
                    channel.put("image", XmlHelper.readAttribute(parser, "href"));
                } else if (inImage) {
                    if ("url".equals(name) && !channel.containsKey("image")) {
                        channel.put("image", XmlHelper.readText(parser));
                    }
                } else if (episode == null) {
                    if (CHANNEL_FIELDS.contains(name) && !channel.containsKey(name)) {
                        channel.put(name, XmlHelper.readText(parser).trim());
                    }
                } else if ("title".equals(name)) {
                    episode.title = XmlHelper.readText(parser).trim();
                } else if ("description".equals(name)) {
                    episode.description = XmlHelper.readText(parser).trim();
                } else if ("pubDate".equals(name)) {
                    episode.date = XmlHelper.readText(parser).trim();
                } else if ("itunes:author".equals(name)) {
                    episode.artist = XmlHelper.readText(parser).trim();
                } else if ("author".equals(name)) {
                    episode.author = XmlHelper.readText(parser).trim();
                } else if ("itunes:duration".equals(name)) {
                    episode.duration = parseDuration(XmlHelper.readText(parser).trim());
                }
            }
            String feedAuthor = channel.containsKey("itunes:author") ? channel.get("itunes:author")
                    : channel.get("author");
            title = title == null || title.isEmpty() ? channel.get("title") : title;
            description = description == null || description.isEmpty() ? channel.get("description") : description;
            link = link == null || link.isEmpty() ? channel.get("link") : link;
            author = author == null || author.isEmpty() ? feedAuthor : author;
            imageUrl = imageUrl == null || imageUrl.isEmpty() ? channel.get("image") : imageUrl;
            for (AudioItem item : episodes) {
                item.artist = item.artist != null ? item.artist : feedAuthor;
                item.album = channel.get("title");
                items.add(item);
            }
        }

        /** "ss", "mm:ss" or "hh:mm:ss" in seconds; 0 when it is none of these. */
        static int parseDuration(String text) {
            int seconds = 0;
            for (String part : text.split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** The built list's current index, when valid (a list expanded again keeps its old one). */
        public int currentIndex = -1;
        /** Copied onto the built list. */
        public int currentPosition;
        public String sourceUrl;
        public String type;
        public String extra;
    }

    /**
     * Saves a playlist to an app file as JSON with the time its items were built, and reads it
     * back: load() reads the file (FileNotFoundException when there is none), timestamp then
     * tells its age, and getPlaylist() gives the list.
     */
    public static class PlaylistLoader {
        public enum LoadCancelState { NONE, CANCELLED }

        public volatile LoadCancelState cancelState = LoadCancelState.NONE;
        /** When the saved list's items were built (ms since 1970). */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject saved;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    saved = new JSONObject(out.toString("UTF-8"));
                    timestamp = saved.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("unreadable playlist file " + filename, e);
            } catch (IOException e) {
                failed = !(e instanceof FileNotFoundException);
                throw e;
            } finally {
                running = false;
            }
        }

        /** The list load() read, or null when nothing was read. */
        public Playlist getPlaylist(Context context) {
            if (saved == null || isCancelled()) {
                return null;
            }
            try {
                Playlist result = fromJson(saved.getJSONObject("playlist"));
                result.timestamp = timestamp;
                return result;
            } catch (JSONException e) {
                failed = true;
                e.printStackTrace();
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject().put("timestamp", playlist.timestamp)
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("could not write " + filename, e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == LoadCancelState.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Carried over by a section's PlaylistManager when it expands the list again (set on the
     * expander, copied by build()).
     */
    public int currentPosition;
    public String sourceUrl;
    public String type;
    public String extra;
}
