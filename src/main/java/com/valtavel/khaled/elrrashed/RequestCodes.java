/*
 * Hands out distinct ints from one atomic counter shared by the whole process, so concurrent
 * callers never get the same code.
 */
package com.valtavel.khaled.elrrashed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them replace each other.
 */
public final class RequestCodes {

    /**
     * Starts at 0, so the first next() returns 1.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A fresh code on each call (1, 2, 3, ... for the life of the process).
     */
    public static int next() {
        return counter.incrementAndGet();
    }
}
