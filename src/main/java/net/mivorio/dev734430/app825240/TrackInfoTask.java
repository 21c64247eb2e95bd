package net.mivorio.dev734430.app825240;

import android.os.AsyncTask;

/**
 * Base of the track info lookups: one cancellable lookup of one source (a stream's URL, a file's
 * path or an asset) on a background thread, whose result goes to the subclass's callback on the
 * main thread unless the lookup was cancelled first.
 *
 * @param <P> what is looked up
 * @param <R> what the lookup gives
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        return lookup(sources != null && sources.length > 0 ? sources[0] : null);
    }

    /** Runs on the background thread; source may be null. */
    protected abstract R lookup(P source);

    @Override
    protected final void onPostExecute(R result) {
        if (!isCancelled()) {
            deliver(result);
        }
    }

    /** Runs on the main thread with the lookup's result. */
    protected abstract void deliver(R result);
}
