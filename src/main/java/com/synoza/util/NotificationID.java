package com.synoza.util;

import java.util.concurrent.atomic.AtomicInteger;

/** A new id for each system notification. */
public class NotificationID {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int getID() {
        return lastId.incrementAndGet();
    }
}
