package com.zenbelio;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so PendingIntents that differ only in their extras are not merged. */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return last.incrementAndGet();
    }
}
