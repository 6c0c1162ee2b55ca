/*
 * Hands out increasing integers for request codes, starting from one in each process.
 */
package com.belvodor.lagudidikempotlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents. Each call gives a new one, so no two pending intents of the
 * app replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The atomic counter keeps codes distinct even when several threads ask at once.
        return last.incrementAndGet();
    }
}
