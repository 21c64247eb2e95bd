package net.mivorio.dev734430.app825240;

/**
 * Audio436109's playlist screen (see PlaylistScreen): a row's track info is looked up for dialog 3,
 * and MetadataFetchCallback, TrackInfoResultListener, ShowTrackInfoRunnable and TrackInfoErrorRunnable
 * show its outcome in dialog 2.
 */
public class Audio436109 extends PlaylistScreen {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastFailedUrl;
    boolean showingTrackInfo;

    @Override
    protected int titleId() {
        return R.string.Audio436109_activity_title;
    }

    @Override
    protected String playlistKey() {
        return "Audio436109/playlist_825240_734430_436109";
    }

    @Override
    protected Class<?> managerClass() {
        return Audio436109_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        return Audio436109_PlaylistManager.getActionPrefix();
    }

    @Override
    protected int[] trackArrays() {
        return new int[] {R.array.Audio436109_track_files, R.array.Audio436109_track_titles,
                R.array.Audio436109_track_descriptions, R.array.Audio436109_track_types};
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio436109_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio436109_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected void lookUpTrackInfo(AudioItem item) {
        startLookup(item, lastFailedUrl, new TrackInfoErrorRunnable(this), new ShowTrackInfoRunnable(this, item),
                new MetadataFetchCallback(this, item), new TrackInfoResultListener(this, item));
    }

    @Override
    protected void fillTrackInfo() {
        prepareTrackInfo();
    }

    @Override
    protected void closeTrackInfo() {
        showingTrackInfo = false;
    }

    /** Dialog 2 for a live stream: the station's name under the track title and its status lines. */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        removeDialog(3);
        clearTrackInfo();
        trackInfoTitle = titleWithStation(item, info);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = stationStatus(info);
        trackInfoDescription = item.description;
        prepareTrackInfo();
        showingTrackInfo = true;
        onTrackInfoReady();
        showDialog(2);
    }

    /** Forgets the finished lookup and the previous track's info. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
    }

    /** Brings dialog 2's text back to its top for the new track. */
    void onTrackInfoReady() {
        scrollTrackInfoToTop();
    }

    /** Fills dialog 2's views from the track info fields. */
    void prepareTrackInfo() {
        fillTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
    }
}
