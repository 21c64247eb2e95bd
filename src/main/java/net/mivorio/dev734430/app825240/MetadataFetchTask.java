package net.mivorio.dev734430.app825240;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's station status: GET scheme://host:port/7.html of the stream's URL (the
 * Shoutcast v1 status page) into a {@link ShoutcastInfo}. A failed lookup reports
 * {@link StationInfoCallback#onError} with the stream's URL and an ERROR_ code, then
 * onShoutcastInfo(ShoutcastInfo.empty()), so that the screen still shows the track's own info; a
 * cancelled lookup reports nothing.
 */
class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** No answer: a bad URL, no connection, a time-out or a read error. */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered with an HTTP error status, which may pass: worth asking again. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The answer is not a Shoutcast status line. */
    static final int ERROR_BAD_ANSWER = -3;
    static final int CONNECT_TIMEOUT_MILLIS = 10000;
    static final int READ_TIMEOUT_MILLIS = 10000;
    /** A status page is far shorter; a server that sends its stream instead is cut off here. */
    private static final int MAX_ANSWER_CHARS = 16384;

    /** Receives the station lookup's outcome on the main thread. */
    interface StationInfoCallback {
        /** url: the stream URL whose status could not be read; code: an ERROR_ constant. */
        void onError(String url, int code);

        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final StationInfoCallback callback;
    private volatile String streamUrl;
    private volatile int errorCode;

    MetadataFetchTask(StationInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo lookup(String url) {
        streamUrl = url;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            String scheme = stream.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme) || stream.getHost().isEmpty()) {
                return fail(ERROR_NO_ANSWER);
            }
            connection = (HttpURLConnection) new URL(scheme, stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Shoutcast v1 serves the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Mivorio)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_HTTP_STATUS);
            }
            StringBuilder html = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), charset(connection.getContentType()))) {
                char[] buffer = new char[2048];
                int n;
                while (!isCancelled() && html.length() < MAX_ANSWER_CHARS && (n = reader.read(buffer)) > 0) {
                    html.append(buffer, 0, n);
                }
            }
            ShoutcastInfo info = ShoutcastInfo.parse(html.toString(), connection.getHeaderField("icy-name"));
            return info != null ? info : fail(ERROR_BAD_ANSWER);
        } catch (IOException | RuntimeException e) {
            return fail(ERROR_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo fail(int code) {
        errorCode = code;
        return null;
    }

    private static Charset charset(String contentType) {
        int at = contentType != null ? contentType.toLowerCase(Locale.US).indexOf("charset=") : -1;
        try {
            return at >= 0 ? Charset.forName(contentType.substring(at + 8).split(";")[0].replace("\"", "").trim())
                    : StandardCharsets.ISO_8859_1;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    @Override
    protected void deliver(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(streamUrl, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }
}
