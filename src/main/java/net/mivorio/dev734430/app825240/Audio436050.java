package net.mivorio.dev734430.app825240;

/**
 * Audio436050's playlist screen (see PlaylistScreen): a row's track info is looked up for dialog 3,
 * and ShoutcastInfoCallback, TrackInfoLoadCallback, TrackInfoReadyRunnable and TrackInfoErrorRunnable
 * show its outcome in dialog 2, the found title under the track's own.
 */
public class Audio436050 extends PlaylistScreen {
    String itemTitle;
    // the tags' title, or the station's name
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    // the station's status lines
    String infoExtra;
    String itemDescription;
    volatile String lastFailedUrl;
    boolean trackInfoReady;

    @Override
    protected int titleId() {
        return R.string.Audio436050_activity_title;
    }

    @Override
    protected String playlistKey() {
        return "Audio436050/playlist_825240_734430_436050";
    }

    @Override
    protected Class<?> managerClass() {
        return Audio436050_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        return Audio436050_PlaylistManager.getActionPrefix();
    }

    @Override
    protected int[] trackArrays() {
        return new int[] {R.array.Audio436050_track_files, R.array.Audio436050_track_titles,
                R.array.Audio436050_track_descriptions, R.array.Audio436050_track_types};
    }

    @Override
    protected Playlist managerPlaylist() {
        return Audio436050_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio436050_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected void lookUpTrackInfo(AudioItem item) {
        startLookup(item, lastFailedUrl, new TrackInfoErrorRunnable(this), new TrackInfoReadyRunnable(this, item),
                new ShoutcastInfoCallback(this, item), new TrackInfoLoadCallback(this, item));
    }

    /** Dialog 2 from the track info fields: the found title, when another, under the track's own. */
    @Override
    protected void fillTrackInfo() {
        String title = itemTitle != null && itemTitle.length() > 0 ? itemTitle : getString(R.string.track_has_no_title);
        String newline = System.getProperty("line.separator");
        boolean other = infoTitle != null && infoTitle.length() > 0 && !infoTitle.equals(title);
        fillTrackInfoViews(other ? title + newline + newline + infoTitle : title, infoArtist, infoAlbum, null, infoExtra,
                itemDescription);
    }

    @Override
    protected void closeTrackInfo() {
        trackInfoReady = false;
    }

    /** Dialog 2 for a live stream: the station's name under the track title and its status lines. */
    static void applyShoutcastInfo(Audio436050 activity, AudioItem item, ShoutcastInfo info) {
        activity.removeDialog(3);
        resetTrackInfo(activity);
        activity.itemTitle = item.title;
        activity.infoTitle = stationName(info);
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoExtra = activity.stationStatus(info);
        activity.itemDescription = item.description;
        updateTrackViews(activity);
        activity.trackInfoReady = true;
        prepareTrackInfo(activity);
        activity.showDialog(2);
    }

    /** Forgets the finished lookup. */
    static void resetTrackInfo(Audio436050 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /** Brings dialog 2's text back to its top for the new track. */
    static void prepareTrackInfo(Audio436050 activity) {
        activity.scrollTrackInfoToTop();
    }

    /** Fills dialog 2's views from the track info fields. */
    static void updateTrackViews(Audio436050 activity) {
        activity.fillTrackInfo();
    }
}
