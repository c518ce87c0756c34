/*
 * Loads videos.json once per server, then answers each request after checking its key, choosing
 * search, playlistItems or channels from the path; page cuts the matched list into one page of
 * items.
 */
package com.mivorio.dev847738.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the YouTube Data API v3 (served under /youtube/v3/ like the real one): search.list,
 * playlistItems.list and channels.list, computed from the videos, channels and playlists of
 * stubs/data/youtube/videos.json. A search keeps the videos whose title or description holds every
 * word of q; a channel's uploads playlist holds its videos; lists are newest first and paged by
 * maxResults (default 5) and pageToken. A key that the file doesn't list and an unknown playlist
 * get the API's error answer; an unknown channel has no items. A video's thumbnails are the
 * files of thumbs/(its channel id)/ (default, medium, high, standard, maxres .png), served as
 * files. The fields parameter (partial answers) is not applied: every answer is whole.
 */
final class YouTubeDataApi implements HttpHandler {
    private static final File FOLDER = new File(StandInServer.DATA, "youtube");
    private static final String[] THUMBNAIL_SIZES = {"default", "medium", "high", "standard", "maxres"};

    private final JsonObject data;

    YouTubeDataApi() {
        try (Reader in = new InputStreamReader(Files.newInputStream(new File(FOLDER, "videos.json").toPath()), "UTF-8")) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An answer other than 200: the status and the API's error body. */
    private static final class ApiError extends Exception {
        final int code;
        final String domain;
        final String reason;
        final String location;

        ApiError(int code, String domain, String reason, String message, String location) {
            super(message);
            this.code = code;
            this.domain = domain;
            this.reason = reason;
            this.location = location;
        }

        JsonObject toJson() {
            JsonObject error = new JsonObject();
            error.addProperty("message", getMessage());
            error.addProperty("domain", domain);
            error.addProperty("reason", reason);
            if (location != null) {
                error.addProperty("locationType", "parameter");
                error.addProperty("location", location);
            }
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("message", getMessage());
            body.add("errors", errors);
            JsonObject answer = new JsonObject();
            answer.add("error", body);
            return answer;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Any path other than search or playlistItems is answered as channels.list here, while the
        // real API answers an unknown method with 404.
        String method = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
        JsonObject answer;
        int status = 200;
        try {
            checkKey(query.get("key"));
            if (method.equals("search")) {
                answer = search(query);
            } else if (method.equals("playlistItems")) {
                answer = playlistItems(query);
            } else {
                answer = channels(query);
            }
        } catch (ApiError e) {
            status = e.code;
            answer = e.toJson();
        }
        StandInServer.send(exchange, status, "application/json; charset=UTF-8", answer.toString().getBytes("UTF-8"));
    }

    private void checkKey(String key) throws ApiError {
        for (JsonElement known : data.getAsJsonArray("keys")) {
            if (known.getAsString().equals(key)) {
                return;
            }
        }
        throw new ApiError(400, "usageLimits", "keyInvalid", "API key not valid. Please pass a valid API key.", null);
    }

    private JsonObject search(Map<String, String> query) {
        List<String> words = Arrays.asList(query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject video : videos()) {
            String text = (string(video, "title") + " " + string(video, "description")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(video);
            }
        }
        return page("youtube#searchListResponse", found, query, video -> {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", string(video, "id"));
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", id);
            if (hasPart(query, "snippet")) {
                item.add("snippet", snippet(video));
            }
            return item;
        });
    }

    private JsonObject playlistItems(Map<String, String> query) throws ApiError {
        String playlistId = query.get("playlistId");
        List<JsonObject> videos = null;
        for (JsonElement playlist : data.getAsJsonArray("playlists")) {
            if (string(playlist.getAsJsonObject(), "id").equals(playlistId)) {
                videos = new ArrayList<>();
                for (JsonElement videoId : playlist.getAsJsonObject().getAsJsonArray("videos")) {
                    videos.add(video(videoId.getAsString()));
                }
            }
        }
        for (JsonElement channel : data.getAsJsonArray("channels")) {
            if (string(channel.getAsJsonObject(), "uploads").equals(playlistId)) {
                videos = new ArrayList<>();
                for (JsonObject video : videos()) {
                    if (string(video, "channelId").equals(string(channel.getAsJsonObject(), "id"))) {
                        videos.add(video);
                    }
                }
            }
        }
        if (videos == null) {
            throw new ApiError(404, "youtube.playlistItem", "playlistNotFound",
                    "The playlist identified with the request's playlistId parameter cannot be found.", "playlistId");
        }
        return page("youtube#playlistItemListResponse", videos, query, video -> {
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#playlistItem");
            if (hasPart(query, "snippet")) {
                JsonObject resourceId = new JsonObject();
                resourceId.addProperty("kind", "youtube#video");
                resourceId.addProperty("videoId", string(video, "id"));
                JsonObject snippet = snippet(video);
                snippet.add("resourceId", resourceId);
                item.add("snippet", snippet);
            }
            return item;
        });
    }

    /** The channel with the id or else the user name. */
    private JsonObject channels(Map<String, String> query) {
        String id = query.get("id");
        String userName = query.get("forUsername");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            // With neither id nor forUsername, this stub returns an empty list; the real API
            // rejects a channels.list call that names no filter.
            if (id != null ? string(channel, "id").equals(id)
                    : string(channel, "forUsername").equalsIgnoreCase(userName)) {
                found.add(channel);
            }
        }
        return page("youtube#channelListResponse", found, query, channel -> {
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#channel");
            item.addProperty("id", string(channel, "id"));
            if (hasPart(query, "snippet")) {
                JsonObject snippet = new JsonObject();
                snippet.addProperty("title", string(channel, "title"));
                item.add("snippet", snippet);
            }
            if (hasPart(query, "contentDetails")) {
                JsonObject related = new JsonObject();
                if (channel.has("uploads")) {
                    related.addProperty("uploads", string(channel, "uploads"));
                }
                JsonObject details = new JsonObject();
                details.add("relatedPlaylists", related);
                item.add("contentDetails", details);
            }
            return item;
        });
    }

    /** The page that pageToken (an offset, "P" + number; none or empty is the first) and maxResults give. */
    private static JsonObject page(String kind, List<JsonObject> all, Map<String, String> query,
            Function<JsonObject, JsonObject> writer) {
        // maxResults has no bound here; the real API accepts only 0 to 50.
        int max = query.get("maxResults") != null ? Integer.parseInt(query.get("maxResults")) : 5;
        String token = query.get("pageToken");
        // Tokens here are P plus an item offset, such as P50 for the second page of 50; the real
        // API's tokens are opaque strings.
        int offset = token != null && !token.isEmpty() ? Integer.parseInt(token.substring(1)) : 0;
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + max); i++) {
            items.add(writer.apply(all.get(i)));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", all.size());
        pageInfo.addProperty("resultsPerPage", max);
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", kind);
        if (offset + max < all.size()) {
            answer.addProperty("nextPageToken", "P" + (offset + max));
        }
        answer.add("pageInfo", pageInfo);
        answer.add("items", items);
        return answer;
    }

    /** All videos, newest first. */
    private List<JsonObject> videos() {
        List<JsonObject> videos = new ArrayList<>();
        for (JsonElement video : data.getAsJsonArray("videos")) {
            videos.add(video.getAsJsonObject());
        }
        videos.sort((a, b) -> string(b, "publishedAt").compareTo(string(a, "publishedAt")));
        return videos;
    }

    private JsonObject video(String id) {
        for (JsonObject video : videos()) {
            if (string(video, "id").equals(id)) {
                return video;
            }
        }
        throw new IllegalStateException("videos.json: no video " + id);
    }

    private JsonObject snippet(JsonObject video) {
        String channelId = string(video, "channelId");
        JsonObject thumbnails = new JsonObject();
        for (String size : THUMBNAIL_SIZES) {
            if (new File(FOLDER, "thumbs/" + channelId + "/" + size + ".png").isFile()) {
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("url", StandInServer.BASE_URL + "/youtube/thumbs/" + channelId + "/" + size + ".png");
                thumbnails.add(size, thumbnail);
            }
        }
        JsonObject snippet = new JsonObject();
        snippet.addProperty("publishedAt", string(video, "publishedAt"));
        snippet.addProperty("channelId", channelId);
        snippet.addProperty("title", string(video, "title"));
        snippet.addProperty("description", string(video, "description"));
        snippet.add("thumbnails", thumbnails);
        return snippet;
    }

    private static boolean hasPart(Map<String, String> query, String part) {
        return Arrays.asList(query.getOrDefault("part", "").split(",")).contains(part);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
