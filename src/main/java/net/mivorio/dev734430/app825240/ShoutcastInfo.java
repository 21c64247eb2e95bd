package net.mivorio.dev734430.app825240;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Shoutcast v1 station's status as its "7.html" page gives it: current listeners, stream status
 * (1 online, 0 offline), peak, maximum and unique listeners, bitrate and the song that plays, with
 * the station's name. {@link #empty()} is the one "no status" instance, compared by identity.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", new int[6]);
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private final String name;
    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;

    private ShoutcastInfo(String name, int[] values) {
        this.name = name;
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The station's name, or the song that plays when the station sends no name; never null. */
    String getName() {
        return name;
    }

    /**
     * Reads a 7.html answer, whose body is "current,status,peak,max,unique,bitrate,song" (the song
     * may hold commas). The name is icyName when given, else the song. Returns null when the text is
     * not such a status line.
     */
    static ShoutcastInfo parse(String html, String icyName) {
        if (html == null) {
            return null;
        }
        Matcher body = BODY.matcher(html);
        String text = TAG.matcher(body.find() ? body.group(1) : html).replaceAll("").trim();
        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
                if (values[i] < 0) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String song = parts[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        String station = icyName != null ? icyName.trim() : "";
        return new ShoutcastInfo(station.length() > 0 ? station : song, values);
    }

    /** The status lines of the track info dialog: online or offline, listeners, peak, maximum, bitrate. */
    String describe(Context context) {
        String newline = System.getProperty("line.separator");
        return context.getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newline
                + context.getString(R.string.metadata_peak_listeners, peakListeners) + newline
                + context.getString(R.string.metadata_max_listeners, maxListeners) + newline
                + context.getString(R.string.metadata_bitrate, bitrate);
    }
}
