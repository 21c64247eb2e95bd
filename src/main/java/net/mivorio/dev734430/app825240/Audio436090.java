package net.mivorio.dev734430.app825240;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Audio436090's playlist screen (see PlaylistScreen): Audio436090$16 to $19 show a row's track info
 * lookup's outcome in dialog 2, beside the app's logo, while the screen keeps its orientation.
 */
public class Audio436090 extends PlaylistScreen {
    private Bitmap logoBitmap;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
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
        startLookup(item, lastFailedUrl, new Audio436090$19(this), new Audio436090$18(this, item),
                new Audio436090$16(this, item), new Audio436090$17(this, item));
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
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Dialog 2 for a live stream, once the fetch task's callback has returned. */
    void loadTrackInfoInBackground(final AudioItem item, final ShoutcastInfo info) {
        handler.post(() -> {
            removeDialog(3);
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
        int size = logo.getIntrinsicWidth() > 0 ? logo.getIntrinsicWidth() : 48;
        logoBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, size, size);
        logo.draw(new Canvas(logoBitmap));
    }

    /** Keeps the screen in its orientation while the popup shows: a rotation would lose its content. */
    static void updateScreenOrientationForPopup(Audio436090 activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
