/*
 * Runs one of the app's playlist screens on PlaylistScreen, supplying its title, saved playlist
 * key, playlist manager and track resource arrays. A toolbar custom view, shown from creation,
 * serves as refresh progress until the manager's broadcast arrives. While a track info lookup's
 * task runs, the toolbar title blinks. Each outcome handler stops the blink and the progress,
 * fills the trackInfo fields, refreshes dialog 2's views from them and shows dialog 2. A station
 * that gave no answer or a bad one is kept in lastFailedUrl and handed to the next lookup.
 */
package net.mivorio.dev734430.app825240;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

/**
 * Audio436052's playlist screen (see PlaylistScreen): the toolbar shows the refresh progress while
 * its playlist manager expands the playlist, the toolbar title blinks while a track info lookup runs,
 * and StationInfoHandler, TrackInfoResultHandler, OwnTrackInfoRunnable and TrackInfoErrorRunnable show
 * the lookup's outcome in dialog 2.
 */
public class Audio436052 extends PlaylistScreen {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by a fetch callback and read by the next lookUpTrackInfo; volatile so that a write
     * from another thread is seen.
     */
    volatile String lastFailedUrl;
    /**
     * True while dialog 2 shows track info; closeTrackInfo sets it back to false.
     */
    boolean showingTrackInfo;
    // toggles the toolbar title while a track info lookup runs
    private final Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                // Flips the title flag. With DISPLAY_SHOW_TITLE set, the AND is nonzero, the test
                // is false and the title is hidden; with it clear, the title is shown again.
                bar.setDisplayShowTitleEnabled((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) == 0);
            }
        }
    });

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The refresh progress layout becomes the toolbar's custom view and shows at once;
            // stopRefreshAnimation hides it.
            bar.setCustomView(R.layout.refresh_progress);
            bar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The blinker is stopped before super.onDestroy(), so the activity does not end with a
        // title blink still started.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected int titleId() {
        return R.string.Audio436052_activity_title;
    }

    @Override
    protected String playlistKey() {
        return "Audio436052/playlist_825240_734430_436052";
    }

    @Override
    protected Class<?> managerClass() {
        return Audio436052_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        return Audio436052_PlaylistManager.getActionPrefix();
    }

    @Override
    protected int[] trackArrays() {
        return new int[] {R.array.Audio436052_track_files, R.array.Audio436052_track_titles,
                R.array.Audio436052_track_descriptions, R.array.Audio436052_track_types};
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio436052_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio436052_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /** The expansion's end, expanded or not, ends the refresh progress. */
    @Override
    protected void onPlaylistBroadcast(Intent intent) {
        stopRefreshAnimation();
        super.onPlaylistBroadcast(intent);
    }

    @Override
    protected void lookUpTrackInfo(AudioItem item) {
        startLookup(item, lastFailedUrl, new TrackInfoErrorRunnable(this), new OwnTrackInfoRunnable(this, item),
                new StationInfoHandler(this, item), new TrackInfoResultHandler(this, item));
        // The blink starts only when startLookup left a task in trackInfoTask; otherwise the title
        // is left as it is.
        if (trackInfoTask != null) {
            titleBlinker.start();
        }
    }

    @Override
    protected void cancelTrackInfo() {
        // The title is restored before the base class cancels the lookup, so a cancelled lookup
        // does not leave the title hidden mid-blink.
        stopTitleBlink();
        super.cancelTrackInfo();
    }

    @Override
    protected void fillTrackInfo() {
        refreshTrackInfoViews();
    }

    @Override
    protected void closeTrackInfo() {
        showingTrackInfo = false;
    }

    /** Dialog 2 for a live stream: the station's name under the track title and its status lines. */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        removeDialog(3);
        stopTitleBlink();
        // The station's name joins the item's title here; artist, album and year stay empty for a
        // stream.
        trackInfoTitle = titleWithStation(item, info);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = stationStatus(info);
        trackInfoDescription = item.description;
        // The views are refreshed from the fields just set, before dialog 2 is shown.
        refreshTrackInfoViews();
        showingTrackInfo = true;
        stopRefreshAnimation();
        showDialog(2);
    }

    /** Ends the title's blinking, leaving the title shown. */
    void stopTitleBlink() {
        titleBlinker.stop();
        // The title is forced back on, as the blink may have stopped in its hidden phase.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(true);
        }
    }

    /** Hides the toolbar's refresh progress. */
    void stopRefreshAnimation() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Hides the refresh_progress custom view that onCreate enabled.
            bar.setDisplayShowCustomEnabled(false);
        }
    }

    /** Fills dialog 2's views from the track info fields. */
    void refreshTrackInfoViews() {
        fillTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
    }

    /**
     * Callback for a metadata fetch on one item; errors only record the station's URL, success
     * shows track info for that item.
     */
    static final class StationInfoHandler implements MetadataFetchTask.StationInfoCallback {
        final Audio436052 activity;
        final AudioItem item;

        StationInfoHandler(Audio436052 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String url, int code) {
            // Only a station with no answer or a bad answer is kept, so that it is not asked again.
            if(code != MetadataFetchTask.ERROR_BAD_ANSWER && code != MetadataFetchTask.ERROR_NO_ANSWER) {
                return;
            }
            // The next lookUpTrackInfo passes this URL to startLookup.
            activity.lastFailedUrl = url;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Shows a tag lookup's result for one item in dialog 2; a null result blanks artist, album and
     * year to empty strings.
     */
    static final class TrackInfoResultHandler implements TrackInfoCallback {
        final Audio436052 activity;
        final AudioItem item;

        TrackInfoResultHandler(Audio436052 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfoResult result) {
            activity.removeDialog(3);
            activity.stopTitleBlink();
            activity.trackInfoTitle = item.title;
            if(result != null) {
                activity.trackInfoArtist = result.artist;
                activity.trackInfoAlbum = result.album;
                activity.trackInfoYear = result.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.refreshTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.stopRefreshAnimation();
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 from the item's own title and description only, with every tag and station
     * field empty.
     */
    static final class OwnTrackInfoRunnable implements Runnable {
        final Audio436052 activity;
        final AudioItem item;

        OwnTrackInfoRunnable(Audio436052 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.stopTitleBlink();
            activity.stopRefreshAnimation();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.refreshTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
}
