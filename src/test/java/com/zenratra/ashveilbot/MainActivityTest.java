/*
 * Opens MainActivity under Robolectric as the launcher would and finds its views by the start of
 * their text; a slider is found as the second child of its label's parent. The tests cover the
 * control counts and status line, the button that opens the accessibility settings, the refusal to
 * start and a cancelled consent, settings written straight to Config, and the calibration views
 * that store fractions of the latest frame.
 */
package com.zenratra.ashveilbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Every view under root, in layout order. */
    static List<View> all(View root) {
        // Depth first, with each parent listed before its children.
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The first text view on the screen whose text starts with start. */
    static TextView text(Activity a, String start) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        // A missing view fails the test with the text it looked for.
        throw new AssertionError("no view with " + start);
    }

    /** MainActivity opened as the launcher opens it. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent for the package opens the screen with the launcher's action and
        // category.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    @Test public void launch_showsTitleStatusAndEveryControl() {
        MainActivity a = launch();
        int buttons = 0, sliders = 0, boxes = 0;
        // The screen is printed as text for reading in the test output; the assertions follow the
        // loop.
        System.out.println("== " + a.getPackageManager().getApplicationLabel(a.getApplicationInfo()) + " ==");
        for (View v : all(a.getWindow().getDecorView())) {
            if (v instanceof SeekBar) { sliders++; System.out.println("  [" + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax() + "]"); }
            if (!(v instanceof TextView)) continue;
            // CheckBox is itself a Button, so it is checked first and not counted twice; both
            // extend TextView, so the check above lets them through.
            if (v instanceof CheckBox) boxes++; else if (v instanceof Button) buttons++;
            System.out.println((v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") : v instanceof Button ? "(button) " : "")
                    + ((TextView) v).getText());
        }
        assertEquals("Ashveil Bot", a.getPackageManager().getApplicationLabel(a.getApplicationInfo()).toString());
        assertNotNull(text(a, "بوت Ashveil Online"));
        // With no accessibility service connected and no capture running, both parts of the status
        // are crossed.
        assertEquals("✗ إذن اللمس مش مفعّل   |   ✗ التصوير واقف", text(a, "✗").getText().toString());
        for (String s : new String[]{"١)", "٢)", "٣)", "٤)", "٥)", "٦)", "إيقاف الطوارئ"}) assertNotNull(text(a, s));
        assertEquals(7, buttons);
        assertEquals(6, sliders);
        assertEquals(5, boxes);
    }

    @After public void noFrame() { FrameStore.set(null); }

    /**
     * This assumes the SeekBar is at index 1 of the row that holds the label.
     */
    static SeekBar slider(Activity a, String label) { return (SeekBar) ((ViewGroup) text(a, label).getParent()).getChildAt(1); }

    @Test public void accessibilityButton_opensSettingsOrSaysToOpenThemByHand() {
        MainActivity a = launch();
        text(a, "افتح إعدادات").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("اختار Ashveil Bot"));
        // With activity checking on, starting an intent that no activity resolves throws, and the
        // screen falls back to telling the user to open the settings by hand.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        text(a, "افتح إعدادات").performClick();
        assertEquals("افتح الإعدادات يدوي", ShadowToast.getTextOfLatestToast());
    }

    @Test public void start_refusedWithoutAccessibilityAndCancelledConsentStartsNothing() {
        MainActivity a = launch();
        text(a, "ابدأ").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("فعّل إذن إمكانية الوصول"));
        assertNotEquals(101, shadowOf(a).getNextStartedActivityForResult().requestCode);
        ServiceController<BotAccessibilityService> acc = Robolectric.buildService(BotAccessibilityService.class).create();
        acc.get().onServiceConnected();
        text(a, "ابدأ").performClick();
        // A cancelled consent only shows a toast, and no capture service is started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("إذن التصوير اتلغى", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        acc.destroy();
    }

    @Test public void settings_writeConfigAtOnceAndReachTheParams() {
        MainActivity a = launch();
        Config cfg = new Config(a);
        slider(a, "نصف قطر").setProgress(40);
        // Slider progress is not the value itself: 7 gives sensitivity 8, 150 gives a 400 ms tap
        // interval, and 6 gives a 125 ms frame interval.
        slider(a, "حساسية").setProgress(7);
        slider(a, "سرعة الضغط").setProgress(150);
        slider(a, "عدد الفريمات").setProgress(6);
        slider(a, "يشرب لما").setProgress(5);
        slider(a, "كل كام").setProgress(0);
        // Each click flips one checkbox, so the asserts below show that the defaults are the
        // opposite: roam on, potion timer off, boxes shown, colour and nameplate detection off.
        for (String s : new String[]{"يتحرك", "أو: اشرب", "إظهار", "كشف بلون", "كشف الأسماء"}) text(a, s).performClick();
        Hunter.Params hp = cfg.hunterParams();
        Vision.Params vp = cfg.visionParams();
        assertEquals(0.5f, hp.radiusFrac, 1e-6f);
        assertEquals(8, vp.sensitivity);
        assertEquals(400, hp.tapIntervalMs);
        assertEquals(125, cfg.frameIntervalMs());
        assertEquals(0.2f, hp.potionBelowHp, 1e-6f);
        assertEquals(4000, hp.potionTimerMs);
        assertFalse(hp.roam);
        assertTrue(hp.potionTimer);
        assertFalse(cfg.showBoxes());
        assertTrue(vp.useColour);
        assertTrue(vp.usePlates);
        // The label shows the converted value, not the raw progress.
        assertEquals("سرعة الضغط (مللي ثانية): 400", text(a, "سرعة الضغط").getText().toString());
    }

    /** Lifts a finger at the given fractions of the calibration image; negative is the letterbox. */
    static void tapAt(View v, float fx, float fy) {
        // The 160x90 image is fitted inside the view and centred; for a 320x400 view s is 2, top
        // is (400 - 180) / 2 = 110, and fy 0.5 lands at y 200.
        float s = Math.min(v.getWidth() / 160f, v.getHeight() / 90f), left = (v.getWidth() - 160 * s) / 2, top = (v.getHeight() - 90 * s) / 2;
        // Only a lift is dispatched, and the calibration view acts on it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, left + fx * 160 * s, top + fy * 90 * s, 0));
    }

    /** Opens calibration with the button and returns its image view, or null when none opened. */
    static View calibrate(MainActivity a, String button) {
        text(a, button).performClick();
        // Idling lets the calibration view be attached before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : all(a.getWindow().getDecorView())) if (v.getClass().getSimpleName().equals("CalibrateView")) return v;
        return null;
    }

    @Test public void calibration_storesFrameFractionsOnTheLatestFrame() {
        MainActivity a = launch();
        Config cfg = new Config(a);
        assertNull(calibrate(a, "حدد مكان زرار"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("شغّل التصوير الأول"));
        // The frame's 160x90 size matches the aspect that tapAt assumes.
        FrameStore.set(new Frame(new int[160 * 90], 160, 90, 640, 360, 0));
        View v = calibrate(a, "حدد مكان زرار");
        tapAt(v, 0.5f, -0.2f);
        // A tap in the letterbox is ignored and the view stays open.
        assertTrue(v.isAttachedToWindow());
        tapAt(v, 0.25f, 0.75f);
        assertEquals(0.25f, cfg.potionX(), 1e-3f);
        assertEquals(0.75f, cfg.potionY(), 1e-3f);
        tapAt(v = calibrate(a, "حدد أورب"), 0.6f, 0.9f);
        tapAt(v, 0.4f, 0.5f);
        // The orb's two taps are stored as sorted corners, and the orb marks the region as
        // vertical.
        assertArrayEquals(new float[]{0.4f, 0.5f, 0.6f, 0.9f}, new float[]{cfg.hpX0(), cfg.hpY0(), cfg.hpX1(), cfg.hpY1()}, 1e-3f);
        assertTrue(cfg.hpVertical());
        tapAt(v = calibrate(a, "أو شريط دم"), 0.1f, 0.1f);
        tapAt(v, 0.3f, 0.2f);
        // A bar calibration resets the region to horizontal.
        assertFalse(cfg.hpVertical());
        assertEquals(0.3f, cfg.hpX1(), 1e-3f);
        // Clearing opens no view and removes the HP region.
        assertNull(calibrate(a, "امسح معايرة"));
        assertFalse(cfg.hasHpRegion());
    }
}
