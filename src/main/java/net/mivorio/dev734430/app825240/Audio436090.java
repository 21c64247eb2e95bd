/*
 * Runs one of the app's playlist screens on PlaylistScreen with its own title, saved playlist key,
 * playlist manager and track resource arrays. Each outcome of a track info lookup removes dialog
 * 3, fills the info fields, draws a fresh logo bitmap, locks the screen's orientation and shows
 * dialog 2. fillTrackInfo then puts the fields into the dialog's views, with the logo left of the
 * title. Closing the dialog drops it, so the next one is built again, and releases the orientation
 * lock. A station that gave no answer or a bad one is kept in lastFailedUrl for the next lookup.
 */
package net.mivorio.dev734430.app825240;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Audio436090's playlist screen (see PlaylistScreen): StationInfoHandler, TrackInfoResultHandler,
 * OwnTrackInfoRunnable and TrackInfoErrorRunnable show a row's track info lookup's outcome in dialog 2, beside the app's logo, while the screen keeps its orientation.
 */
public class Audio436090 extends PlaylistScreen {
    /**
     * Drawn anew by loadLogoBitmap for each shown track info and cleared first; null means no logo
     * beside the title.
     */
    private Bitmap logoBitmap;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Volatile because a fetch callback writes it and lookUpTrackInfo reads it.
     */
    volatile String lastFailedUrl;
    boolean showingTrackInfo;

    @Override
    protected int titleId() {
        return R.string.Audio436090_activity_title;
    }

    @Override
    protected String playlistKey() {
        return "Audio436090/playlist_825240_734430_436090";
    }

    @Override
    protected Class<?> managerClass() {
        return Audio436090_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        return Audio436090_PlaylistManager.getActionPrefix();
    }

    @Override
    protected int[] trackArrays() {
        return new int[] {R.array.Audio436090_track_files, R.array.Audio436090_track_titles,
                R.array.Audio436090_track_descriptions, R.array.Audio436090_track_types};
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio436090_PlaylistManager.getPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio436090_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected void lookUpTrackInfo(AudioItem item) {
        startLookup(item, lastFailedUrl, new TrackInfoErrorRunnable(this), new OwnTrackInfoRunnable(this, item),
                new StationInfoHandler(this, item), new TrackInfoResultHandler(this, item));
    }

    /** Fills dialog 2's views from the info fields, the logo beside the title. */
    @Override
    protected void fillTrackInfo() {
        fillTrackInfoViews(infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription);
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setCompoundDrawablesWithIntrinsicBounds(
                logoBitmap != null ? new BitmapDrawable(getResources(), logoBitmap) : null, null, null, null);
    }

    /** The closed dialog 2 is dropped, so that the next one is built and prepared for its track. */
    @Override
    protected void closeTrackInfo() {
        showingTrackInfo = false;
        removeDialog(2);
        // UNSPECIFIED undoes the LOCKED request made when the dialog opened, so the screen can
        // rotate again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Dialog 2 for a live stream, once the fetch task's callback has returned. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        handler.post(() -> {
            removeDialog(3);
            // The old bitmap is dropped before the fields change, and a new one is drawn after
            // them.
            clearLogoBitmap();
            infoTitle = titleWithStation(item, info);
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoShoutcast = stationStatus(info);
            infoDescription = item.description;
            loadLogoBitmap();
            showingTrackInfo = true;
            updateScreenOrientationForPopup(this);
            showDialog(2);
        });
    }

    /** Drops the logo that the previous track info showed. */
    void clearLogoBitmap() {
        logoBitmap = null;
    }

    /** Draws the app's logo, or its icon when it has none, beside dialog 2's title. */
    void loadLogoBitmap() {
        Drawable logo = getApplicationInfo().loadLogo(getPackageManager());
        logo = logo != null ? logo : getApplicationInfo().loadIcon(getPackageManager());
        // A drawable with no intrinsic width, such as one reporting -1, gets a 48-pixel square. A
        // logo 96 wide gives a 96 by 96 bitmap and its height is ignored, so a non-square logo is
        // stretched to the square.
        int size = logo.getIntrinsicWidth() > 0 ? logo.getIntrinsicWidth() : 48;
        logoBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, size, size);
        logo.draw(new Canvas(logoBitmap));
    }

    /** Keeps the screen in its orientation while the popup shows: a rotation would lose its content. */
    static void updateScreenOrientationForPopup(Audio436090 activity) {
        // LOCKED keeps whatever orientation the screen has now; closeTrackInfo lifts it with
        // UNSPECIFIED.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    static final class StationInfoHandler implements MetadataFetchTask.StationInfoCallback {
        final Audio436090 audio;
        final AudioItem track;

        StationInfoHandler(Audio436090 audio, AudioItem track) {
            this.audio = audio;
            this.track = track;
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Any other error code falls through the switch and changes nothing.
            switch (errorCode) {
                // Only a station with no answer or a bad answer is kept, so that it is not asked again.
                case MetadataFetchTask.ERROR_BAD_ANSWER:
                case MetadataFetchTask.ERROR_NO_ANSWER:
                    // Read by the next lookUpTrackInfo, which passes it to startLookup.
                    this.audio.lastFailedUrl = url;
                    return;
            }
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            this.audio.showTrackInfo(track, shoutcastInfo);
        }
    }

    /**
     * Shows a tag lookup's result for one track in dialog 2. Unlike showTrackInfo, it changes the
     * fields directly, without posting to the handler, and a null result blanks artist, album and
     * year.
     */
    static final class TrackInfoResultHandler implements TrackInfoCallback {
        final Audio436090 audio;
        final AudioItem track;

        TrackInfoResultHandler(Audio436090 audio, AudioItem track) {
            this.audio = audio;
            this.track = track;
        }

        @Override
        public final void onResult(TrackInfoResult result) {
            this.audio.removeDialog(3);
            this.audio.clearLogoBitmap();
            this.audio.infoTitle = this.track.title;
            if (result != null) {
                this.audio.infoArtist = result.artist;
                this.audio.infoAlbum = result.album;
                this.audio.infoYear = result.year;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoYear = "";
            }
            this.audio.infoShoutcast = "";
            this.audio.infoDescription = this.track.description;
            this.audio.loadLogoBitmap();
            this.audio.showingTrackInfo = true;
            Audio436090.updateScreenOrientationForPopup(this.audio);
            this.audio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 from the track's own title and description, with the tag and station fields
     * empty. It locks the orientation before filling the fields, while the other paths lock it
     * after.
     */
    static final class OwnTrackInfoRunnable implements Runnable {
        final Audio436090 audio;
        final AudioItem track;

        OwnTrackInfoRunnable(Audio436090 audio, AudioItem track) {
            this.audio = audio;
            this.track = track;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            this.audio.clearLogoBitmap();
            Audio436090.updateScreenOrientationForPopup(this.audio);
            this.audio.infoTitle = this.track.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
            this.audio.infoShoutcast = "";
            this.audio.infoDescription = this.track.description;
            this.audio.loadLogoBitmap();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }
}
