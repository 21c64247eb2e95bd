package net.mivorio.dev734430.app825240;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers: opening a connection, checking its content type and copying its body to a file
 * with progress reports.
 */
public final class HttpTransfer {

    /** Receives the size of a transfer and its progress; a true answer cancels it. */
    public interface TransferListener {
        int progressInterval();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpTransfer() {
    }

    /**
     * Opens a GET connection and reads the response status; an error status is raised as an
     * IOException.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of the given types. */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : contentTypes) {
            if (type != null && mimeType.equals(type.trim().toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. Returns false, with the partial file deleted, when
     * the listener cancels the transfer.
     */
    public static boolean download(HttpURLConnection connection, File destination, TransferListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLengthLong());
        long interval = Math.max(1, listener.progressInterval());
        long transferred = 0;
        long nextReport = interval;
        byte[] buffer = new byte[16 * 1024];
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                transferred += read;
                if (transferred >= nextReport) {
                    nextReport = transferred + interval;
                    if (listener.onProgress(transferred)) {
                        cancelled = true;
                        break;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        if (cancelled) {
            destination.delete();
            return false;
        }
        return true;
    }
}
