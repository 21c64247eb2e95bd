/*
 * Shows a tag lookup's result for one Audio436064 item in dialog 2 with the item's own title and
 * description. Before that, it clears the activity's current task and pending item, removes dialog
 * 3 and stops the blinking.
 */
package net.mivorio.dev734430.app825240;

final class Audio436064_TrackInfoResultHandler implements TrackInfoCallback {
    final Audio436064 activity;
    final AudioItem item;

    Audio436064_TrackInfoResultHandler(Audio436064 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(TrackInfoResult trackInfoResult) {
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year to empty strings instead of leaving them
        // null.
        if (trackInfoResult != null) {
            activity.trackInfoArtist = trackInfoResult.artist;
            activity.trackInfoAlbum = trackInfoResult.album;
            activity.trackInfoYear = trackInfoResult.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
