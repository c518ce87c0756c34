package com.mivorio.dev847738.app989449;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents that differ only
 * in their extras don't replace each other.
 */
public final class RequestCodeSource {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodeSource() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
