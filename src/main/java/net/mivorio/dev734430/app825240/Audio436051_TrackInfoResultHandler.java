/*
 * Receives a tag lookup's result for one item and shows it in dialog 2 under the item's own title
 * and description, after forgetting the finished lookup and stopping the time blink.
 */
package net.mivorio.dev734430.app825240;

final class Audio436051_TrackInfoResultHandler implements TrackInfoCallback {
   final Audio436051 activity;
   final AudioItem item;

   Audio436051_TrackInfoResultHandler(Audio436051 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfoResult result) {
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
      activity.removeDialog(3);
      activity.stopTimeBlink();
      activity.trackInfoTitle = item.title;
      // A null result blanks artist, album and year to empty strings instead of leaving them null.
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
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.hideRefreshProgress();
      activity.showDialog(2);
   }
}
