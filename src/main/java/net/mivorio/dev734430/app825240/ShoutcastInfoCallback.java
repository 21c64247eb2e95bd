package net.mivorio.dev734430.app825240;

/**
 * Passes stream info lookups back to the activity and records the message for some failures.
 */
final class ShoutcastInfoCallback implements MetadataFetchTask.FileChooserCallback {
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
    public final void onError(String message, int reason) {
        // Only reasons -3 and -1 store the message; any other reason is dropped without effect.
        switch (reason) {
            case -3:
            case -1:
                activity.errorMessage = message;
                break;
        }
    }
}
