/*
 * Stand-in for the Shoutcast v1 internet radio server that the app's live stream names,
 * http://localhost:8000/stream, and that also hosts the remote songs of radio.m3u. The real
 * station cannot be had here, so this one serves, on localhost only:
 *   /stream        the first .mp3 of its folder, looped at the bitrate, to each listener for as
 *                  long as it stays connected
 *   /7.html        the v1 status page, "current,status,peak,max,unique,bitrate,song", computed
 *                  from the listeners it really has (max, bitrate and song are its settings)
 *   /files/<name>  a file from its folder, 404 otherwise
 * Standalone: java stubs/radio/ShoutcastServer.java [port] [filesDir]  (8000, stubs/radio/files)
 * In a test: ShoutcastServer.start(port, dir) and ShoutcastServer.stop().
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastServer {
    /** Settings the status page reports as they are. */
    public static volatile int maxListeners = 32;
    public static volatile int bitrate = 128;
    public static volatile String songTitle = "Paper Kites at Dusk";

    private static HttpServer server;
    private static ExecutorService threads;
    private static File folder;
    // Listener counts, guarded by the class lock.
    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> listenerAddresses = new HashSet<>();

    public static synchronized void start(int port, File dir) throws IOException {
        folder = dir;
        currentListeners = 0;
        peakListeners = 0;
        listenerAddresses.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", ShoutcastServer::stream);
        server.createContext("/7.html", ShoutcastServer::status);
        server.createContext("/files/", ShoutcastServer::file);
        // One thread per exchange: each listener holds its thread while it stays connected.
        threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        // Interrupts the listeners' loops.
        threads.shutdownNow();
    }

    private static void stream(HttpExchange exchange) throws IOException {
        File song = firstSong();
        if (song == null) {
            send(exchange, 404, "text/plain", "No song in " + folder);
            return;
        }
        byte[] audio = Files.readAllBytes(song.toPath());
        synchronized (ShoutcastServer.class) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            // Addresses stay in the set after their listener leaves, so the unique figure counts
            // every address seen since start. A real Shoutcast server reports unique listeners
            // among those currently connected.
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Harbor Lights Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Only plain audio follows. No ICY metadata blocks are inserted even if a client asks
            // for them, whereas a real Shoutcast server interleaves the song title when requested.
            exchange.sendResponseHeaders(200, 0);
            // A quarter second of audio every quarter second, as a live station sends it.
            int slice = bitrate * 1000 / 8 / 4;
            for (int at = 0; ; at = (at + slice) % audio.length) {
                out.write(audio, at, Math.min(slice, audio.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            synchronized (ShoutcastServer.class) {
                currentListeners--;
            }
        }
    }

    private static void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (ShoutcastServer.class) {
            // The station is on air (status 1) while it has a song to send.
            body = currentListeners + "," + (firstSong() != null ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + listenerAddresses.size() + "," + bitrate + "," + songTitle;
        }
        send(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        // A name with a slash could reach outside the folder.
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The song the station plays: the first .mp3 of its folder by name, or null. */
    private static File firstSong() {
        File[] songs = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (songs == null || songs.length == 0) {
            return null;
        }
        Arrays.sort(songs);
        return songs[0];
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File dir = new File(args.length > 1 ? args[1] : "stubs/radio/files");
        start(port, dir);
        System.out.println("Shoutcast stand-in on http://localhost:" + port + "/ serving " + dir);
    }
}
