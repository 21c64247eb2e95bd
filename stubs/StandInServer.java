import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the remote audio and station servers that the playlists name: on this machine it
 * serves audio files, .m3u lists, a bounded "live" stream and a Shoutcast v1 status page.
 * Run: java stubs/StandInServer.java [port] [folder] (port: arg, else env STANDIN_PORT, else 8765;
 * folder: the audio root, default src/main/assets). Station settings: -Dstandin.* properties below.
 * URLs: /files/REL_PATH, /playlists/NAME.m3u, /stream/NAME, /7.html
 * The status page describes the server's own stream: the /stream connections open now, the most
 * open at once, the distinct client addresses that have listened, and the nominal bitrate and
 * "ARTIST - TITLE" of the file that the stream last served (read from its Vorbis headers).
 */
public class StandInServer {

    static final int DEFAULT_PORT = 8765;
    static final String STATION = System.getProperty("standin.station", "Stand-in Radio");
    static final int MAX = Integer.getInteger("standin.max", 100);
    static final int STREAM_SECONDS = Integer.getInteger("standin.streamSeconds", 30);
    /** The station's answer in place of its status line when set; "-": it hangs up without one. */
    static final String PAGE = System.getProperty("standin.page");
    /** How long the station takes to answer, in milliseconds. */
    static final int DELAY = Integer.getInteger("standin.delay", 0);

    static Path root;
    static int port;
    /** The /stream connections open now, and the most open at once since the server started. */
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    /** The distinct client addresses that have listened on /stream. */
    static final Set<InetAddress> addresses = ConcurrentHashMap.newKeySet();
    /** The file that the stream last served; null before it served any. */
    static volatile Path served;

    /** A file's nominal bitrate in kbps and its song, "ARTIST - TITLE" (else TITLE, else the file name). */
    record Tags(int bitrate, String song) {
    }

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

    /** The folder under the root that a name names, else the root. */
    static Path folder(String name) {
        Path dir = root.resolve(name).normalize();
        return dir.startsWith(root) && Files.isDirectory(dir) ? dir : root;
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
        Path dir = folder(name);
        String base = "http://localhost:" + port;
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String f : audioFiles(dir)) {
            String title = f.substring(f.lastIndexOf('/') + 1).replaceAll("\\.[^.]+$", "").replace('_', ' ');
            m3u.append("#EXTINF:-1,").append(title).append('\n').append(base).append("/files/").append(f).append('\n');
        }
        m3u.append("#EXTINF:-1,").append(STATION).append('\n').append(base).append("/stream/").append(name).append('\n');
        send(ex, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The file that /stream/NAME serves: the file NAME names, else the first audio file of its folder or the root's. */
    static Path streamed(String name) throws IOException {
        Path p = resolve(name);
        if (p == null) {
            List<String> files = audioFiles(folder(name));
            p = files.isEmpty() ? null : root.resolve(files.get(0));
        }
        return p;
    }

    /**
     * Reads an Ogg Vorbis file's first two packets, reassembled from its pages: the identification
     * header's nominal bitrate and the comment header's ARTIST and TITLE. A file that is not Ogg
     * Vorbis gives bitrate 0 and its file name.
     */
    static Tags tags(Path p) throws IOException {
        String fileName = p.getFileName().toString();
        byte[] b = Files.readAllBytes(p);
        List<ByteBuffer> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            for (int page = 0; packets.size() < 2 && page + 27 <= b.length
                    && new String(b, page, 4, StandardCharsets.ISO_8859_1).equals("OggS"); ) {
                int segments = b[page + 26] & 0xff;
                int data = page + 27 + segments;
                for (int i = 0; i < segments; i++) {
                    int length = b[page + 27 + i] & 0xff;
                    packet.write(b, data, length);
                    data += length;
                    if (length < 255) {
                        packets.add(ByteBuffer.wrap(packet.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
                        packet.reset();
                    }
                }
                page = data;
            }
            if (packets.size() < 2 || !header(packets.get(0), 1) || !header(packets.get(1), 3)) {
                return new Tags(0, fileName);
            }
            int bitrate = Math.max(0, Math.round(packets.get(0).getInt(20) / 1000f));
            ByteBuffer comments = packets.get(1);
            comments.position(7);
            comments.position(comments.position() + 4 + comments.getInt());
            Map<String, String> tags = new HashMap<>();
            for (int count = comments.getInt(); count > 0; count--) {
                byte[] comment = new byte[comments.getInt()];
                comments.get(comment);
                String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
                if (pair.length == 2) {
                    tags.putIfAbsent(pair[0].toUpperCase(Locale.ROOT), pair[1]);
                }
            }
            String artist = tags.get("ARTIST");
            String title = tags.get("TITLE");
            return new Tags(bitrate, title == null ? fileName : artist == null ? title : artist + " - " + title);
        } catch (RuntimeException e) {
            return new Tags(0, fileName); // lengths that run past the file or the packet
        }
    }

    /** Whether a packet starts as the Vorbis header of that type: the type byte, then "vorbis". */
    static boolean header(ByteBuffer packet, int type) {
        return packet.limit() >= 7 && packet.get(0) == type
                && new String(packet.array(), 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis");
    }

    static void stream(HttpExchange ex) throws IOException {
        Path p = streamed(tail(ex, "/stream/"));
        if (p == null) {
            send(ex, 404, "text/plain", "no audio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        addresses.add(ex.getRemoteAddress().getAddress());
        served = p;
        try {
            byte[] bytes = Files.readAllBytes(p);
            ex.getResponseHeaders().set("Content-Type", mime(p.toString()));
            ex.getResponseHeaders().set("icy-name", STATION);
            ex.getResponseHeaders().set("icy-br", String.valueOf(tags(p).bitrate()));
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
        } finally {
            listeners.decrementAndGet();
        }
    }

    /**
     * The Shoutcast v1 status page, with the station's name in the icy-name header. Status is 1 while
     * the root holds an audio file to stream; before the stream served any, the bitrate and song are
     * those of the file it would serve for the root.
     */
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
        Path first = streamed("");
        Path p = served != null && Files.isRegularFile(served) ? served : first;
        Tags tags = p != null ? tags(p) : new Tags(0, "");
        ex.getResponseHeaders().set("icy-name", STATION);
        send(ex, 200, "text/html", (PAGE != null ? PAGE : "<html><body>" + listeners.get() + "," + (first != null ? 1 : 0)
                + "," + peak.get() + "," + MAX + "," + addresses.size() + "," + tags.bitrate() + ","
                + tags.song().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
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
