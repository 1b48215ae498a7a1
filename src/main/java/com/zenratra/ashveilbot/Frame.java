/*
 * Holds one downscaled frame of ARGB ints together with the real screen size, so positions found
 * in the small frame can be scaled back up to gesture coordinates.
 */
package com.zenratra.ashveilbot;

/** One analysed screen frame as ARGB pixels in scaled (small) coordinates plus the screen size so
 *  callers can map scaled coords back to full-size tap coordinates. */
public final class Frame {
    public final int[] argb;     // w*h ARGB ints
    public final int w, h;       // small frame size
    public final int screenW, screenH; // real screen size for gesture injection
    public final long ts;

    public Frame(int[] argb, int w, int h, int screenW, int screenH, long ts) {
        this.argb = argb; this.w = w; this.h = h;
        this.screenW = screenW; this.screenH = screenH; this.ts = ts;
    }

    /**
     * The float cast avoids integer division; for example, a 1080-pixel-wide screen and a
     * 270-pixel-wide frame give 4.0.
     */
    public float scaleX() { return (float) screenW / w; }
    public float scaleY() { return (float) screenH / h; }
}
