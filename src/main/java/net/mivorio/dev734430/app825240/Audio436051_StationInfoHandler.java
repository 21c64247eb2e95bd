package net.mivorio.dev734430.app825240;

/**
 * Callback for a metadata fetch on one item; errors only record the station's URL, success
 * shows track info for that item.
 */
final class Audio436051_StationInfoHandler implements MetadataFetchTask.StationInfoCallback {
   final Audio436051 activity;
   final AudioItem item;

   Audio436051_StationInfoHandler(Audio436051 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code) {
      // Only a station with no answer or a bad answer is kept, so that it is not asked again.
      if(code != MetadataFetchTask.ERROR_BAD_ANSWER && code != MetadataFetchTask.ERROR_NO_ANSWER) {
         return;
      }
      activity.lastFailedUrl = url;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      activity.showTrackInfo(item, info);
   }
}
