package net.mivorio.dev734430.app825240;

final class Audio436064_StationInfoHandler implements MetadataFetchTask.StationInfoCallback {
    final Audio436064 activity;
    final AudioItem item;

    Audio436064_StationInfoHandler(Audio436064 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String url, int code) {
        // Only a station with no answer or a bad answer is kept, so that it is not asked again.
        if (code == MetadataFetchTask.ERROR_BAD_ANSWER || code == MetadataFetchTask.ERROR_NO_ANSWER)
            activity.lastFailedUrl = url;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }
}
