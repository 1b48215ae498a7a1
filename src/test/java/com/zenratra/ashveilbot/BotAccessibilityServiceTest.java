/*
 * Drives BotAccessibilityService under Robolectric by putting Frames into FrameStore and advancing
 * the main looper, then checks the gestures it dispatched, its status line and its overlay. Each
 * test connects a fresh service and clears the HP region, so HP reads as unknown unless the test
 * calibrates it. After each test the service is destroyed and FrameStore emptied, because
 * FrameStore is static and a frame left there would reach the next test's loop.
 */
package com.zenratra.ashveilbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class BotAccessibilityServiceTest {
    ServiceController<BotAccessibilityService> ctl;
    BotAccessibilityService svc;
    Config cfg;

    @Before public void connect() {
        ctl = Robolectric.buildService(BotAccessibilityService.class).create();
        svc = ctl.get();
        // buildService().create() only runs onCreate, so the connect callback is called by hand:
        // it builds the service's Config, sets the static instance and posts the loop on the main
        // looper.
        svc.onServiceConnected();
        // The tests change settings through this object and expect the service's loop to see them
        // on its next tick.
        cfg = new Config(RuntimeEnvironment.getApplication());
        // With no HP region the tick passes -1 as HP, which the status line shows as "HP ?".
        cfg.clearHpRegion();
    }

    @After public void disconnect() { ctl.destroy(); FrameStore.set(null); }

    /** A dark 270x480 frame of a 1080x1920 screen (scale 4). */
    static int[] dark() { int[] px = new int[270 * 480]; Arrays.fill(px, 0xFF101010); return px; }

    static void fill(int[] px, int x0, int y0, int x1, int y1, int c) {
        // Both corners are inclusive, and the row width is fixed at the 270 columns that dark()
        // uses.
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) px[y * 270 + x] = c;
    }

    /** Puts a frame in FrameStore as CaptureService does, and runs the loop for one interval. */
    void frame(int[] px) {
        // A 270x480 frame of a 1080x1920 screen gives a scale of 4 on both axes, which the service
        // applies to every box before passing it to Hunter.
        FrameStore.set(new Frame(px, 270, 480, 1080, 1920, 0));
        // At least one tick runs in this interval; any further tick on the same frame returns
        // early, since the frame equals the last one analysed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cfg.frameIntervalMs()));
    }

    /** Where each dispatched gesture touches the screen. */
    List<RectF> taps() {
        List<RectF> out = new ArrayList<>();
        // Each dispatchGesture call is recorded in order; tap() draws a one-point path, so the
        // bounds collapse to that point and their centre is the tap position.
        for (ShadowAccessibilityService.GestureDispatch d : shadowOf(svc).getGesturesDispatched()) {
            RectF r = new RectF();
            d.description().getStroke(0).getPath().computeBounds(r, true);
            out.add(r);
        }
        return out;
    }

    @Test public void hunt_movingBlobIsTappedAtItsScreenPosition() {
        // Roam off keeps idle roam steps out of the tap count.
        cfg.setRoam(false);
        cfg.setRunning(true);
        frame(dark());
        // The first frame starts the hunt, but with no previous frame there is no motion to find
        // and nothing to tap.
        assertTrue(taps().isEmpty());
        int[] moved = dark();
        // A 24x24 light square at frame columns 128..151 and rows 200..223 has its centre at
        // (139.5, 211.5); times 4 this is (558, 846) on screen.
        fill(moved, 128, 200, 151, 223, 0xFFE0E0E0);
        frame(moved);
        List<RectF> s = taps();
        assertEquals(1, s.size());
        assertEquals(139.5f * 4, s.get(0).centerX(), 2f);
        assertEquals(211.5f * 4, s.get(0).centerY(), 2f);
        assertTrue(svc.status().startsWith("ATTACK"));
        // The settings screen's accessibility status line ends with a newline and then the
        // service's hunting line.
        assertTrue(MainActivityTest.text(MainActivityTest.launch(), "✓ إذن اللمس مفعّل").getText().toString().endsWith("\n" + svc.status()));
        // no new frame, then running off: no gesture
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With running off, the next tick ends the hunt, clears the status and hides the overlay
        // without analysing the new frame, so the tap count stays at 1.
        cfg.setRunning(false);
        frame(dark());
        assertEquals(1, taps().size());
        assertEquals("", svc.status());
    }

    @Test public void potion_lowRedFillInCalibratedBarTapsThePotionPoint() {
        cfg.setRoam(false);
        cfg.setHpRegion(0.1f, 0.1f, 0.5f, 0.15f, false);
        int[] px = dark();
        // Columns 27..67 are 41 columns counting both ends; 41/109 is 0.376, which gives the 38%
        // that the status check expects, below the default potion threshold of 0.55.
        fill(px, 27, 48, 27 + 40, 72, 0xFFD02020);   // 40 of the bar's 109 columns red
        cfg.setRunning(true);
        frame(px);
        List<RectF> s = taps();
        assertEquals(1, s.size());
        // The potion point is stored as screen fractions, so the tap lands at those fractions of
        // 1080x1920.
        assertEquals(cfg.potionX() * 1080, s.get(0).centerX(), 1f);
        assertEquals(cfg.potionY() * 1920, s.get(0).centerY(), 1f);
        assertTrue(svc.status(), svc.status().contains("HP 38%"));
    }

    @Test public void overlay_stopButtonStopsCaptureAndBoxesAreDrawn() {
        cfg.setRunning(true);
        int[] px = dark();
        frame(px);
        fill(px = dark(), 128, 200, 151, 223, 0xFFE0E0E0);
        frame(px);
        Canvas c = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // The shadow canvas records each draw call: one rectangle for the single moving box and
        // one circle for the hunt ring.
        svc.marks.draw(c);
        ShadowCanvas sc = shadowOf(c);
        assertEquals(1, sc.getRectPaintHistoryCount());
        assertEquals(1, sc.getCirclePaintHistoryCount());
        // 576 is the default radius fraction 0.30 times 1920.
        assertEquals(576f, sc.getDrawnCircle(0).radius, 0.5f);
        cfg.setShowBoxes(false);
        // A fresh frame is needed so that a tick passes the new flag to the overlay; with the flag
        // off, onDraw returns before drawing anything.
        frame(dark());
        svc.marks.draw(c = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        assertEquals(0, shadowOf(c).getCirclePaintHistoryCount());

        // The click clears running and asks the system to stop CaptureService, which Robolectric
        // records rather than carries out.
        svc.stopButton.performClick();
        assertFalse(cfg.running());
        assertEquals(CaptureService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        frame(dark());
        // The tick after the stop ends the hunt and removes both overlay views.
        assertNull(svc.stopButton);
    }
}
