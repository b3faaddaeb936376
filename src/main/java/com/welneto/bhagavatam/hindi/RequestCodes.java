package com.welneto.bhagavatam.hindi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on every call, so that two pending
 * intents never replace each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
