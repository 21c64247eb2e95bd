package net.mivorio.dev734430.app825240;

/**
 * Passes stream info lookups back to the activity and records the stream's URL for some failures.
 */
final class ShoutcastInfoCallback implements MetadataFetchTask.StationInfoCallback {
    final Audio436050 activity;
    final AudioItem item;

    ShoutcastInfoCallback(Audio436050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio436050.applyShoutcastInfo(activity, item, info);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only a station with no answer or a bad answer is kept, so that it is not asked again.
        switch (reason) {
            case MetadataFetchTask.ERROR_BAD_ANSWER:
            case MetadataFetchTask.ERROR_NO_ANSWER:
                activity.lastFailedUrl = url;
                break;
        }
    }
}
