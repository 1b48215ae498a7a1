/*
 * Tests Vision's detectors on synthetic frames. frame() fills a dark grey background and paints
 * solid rectangles on it. The motion, colour and nameplate tests check which boxes each detector
 * reports. The select test checks how boxes are merged and ranked, and the hp test checks the fill
 * fraction read from a region.
 */
package com.zenratra.ashveilbot;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Vision on 160x120 frames. */
public class VisionTest {
    /**
     * JUnit 4 makes a new instance for each test, so the hue and useColour changes below do not
     * carry into other tests.
     */
    Vision.Params p = new Vision.Params();
    List<Vision.Box> none = Collections.emptyList();

    static Frame frame(int w, int h, int... rects) {
        int[] px = new int[w * h];
        Arrays.fill(px, 0xFF202020);
        // rects is read in groups of five: x0, y0, x1, y1 (both ends inclusive), then the colour,
        // so its length must be a multiple of five.
        for (int r = 0; r < rects.length; r += 5)
            for (int y = rects[r + 1]; y <= rects[r + 3]; y++)
                for (int x = rects[r]; x <= rects[r + 2]; x++) px[y * w + x] = rects[r + 4];
        return new Frame(px, w, h, w * 4, h * 4, 0);
    }

    static Vision.Box box(int x0, int y0, int x1, int y1) {
        // area counts pixels inclusively, so box(70, 50, 89, 69) gives 20 * 20 = 400.
        Vision.Box b = new Vision.Box(); b.x0 = x0; b.y0 = y0; b.x1 = x1; b.y1 = y1; b.area = (x1 - x0 + 1) * (y1 - y0 + 1);
        return b;
    }

    static String bounds(Vision.Box b) { return b.x0 + "," + b.y0 + "," + b.x1 + "," + b.y1; }

    @Test public void motion_blobWhereFramesDifferButNotInHudOrWholeFrame() {
        Frame before = frame(160, 120);
        List<Vision.Box> m = Vision.motionBlobs(before, frame(160, 120, 64, 48, 87, 71, 0xFFE0E0E0), p);
        assertEquals(1, m.size());
        assertEquals("64,48,87,71", bounds(m.get(0)));
        assertTrue(m.get(0).motion);
        // A change limited to the top-left 24x16 corner is expected to give no blob.
        assertTrue(Vision.motionBlobs(before, frame(160, 120, 0, 0, 23, 15, 0xFFE0E0E0), p).isEmpty());
        int[] stripes = new int[8 * 5];
        // Eight full-width stripes, each 8 rows high and 16 rows apart, change 64 of the 120 rows;
        // a change that wide is expected to give nothing.
        for (int i = 0; i < 8; i++) { stripes[i * 5 + 1] = 16 * i; stripes[i * 5 + 2] = 159; stripes[i * 5 + 3] = 16 * i + 7; stripes[i * 5 + 4] = 0xFFE0E0E0; }
        assertTrue(Vision.motionBlobs(before, frame(160, 120, stripes), p).isEmpty());
    }

    @Test public void colour_blobOfTheTargetHueOnly() {
        Frame f = frame(160, 120, 64, 48, 87, 71, 0xFFD02020);
        List<Vision.Box> c = Vision.colourBlobs(f, p);
        assertEquals(1, c.size());
        assertEquals("64,48,87,71", bounds(c.get(0)));
        // With a different target hue, the same red block no longer matches.
        p.hue = 120;
        assertTrue(Vision.colourBlobs(f, p).isEmpty());
    }

    /** Ten white vertical strokes, 8 pixels high, from x 66 at the given width and pitch. */
    static int[] strokes(int width, int pitch) {
        int[] r = new int[10 * 5];
        // With strokes(1, 3) the last stroke ends at 66 + 27 = 93, which gives the bounds
        // 66,56,93,63 checked below.
        for (int i = 0; i < 10; i++) { r[i * 5] = 66 + pitch * i; r[i * 5 + 1] = 56; r[i * 5 + 2] = 66 + pitch * i + width - 1; r[i * 5 + 3] = 63; r[i * 5 + 4] = 0xFFFFFFFF; }
        return r;
    }

    @Test public void nameplates_thinBrightStrokesNotSolidBlocks() {
        List<Vision.Box> n = Vision.nameplates(frame(160, 120, strokes(1, 3)), p);
        assertEquals(1, n.size());
        assertEquals("66,56,93,63", bounds(n.get(0)));
        // Strokes 5 wide with 3-pixel gaps act as solid blocks and are rejected.
        assertTrue(Vision.nameplates(frame(160, 120, strokes(5, 8)), p).isEmpty());
    }

    @Test public void select_mergesNearBoxesAndRanksByScore() {
        Frame f = frame(160, 120);
        Vision.Box m = box(70, 50, 89, 69), near = box(80, 60, 95, 75), far = box(10, 90, 25, 105), plate = box(60, 10, 89, 19);
        m.motion = true; near.color = true; far.color = true; plate.plate = true;
        p.useColour = true;
        List<Vision.Box> out = Vision.select(f, p, Arrays.asList(near, far), Arrays.asList(m), Arrays.asList(plate));
        assertEquals(2, out.size());
        // m and near overlap, so they merge with the plate into one box that carries all three
        // flags, and far ranks second on its own.
        assertEquals("60,20,95,75", bounds(out.get(0)));
        assertTrue(out.get(0).motion && out.get(0).color && out.get(0).plate);
        assertSame(far, out.get(1));
        p.useColour = false;
        // With useColour off, the colour box is left out and only m is returned.
        assertEquals(Arrays.asList(m), Vision.select(f, p, Arrays.asList(box(80, 60, 95, 75)), Arrays.asList(m), none));
    }

    @Test public void hp_fillOfHorizontalAndVerticalRegions() {
        Frame bar = frame(100, 20, 0, 5, 59, 14, 0xFFD02020);
        // Columns 0..59 of 100 are red, so the fill is 60 / 100 = 0.6.
        assertEquals(0.6f, Vision.hpFromRegion(bar, 0f, 0.25f, 1f, 0.75f), 1e-6f);
        Frame orb = frame(100, 20, 10, 12, 29, 19, 0xFFD02020);
        // In vertical mode, rows 12..19 of 20 are red, so the fill is 8 / 20 = 0.4.
        assertEquals(0.4f, Vision.hpFromRegion(orb, 0.1f, 0f, 0.3f, 1f, true), 1e-6f);
        // A region only 3 pixels wide gives -1.
        assertEquals(-1f, Vision.hpFromRegion(bar, 0f, 0f, 0.03f, 1f), 0f);
        assertEquals(-1f, Vision.hpFromRegion(frame(100, 20), 0f, 0f, 1f, 1f, true), 0f);
    }
}
