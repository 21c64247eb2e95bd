package net.mivorio.dev734430.app825240;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide unique, non-zero ids for PendingIntent request codes and notifications.
 * It starts from the clock, so ids seldom repeat those of an earlier run.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator() {
    }

    public static int next() {
        int id = NEXT.incrementAndGet();
        return id != 0 ? id : NEXT.incrementAndGet();
    }
}
