/*
 * Builds the bot's single settings screen in code and starts or stops the screen-capture service.
 * Each control reads its initial value from Config and writes back on every change, so there is no
 * save step. Starting requires two things in order: the accessibility service must already be
 * ready, and then the system screen-capture consent must be granted; its result is forwarded to
 * CaptureService. Calibration draws the latest frame from FrameStore on a full-screen overlay and
 * turns taps into frame-relative fractions stored in Config.
 */
package com.zenratra.ashveilbot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    /**
     * Request code sent with the capture-consent intent; onActivityResult ignores any result that
     * doesn't carry it.
     */
    private static final int REQ_CAPTURE = 101;
    private TextView statusView;
    private Config cfg;
    private FrameLayout root;
    /**
     * Non-null only while a calibration overlay is attached to root, so closeCalibration can
     * detach it and be called safely again.
     */
    private View calibrateOverlay;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        cfg = new Config(this);
        root = new FrameLayout(this);
        root.addView(buildUi());
        setContentView(root);
        // Notification permission is a runtime permission only from API 33, so older devices skip
        // the request; the answer is not read here.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
    }

    /**
     * Refreshing on resume makes the status reflect changes made while away, such as enabling the
     * accessibility service in system settings.
     */
    @Override protected void onResume() { super.onResume(); refreshStatus(); }

    /**
     * Called before buildUi only if the activity resumes early; the null check makes that a no-op
     * instead of a crash.
     */
    private void refreshStatus() {
        if (statusView == null) return;
        boolean acc = BotAccessibilityService.ready();
        boolean run = cfg.running();
        StringBuilder b = new StringBuilder();
        b.append(acc ? "✓ إذن اللمس مفعّل" : "✗ إذن اللمس مش مفعّل");
        b.append("   |   ");
        b.append(run ? "✓ التصوير شغال" : "✗ التصوير واقف");
        // The extra status line is added only when a service instance exists and reports non-empty
        // text; a ready flag alone is not enough.
        if (BotAccessibilityService.get() != null && !BotAccessibilityService.get().status().isEmpty())
            b.append("\n").append(BotAccessibilityService.get().status());
        String le = cfg.lastError();
        if (le != null && !le.isEmpty()) b.append("\nآخر مشكلة: ").append(le);
        statusView.setText(b.toString());
    }

    // ---- ui builders ----
    private TextView title(String t) {
        TextView v = new TextView(this);
        v.setText(t); v.setTextSize(15); v.setPadding(0, 26, 0, 8);
        v.setTextColor(Color.parseColor("#37474F"));
        return v;
    }
    private Button button(String label, View.OnClickListener l) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false);
        b.setTextSize(15); b.setOnClickListener(l); return b;
    }

    interface ProgressListener { void onValue(int value); }
    /**
     * SeekBar progress always starts at zero, so the range is shifted by min. For tapMs 250..1500
     * with value 600, max is 1250 and progress 350; dragging to progress 400 reports 650.
     */
    private View slider(String label, int min, int max, int value, ProgressListener l) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        TextView lab = new TextView(this); lab.setText(label + ": " + value); lab.setTextSize(14);
        SeekBar sb = new SeekBar(this); sb.setMax(max - min); sb.setProgress(value - min);
        // The listener is attached after setProgress, so the initial value is not echoed back to
        // the callback; only later changes reach it.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                int v = min + p; lab.setText(label + ": " + v); l.onValue(v);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        box.addView(lab); box.addView(sb);
        return box;
    }

    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left direction puts labels, checkboxes and slider ends in the reading order of
        // the Arabic text.
        box.setPadding(36, 40, 36, 60); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        TextView tt = new TextView(this); tt.setText("بوت Ashveil Online"); tt.setTextSize(24);
        tt.setGravity(Gravity.CENTER); box.addView(tt);
        TextView sub = new TextView(this); sub.setText("صيد أوتوماتيك للوحوش — من غير روت ومن غير أي تعديل على اللعبة");
        sub.setTextSize(13); sub.setGravity(Gravity.CENTER); sub.setPadding(0, 6, 0, 18);
        box.addView(sub);

        // status
        statusView = new TextView(this); statusView.setTextSize(13);
        statusView.setPadding(18, 18, 18, 18); statusView.setBackgroundColor(Color.parseColor("#ECEFF1"));
        box.addView(statusView);

        // 1 permissions
        box.addView(title("١) الإذونات"));
        // Some devices may lack this settings screen, so any failure is caught and the user is
        // told to open it by hand.
        box.addView(button("افتح إعدادات إمكانية الوصول", v -> {
            try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(this, "اختار Ashveil Bot من القايمة وشغّله", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
                Toast.makeText(this, "افتح الإعدادات يدوي", Toast.LENGTH_LONG).show();
            }
        }));

        // 2 run
        box.addView(title("٢) التشغيل"));
        box.addView(button("ابدأ (هيسألك إذن تصوير الشاشة)", v -> requestCapture()));
        // The running flag is cleared before the service is stopped, so anything polling Config
        // sees the stop even if service shutdown lags.
        box.addView(button("إيقاف", v -> {
            cfg.setRunning(false);
            stopService(new Intent(this, CaptureService.class));
            Toast.makeText(this, "اتوقف", Toast.LENGTH_SHORT).show();
            refreshStatus();
        }));

        // 3 hunt area
        box.addView(title("٣) منطقة الصيد"));
        // Each slider commits to Config on every step of a drag, not when the thumb is released.
        box.addView(slider("نصف قطر الدايرة (٪ من الشاشة)", 10, 80, cfg.radiusPct(),
            v -> cfg.setRadiusPct(v)));
        CheckBox roam = new CheckBox(this); roam.setText("يتحرك لوحده لو مفيش وحوش (جوه الدايرة)");
        roam.setChecked(cfg.roam()); roam.setOnCheckedChangeListener((b, c) -> cfg.setRoam(c));
        box.addView(roam);

        // 4 speed
        box.addView(title("٤) السرعة والحساسية"));
        box.addView(slider("حساسية الكشف", 1, 10, cfg.sensitivity(), v -> cfg.setSensitivity(v)));
        box.addView(slider("سرعة الضغط (مللي ثانية)", 250, 1500, cfg.tapMs(), v -> cfg.setTapMs(v)));
        box.addView(slider("عدد الفريمات في الثانية", 2, 8, cfg.fps(), v -> cfg.setFps(v)));


        // 5 potions
        box.addView(title("٥) البوتشن"));
        // Mode 2 takes one tap for the potion button; modes 3 and 1 take two taps spanning an orb
        // or a horizontal bar.
        box.addView(button("حدد مكان زرار البوتشن", v -> enterCalibration(2)));
        box.addView(button("حدد أورب الدم (دوسة على أول الدايرة وآخرها)", v -> enterCalibration(3)));
        box.addView(button("أو شريط دم أفقي (دوسة على أول الشريط وآخره)", v -> enterCalibration(1)));
        box.addView(button("امسح معايرة شريط الدم", v -> {
            cfg.clearHpRegion(); Toast.makeText(this, "اتمسحت", Toast.LENGTH_SHORT).show();
        }));
        box.addView(slider("يشرب لما الدم ينزل تحت (٪)", 15, 90, cfg.hpBelow(),
            v -> cfg.setHpBelow(v)));
        CheckBox pt = new CheckBox(this); pt.setText("أو: اشرب كل فترة أثناء القتال (لو مفيش شريط دم)");
        pt.setChecked(cfg.potionTimer()); pt.setOnCheckedChangeListener((b, c) -> cfg.setPotionTimer(c));
        box.addView(pt);
        box.addView(slider("كل كام ثانية", 4, 30, cfg.potionSeconds(), v -> cfg.setPotionSeconds(v)));

        // 6 detection
        box.addView(title("٦) الكشف المتقدم"));
        CheckBox boxes = new CheckBox(this); boxes.setText("إظهار مربعات الكشف على الشاشة");
        boxes.setChecked(cfg.showBoxes()); boxes.setOnCheckedChangeListener((b, c) -> cfg.setShowBoxes(c));
        box.addView(boxes);
        CheckBox col = new CheckBox(this); col.setText("كشف بلون الوحش (مش مضمون لو فيه لاعبين بنفس اللون)");
        col.setChecked(cfg.useColour()); col.setOnCheckedChangeListener((b, c) -> cfg.setUseColour(c));
        box.addView(col);
        CheckBox plt = new CheckBox(this); plt.setText("كشف الأسماء فوق الرؤوس (تجريبي)");
        plt.setChecked(cfg.usePlates()); plt.setOnCheckedChangeListener((b, c) -> cfg.setUsePlates(c));
        box.addView(plt);

        // emergency
        TextView em = new TextView(this);
        em.setText("إيقاف الطوارئ: زرار ■ إيقاف اللي بيظهر فوق الشمال، أو من الإشعار.\nشغّل البوت واللعبة مفتوحة، واقف في المكان اللي عايز تصطاد فيه.");
        em.setTextSize(12); em.setPadding(0, 30, 0, 0); box.addView(em);

        sv.addView(box);
        return sv;
    }

    // ---- capture permission flow ----
    private void requestCapture() {
        // Capture is refused until accessibility is ready, since gestures need that service; this
        // keeps capture from running without it.
        if (!BotAccessibilityService.ready()) {
            Toast.makeText(this, "فعّل إذن إمكانية الوصول الأول (زرار فوق)", Toast.LENGTH_LONG).show();
            return;
        }
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Creating or launching the consent intent can fail on some devices; the failure is
        // reported instead of crashing.
        try { startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAPTURE); }
        catch (Throwable t) { Toast.makeText(this, "مش قادر أطلب إذن التصوير", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (req != REQ_CAPTURE) return;
        if (code == RESULT_OK && data != null) {
            // The consent result code and data intent are handed to CaptureService, which needs
            // both to obtain the projection.
            Intent svc = new Intent(this, CaptureService.class).setAction("com.zenratra.ashveilbot.START")
                .putExtra("code", code).putExtra("data", data);
            // Started as a foreground service because screen capture on recent Android must run
            // with a visible notification.
            startForegroundService(svc);
            Toast.makeText(this, "شغال — ارجع للعبة", Toast.LENGTH_SHORT).show();
            // The delay gives the service time to set the running flag before the status is read
            // again.
            statusView.postDelayed(this::refreshStatus, 1200);
        } else Toast.makeText(this, "إذن التصوير اتلغى", Toast.LENGTH_LONG).show();
    }

    // ---- tap calibration on a captured frame ----
    private void enterCalibration(int mode) {
        // FrameStore stays null until capture has produced a frame, so calibration can't start
        // before capture is running.
        Frame f = FrameStore.get();
        if (f == null) { Toast.makeText(this, "شغّل التصوير الأول وبعدين ارجع هنا", Toast.LENGTH_LONG).show(); return; }
        // Landscape is forced while calibrating; closing always sets portrait and does not restore
        // an earlier orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        FrameLayout fl = new FrameLayout(this);
        fl.addView(new CalibrateView(f, mode), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Button close = new Button(this); close.setText("إلغاء");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP; fl.addView(close, lp);
        close.setOnClickListener(v -> closeCalibration());
        // Added as the last child of root, the overlay covers the settings UI and takes all
        // touches until closed.
        calibrateOverlay = fl; root.addView(fl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    private void closeCalibration() {
        if (calibrateOverlay != null) { root.removeView(calibrateOverlay); calibrateOverlay = null; }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private class CalibrateView extends View {
        private final Frame frame; private final int mode; private Bitmap bmp;
        /**
         * pts holds up to two screen points as x,y pairs; n counts the taps recorded so far.
         */
        private final RectF dest = new RectF(); private final float[] pts = new float[4]; private int n = 0;
        private final Paint p = new Paint();
        CalibrateView(Frame fr, int mode) { super(MainActivity.this); this.frame = fr; this.mode = mode;
            // The bitmap is built from the frame's ARGB pixel array, so later frames don't change
            // what is shown.
            bmp = Bitmap.createBitmap(fr.argb, fr.w, fr.h, Bitmap.Config.ARGB_8888); p.setAntiAlias(true); }
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            // Fits the frame inside the view while keeping its aspect ratio, and centres it. For a
            // 2000x1000 view and a 1600x720 frame, s = min(1.25, 1.389) = 1.25, giving 2000x900
            // centred at top 50, bottom 950.
            float s = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
            float dw = bmp.getWidth() * s, dh = bmp.getHeight() * s;
            dest.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f);
        }
        @Override protected void onDraw(Canvas c) {
            c.drawColor(Color.BLACK); c.drawBitmap(bmp, null, dest, null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(Color.parseColor("#00E676"));
            for (int i = 0; i < n; i++) c.drawCircle(pts[i*2], pts[i*2+1], 22, p);
            // Modes 1 and 3 show the box between the two taps, normalised with min and max so tap
            // order doesn't matter on screen.
            if (n == 2 && (mode == 1 || mode == 3)) {
                float l = Math.min(pts[0], pts[2]), t = Math.min(pts[1], pts[3]);
                float r = Math.max(pts[0], pts[2]), b = Math.max(pts[1], pts[3]);
                c.drawRect(l, t, r, b, p);
            }
            p.setStyle(Paint.Style.FILL); p.setColor(Color.WHITE); p.setTextSize(34);
            c.drawText(mode == 1 ? "دوس على أول شريط الدم وآخره"
                    : mode == 3 ? "دوس على أول أورب الدم وآخره"
                    : "دوس على زرار البوتشن", 40, 60, p);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Only the finger lift counts as a tap; returning true for other events keeps the
            // gesture coming to this view.
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            // Taps on the black letterbox margin are ignored, so stored fractions always stay
            // within 0..1.
            float sx = e.getX(), sy = e.getY(); if (!dest.contains(sx, sy)) return true;
            // Fractions of the fitted image are independent of view and screen size. With the dest
            // above, a tap at (1000, 500) gives nx 0.5 and ny 450/900 = 0.5.
            float nx = (sx - dest.left) / dest.width(), ny = (sy - dest.top) / dest.height();
            // The raw screen point is kept for drawing; each finish path closes the view, so n
            // never goes past pts' two slots.
            pts[n*2] = sx; pts[n*2+1] = sy; n++; this.invalidate();
            // The bar box is saved with corners in tap order, unsorted, and the last flag is true
            // only for the orb mode.
            if (mode == 2) { cfg.setPotionPoint(nx, ny); Toast.makeText(MainActivity.this, "مكان البوتشن اتسجل", Toast.LENGTH_SHORT).show(); closeCalibration(); }
            else if (n == 2) { cfg.setHpRegion((pts[0] - dest.left) / dest.width(), (pts[1] - dest.top) / dest.height(),
                    (pts[2] - dest.left) / dest.width(), (pts[3] - dest.top) / dest.height(), mode == 3);
                Toast.makeText(MainActivity.this, "شريط الدم اتسجل", Toast.LENGTH_SHORT).show(); closeCalibration(); }
            return true;
        }
    }
}
