/*
 * Hands out increasing integer request codes from a process-wide counter.
 */
package com.cydevia.laguharrisj;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    /**
     * Starts at 1000, so the first call to next returns 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // The increment is atomic, so concurrent callers each get a distinct value.
        return last.incrementAndGet();
    }
}
