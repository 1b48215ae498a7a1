/*
 * Publishes the most recent Frame to any thread; volatile makes each new reference visible to
 * readers.
 */
package com.zenratra.ashveilbot;

/** Latest analysed frame, shared between threads through a volatile static. */
public final class FrameStore {
    private static volatile Frame latest;

    public static void set(Frame f) { latest = f; }
    public static Frame get() { return latest; }
}
