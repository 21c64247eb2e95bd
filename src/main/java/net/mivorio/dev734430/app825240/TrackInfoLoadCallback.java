/*
 * Fills the activity's track info from a lookup result and replaces dialog 3 with dialog 2; a null
 * result leaves the title, artist and album blank.
 */
package net.mivorio.dev734430.app825240;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio436050 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio436050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        activity.removeDialog(3);
        Audio436050.resetTrackInfo(activity);
        activity.itemTitle = item.title;
        if (result != null) {
            activity.infoTitle = result.title;
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoExtra = "";
        activity.itemDescription = item.description;
        Audio436050.updateTrackViews(activity);
        // Fields are reset first and then filled, and trackInfoReady is true before
        // prepareTrackInfo and showDialog(2) run.
        activity.trackInfoReady = true;
        Audio436050.prepareTrackInfo(activity);
        activity.showDialog(2);
    }
}
