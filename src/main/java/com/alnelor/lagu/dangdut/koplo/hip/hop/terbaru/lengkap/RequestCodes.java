/*
 * Hands out PendingIntent request codes from a process-wide counter starting at 1000;
 * AtomicInteger keeps them distinct across threads.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
