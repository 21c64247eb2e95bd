/*
 * Shows dialog 2 for an item from its own title and description alone: dialog 3 is removed, the
 * time blink and refresh progress are stopped, and the artist, album, year and station fields are
 * set to empty strings.
 */
package net.mivorio.dev734430.app825240;

final class Audio436051_OwnTrackInfoRunnable implements Runnable {
   final Audio436051 activity;
   final AudioItem item;

   Audio436051_OwnTrackInfoRunnable(Audio436051 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.stopTimeBlink();
      activity.hideRefreshProgress();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
