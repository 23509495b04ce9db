/*
 * Hands out distinct PendingIntent request codes from one atomic counter shared by all callers.
 */
package com.sydetro.billyraycyrus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The system keeps PendingIntents after the process dies, so the
 * count starts from the clock rather than from 0, where it would meet the codes of the last run.
 */
public final class RequestCodes {
    /**
     * The cast keeps the low 32 bits of the millisecond clock, so the seed may be negative;
     * incrementAndGet wraps from Integer.MAX_VALUE to MIN_VALUE.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    /** A new request code on each call. */
    public static int next() {
        return last.incrementAndGet();
    }
}
