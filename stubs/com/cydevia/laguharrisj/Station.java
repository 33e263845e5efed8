// Stand-in for the radio station that the sample track arrays point at (a SHOUTcast-style
// server, not rebuilt here): on this machine it serves a live stream (/stream), its status page
// (/7.html) computed from who is listening now, a playlist (/playlist.m3u) and the songs it lists.
// Run: java -cp target/classes com.cydevia.laguharrisj.Station [port], port 8765 by default.
package com.cydevia.laguharrisj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Station {
    static final String[] SONGS = {"Morning Tune", "Noon Tune", "Evening Tune"};
    private static final int RATE = 8000;
    private static final int SONG_SECONDS = 5;
    private static final int MAX_LISTENERS = 100;

    private final HttpServer server;
    private final long started = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    public Station(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new Station(port);
        System.out.println("Station on http://localhost:" + port + "/ (stream, 7.html, playlist.m3u)");
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    /**
     * The song on air: the songs take turns, SONG_SECONDS each.
     */
    String onAir() {
        return SONGS[(int) ((System.currentTimeMillis() - started) / 1000 / SONG_SECONDS % SONGS.length)];
    }

    /**
     * SHOUTcast's status line: current listeners, status, peak, max, unique, bitrate, song title.
     */
    String status() {
        // Here the stream status is always 1 and the bitrate always 64 (8000 * 8 / 1000), whereas
        // a SHOUTcast server reports 0 when no source is connected, along with its source's real
        // bitrate.
        return listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + "," + RATE * 8 / 1000 + "," + onAir();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.equals("/playlist.m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (int i = 0; i < SONGS.length; i++) {
                    m3u.append("#EXTINF:").append(SONG_SECONDS).append(',').append(SONGS[i]).append("\nsong").append(i + 1).append(".wav\n");
                }
                send(exchange, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.matches("/song[1-9]\\.wav") && path.charAt(5) - '0' <= SONGS.length) {
                // A second of audio each tenth of a second, as a slow link would send it.
                send(exchange, "audio/wav", wav(path.charAt(5) - '0', RATE * SONG_SECONDS), RATE);
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Every listener hears the same looping tone, pitched one step above the last song,
            // not the song that onAir() names, unlike a real station, whose stream carries the
            // song its title reports.
            byte[] second = wav(SONGS.length + 1, RATE);
            out.write(second, 0, 44);
            while (running) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void send(HttpExchange exchange, String type, byte[] body, int step) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        for (int off = 0; off < body.length; off += step > 0 ? step : body.length) {
            out.write(body, off, Math.min(step > 0 ? step : body.length, body.length - off));
            out.flush();
            if (step > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * A WAV file of the given length: 8-bit mono tone, a different pitch for each song.
     */
    static byte[] wav(int song, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        int32(out, 36 + samples);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        int32(out, 16);
        int32(out, 1 | 1 << 16);
        int32(out, RATE);
        int32(out, RATE);
        int32(out, 1 | 8 << 16);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        int32(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 220 * song * i / RATE)));
        }
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >> 8 * i & 0xff);
        }
    }
}
