package com.meltador.app.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new notification id on each call, so every push keeps its own notification.
 */
public class NotificationID {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int getID() {
        return lastId.incrementAndGet();
    }
}
