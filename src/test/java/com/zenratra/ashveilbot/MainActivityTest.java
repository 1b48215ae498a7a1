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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Every view under root, in layout order. */
    static List<View> all(View root) {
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
        throw new AssertionError("no view with " + start);
    }

    /** MainActivity opened as the launcher opens it. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    @Test public void launch_showsTitleStatusAndEveryControl() {
        MainActivity a = launch();
        int buttons = 0, sliders = 0, boxes = 0;
        System.out.println("== " + a.getPackageManager().getApplicationLabel(a.getApplicationInfo()) + " ==");
        for (View v : all(a.getWindow().getDecorView())) {
            if (v instanceof SeekBar) { sliders++; System.out.println("  [" + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax() + "]"); }
            if (!(v instanceof TextView)) continue;
            if (v instanceof CheckBox) boxes++; else if (v instanceof Button) buttons++;
            System.out.println((v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") : v instanceof Button ? "(button) " : "")
                    + ((TextView) v).getText());
        }
        assertEquals("Ashveil Bot", a.getPackageManager().getApplicationLabel(a.getApplicationInfo()).toString());
        assertNotNull(text(a, "بوت Ashveil Online"));
        assertEquals("✗ إذن اللمس مش مفعّل   |   ✗ التصوير واقف", text(a, "✗").getText().toString());
        for (String s : new String[]{"١)", "٢)", "٣)", "٤)", "٥)", "٦)", "إيقاف الطوارئ"}) assertNotNull(text(a, s));
        assertEquals(7, buttons);
        assertEquals(6, sliders);
        assertEquals(5, boxes);
    }
}
