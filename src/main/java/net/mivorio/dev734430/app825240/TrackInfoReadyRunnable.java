/*
 * Shows dialog 2 for an item with no looked-up info: title, artist, album and extra are blanked,
 * and the item's own title and description are used.
 */
package net.mivorio.dev734430.app825240;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio436050 activity;
    final AudioItem item;

    TrackInfoReadyRunnable(Audio436050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio436050.resetTrackInfo(activity);
        // Unlike TrackInfoLoadCallback, this calls prepareTrackInfo before the fields are filled
        // and before trackInfoReady is set.
        Audio436050.prepareTrackInfo(activity);
        activity.itemTitle = item.title;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoExtra = "";
        activity.itemDescription = item.description;
        Audio436050.updateTrackViews(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
