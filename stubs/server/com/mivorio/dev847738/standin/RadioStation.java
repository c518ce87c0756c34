package com.mivorio.dev847738.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the radio's SHOUTcast v1 server. /radio/stream sends the audio frames of
 * stubs/data/radio/tone.mp3 to each listener over and over, at the file's own bitrate, as a live
 * stream does; /7.html reports one line about it: current listeners, stream status, peak
 * listeners, max listeners, unique listeners (distinct addresses now connected), bitrate and
 * song title, all worked out from the open connections and the file (its MP3 frame header and
 * ID3v1 tag).
 */
final class RadioStation {
    static final String STREAM_PATH = "/radio/stream";
    static final int MAX_LISTENERS = 32;

    private final File source = new File(StandInServer.DATA, "radio/tone.mp3");
    private final ConcurrentHashMap<HttpExchange, String> listeners = new ConcurrentHashMap<>();
    private int peak;

    static void register(HttpServer http) {
        RadioStation station = new RadioStation();
        http.createContext(STREAM_PATH, station::stream);
        http.createContext("/7.html", station::status);
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] file = Files.readAllBytes(source.toPath());
        int[] frames = audioFrames(file);
        int bytesPerSecond = Math.max(1, bitrate(file, frames[0]) * 1000 / 8);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(file, frames[0])));
        exchange.sendResponseHeaders(200, 0);
        listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized (this) {
            peak = Math.max(peak, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            int chunk = Math.max(1, bytesPerSecond / 4);
            for (int at = frames[0]; ; Thread.sleep(250)) {
                int n = Math.min(chunk, frames[1] - at);
                out.write(file, at, n);
                out.flush();
                at = at + n < frames[1] ? at + n : frames[0];
            }
        } catch (IOException | InterruptedException gone) {
            // the listener went away
        } finally {
            listeners.remove(exchange);
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        if (source.isFile()) {
            byte[] file = Files.readAllBytes(source.toPath());
            Set<String> addresses = new HashSet<>(listeners.values());
            int current = listeners.size();
            int peakNow;
            synchronized (this) {
                peakNow = peak;
            }
            line = current + ",1," + peakNow + "," + MAX_LISTENERS + "," + addresses.size() + ","
                    + bitrate(file, audioFrames(file)[0]) + "," + songTitle(file);
        } else {
            line = "0,0,0," + MAX_LISTENERS + ",0,0,";
        }
        StandInServer.send(exchange, 200, "text/html",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Where the MPEG frames start and end: after an ID3v2 tag, before an ID3v1 tag. */
    static int[] audioFrames(byte[] file) {
        int start = 0;
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
            start = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
        }
        while (start + 1 < file.length && !((file[start] & 0xff) == 0xff && (file[start + 1] & 0xe0) == 0xe0)) {
            start++;
        }
        int end = hasId3v1(file) ? file.length - 128 : file.length;
        return new int[] {start, end};
    }

    /** kbit/s from the first frame's header (MPEG-1 or MPEG-2/2.5 Layer III). */
    static int bitrate(byte[] file, int frame) {
        if (frame + 2 >= file.length) {
            return 0;
        }
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        boolean version1 = (file[frame + 1] & 0x18) == 0x18;
        int index = (file[frame + 2] & 0xf0) >> 4;
        return (version1 ? mpeg1 : mpeg2)[index];
    }

    /** "Artist - Title" from the ID3v1 tag, else the file's name. */
    String songTitle(byte[] file) {
        if (!hasId3v1(file)) {
            return source.getName();
        }
        String title = field(file, file.length - 125);
        String artist = field(file, file.length - 95);
        return artist.isEmpty() ? title : artist + " - " + title;
    }

    private static boolean hasId3v1(byte[] file) {
        return file.length > 128 && file[file.length - 128] == 'T' && file[file.length - 127] == 'A'
                && file[file.length - 126] == 'G';
    }

    private static String field(byte[] file, int at) {
        byte[] bytes = Arrays.copyOfRange(file, at, at + 30);
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.ISO_8859_1).trim();
    }
}
