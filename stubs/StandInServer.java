import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the remote audio and station servers that the playlists name: on this machine it
 * serves audio files, .m3u lists, a bounded "live" stream and a Shoutcast v1 status page.
 * Run: java stubs/StandInServer.java [port] [folder] (port: arg, else env STANDIN_PORT, else 8765;
 * folder: the audio root, default src/main/assets). Station settings: -Dstandin.* properties below.
 * URLs: /files/REL_PATH, /playlists/NAME.m3u, /stream/NAME, /7.html
 */
public class StandInServer {

    static final int DEFAULT_PORT = 8765;
    static final String STATION = System.getProperty("standin.station", "Stand-in Radio");
    static final String SONG = System.getProperty("standin.song", "Stand-in Artist - Stand-in Song");
    static final int STATUS = Integer.getInteger("standin.status", 1);
    static final int LISTENERS = Integer.getInteger("standin.listeners", 12);
    static final int PEAK = Integer.getInteger("standin.peak", 40);
    static final int MAX = Integer.getInteger("standin.max", 100);
    static final int UNIQUE = Integer.getInteger("standin.unique", 9);
    static final int BITRATE = Integer.getInteger("standin.bitrate", 128);
    static final int STREAM_SECONDS = Integer.getInteger("standin.streamSeconds", 30);
    /** The station's answer in place of its status line when set; "-": it hangs up without one. */
    static final String PAGE = System.getProperty("standin.page");
    /** How long the station takes to answer, in milliseconds. */
    static final int DELAY = Integer.getInteger("standin.delay", 0);

    static Path root;
    static int port;

    public static void main(String[] args) throws IOException {
        String env = System.getenv("STANDIN_PORT");
        port = args.length > 0 ? Integer.parseInt(args[0]) : env != null ? Integer.parseInt(env) : DEFAULT_PORT;
        root = Paths.get(args.length > 1 ? args[1] : "src/main/assets").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/files/", StandInServer::file);
        server.createContext("/playlists/", StandInServer::list);
        server.createContext("/stream/", StandInServer::stream);
        server.createContext("/7.html", StandInServer::status);
        server.start();
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + root);
    }

    /** The file under the root that a path names, or null when it names none or leaves the root. */
    static Path resolve(String rel) {
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root) && Files.isRegularFile(p) ? p : null;
    }

    /** Audio files under a folder, as paths relative to the root, sorted. */
    static List<String> audioFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(n -> n.matches("(?i).*\\.(ogg|mp3|wav|m4a|aac|flac)")).sorted().collect(Collectors.toList());
        }
    }

    static String mime(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".ogg") ? "audio/ogg"
                : "audio/" + n.substring(n.lastIndexOf('.') + 1);
    }

    static String tail(HttpExchange ex, String prefix) {
        return ex.getRequestURI().getPath().substring(prefix.length());
    }

    static void file(HttpExchange ex) throws IOException {
        Path p = resolve(tail(ex, "/files/"));
        if (p == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, mime(p.toString()), Files.readAllBytes(p));
        }
    }

    static void list(HttpExchange ex) throws IOException {
        String name = tail(ex, "/playlists/").replaceAll("\\.m3u$", "");
        Path dir = root.resolve(name).normalize();
        if (!dir.startsWith(root) || !Files.isDirectory(dir)) {
            dir = root;
        }
        String base = "http://localhost:" + port;
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String f : audioFiles(dir)) {
            String title = f.substring(f.lastIndexOf('/') + 1).replaceAll("\\.[^.]+$", "").replace('_', ' ');
            m3u.append("#EXTINF:-1,").append(title).append('\n').append(base).append("/files/").append(f).append('\n');
        }
        m3u.append("#EXTINF:-1,").append(STATION).append('\n').append(base).append("/stream/").append(name).append('\n');
        send(ex, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void stream(HttpExchange ex) throws IOException {
        String name = tail(ex, "/stream/");
        Path p = resolve(name);
        if (p == null) {
            Path dir = root.resolve(name).normalize();
            List<String> files = audioFiles(dir.startsWith(root) && Files.isDirectory(dir) ? dir : root);
            p = files.isEmpty() ? null : root.resolve(files.get(0));
        }
        if (p == null) {
            send(ex, 404, "text/plain", "no audio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(p);
        ex.getResponseHeaders().set("Content-Type", mime(p.toString()));
        ex.getResponseHeaders().set("icy-name", STATION);
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        ex.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
        try (OutputStream out = ex.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(bytes);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    /** The Shoutcast v1 status page, with the station's name in the icy-name header. */
    static void status(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if ("-".equals(PAGE)) {
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("icy-name", STATION);
        send(ex, 200, "text/html", (PAGE != null ? PAGE : "<html><body>" + LISTENERS + "," + STATUS + "," + PEAK + ","
                + MAX + "," + UNIQUE + "," + BITRATE + "," + SONG + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
