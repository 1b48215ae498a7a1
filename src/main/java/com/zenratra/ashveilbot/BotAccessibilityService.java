/*
 * The accessibility service that plays for the user. While Config says capture is running, a loop
 * on the main thread takes each new Frame from FrameStore once per frame interval, runs the
 * enabled Vision detectors on it, reads the HP region, hands the boxes (scaled to screen pixels)
 * to Hunter and dispatches its tap as a gesture. While hunting, an accessibility overlay shows an
 * emergency stop button and, when enabled, the detection boxes and the hunt ring.
 */
package com.zenratra.ashveilbot;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import java.util.Collections;
import java.util.List;

public class BotAccessibilityService extends AccessibilityService {
    private static volatile BotAccessibilityService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Hunter hunter = new Hunter();
    private Config cfg;
    private boolean hunting;
    /** The last frame analysed, kept for motion detection and to skip a frame seen already. */
    private Frame last;
    private Hunter.Tap lastTap;
    private String status = "";
    Button stopButton;
    Marks marks;

    /** True while the system keeps the service connected. */
    public static boolean ready() { return instance != null; }
    public static BotAccessibilityService get() { return instance; }
    /** Hunting line for the settings screen; empty while not hunting. */
    public String status() { return status; }

    private final Runnable loop = new Runnable() {
        @Override public void run() { tick(); handler.postDelayed(this, cfg.frameIntervalMs()); }
    };

    @Override protected void onServiceConnected() {
        cfg = new Config(this);
        instance = this;
        handler.post(loop);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}

    @Override public void onDestroy() {
        instance = null;
        handler.removeCallbacks(loop);
        hideOverlay();
        super.onDestroy();
    }

    private void tick() {
        if (!cfg.running()) {
            if (hunting) { hunting = false; hunter.stop(); status = ""; lastTap = null; hideOverlay(); }
            return;
        }
        Frame f = FrameStore.get();
        if (f == null || f == last) return;
        long now = SystemClock.uptimeMillis();
        Vision.Params vp = cfg.visionParams();
        Hunter.Params hp = cfg.hunterParams();
        if (!hunting) { hunting = true; hunter.start(f.screenW, f.screenH, hp, now); showOverlay(); }
        List<Vision.Box> none = Collections.emptyList();
        List<Vision.Box> boxes = Vision.select(f, vp, vp.useColour ? Vision.colourBlobs(f, vp) : none,
                Vision.motionBlobs(last, f, vp), vp.usePlates ? Vision.nameplates(f, vp) : none);
        last = f;
        boolean calibrated = cfg.hasHpRegion();
        float hpPct = calibrated
                ? Vision.hpFromRegion(f, cfg.hpX0(), cfg.hpY0(), cfg.hpX1(), cfg.hpY1(), cfg.hpVertical()) : -1;
        // Hunter works in screen pixels.
        float sx = f.scaleX(), sy = f.scaleY();
        for (Vision.Box b : boxes) {
            b.x0 = Math.round(b.x0 * sx); b.x1 = Math.round(b.x1 * sx);
            b.y0 = Math.round(b.y0 * sy); b.y1 = Math.round(b.y1 * sy);
        }
        hunter.setHpRegionCalibrated(calibrated);
        Hunter.Tap t = hunter.update(now, boxes, hpPct, hp);
        if (t != null) { lastTap = t; tap(t.x, t.y); }
        status = hunter.state() + "   HP " + (hpPct < 0 ? "?" : Math.round(hpPct * 100) + "%")
                + (lastTap == null ? "" : "   " + lastTap);
        marks.show(cfg.showBoxes(), boxes, hp.charFracX * f.screenW, hp.charFracY * f.screenH, hunter.radiusPx());
    }

    private void tap(float x, float y) {
        Path p = new Path();
        p.moveTo(x, y);
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, 60)).build(), null, null);
    }

    private static WindowManager.LayoutParams overlayParams(int size, int flags) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        return lp;
    }

    private void showOverlay() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        marks = new Marks(this);
        wm.addView(marks, overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN));
        stopButton = new Button(this);
        stopButton.setText("■ إيقاف");
        stopButton.setBackgroundColor(Color.parseColor("#C62828"));
        stopButton.setTextColor(Color.WHITE);
        // Does what the settings screen's stop button does; the next tick then ends the hunt.
        stopButton.setOnClickListener(v -> {
            cfg.setRunning(false);
            stopService(new Intent(this, CaptureService.class));
        });
        wm.addView(stopButton, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
    }

    private void hideOverlay() {
        if (stopButton == null) return;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.removeView(stopButton); wm.removeView(marks);
        stopButton = null; marks = null;
    }

    /** Full-screen overlay that draws the selected boxes and the hunt ring. */
    static final class Marks extends View {
        private final Paint paint = new Paint();
        private boolean on;
        private List<Vision.Box> boxes;
        private float ringX, ringY, ringR;

        Marks(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
        }

        void show(boolean on, List<Vision.Box> b, float x, float y, float r) {
            this.on = on; boxes = b; ringX = x; ringY = y; ringR = r;
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            if (!on) return;
            paint.setColor(Color.parseColor("#00E676"));
            for (Vision.Box b : boxes) c.drawRect(b.x0, b.y0, b.x1, b.y1, paint);
            paint.setColor(Color.parseColor("#FFD600"));
            c.drawCircle(ringX, ringY, ringR, paint);
        }
    }
}
