/*
 * Reads and writes the bot's settings in a private SharedPreferences file named "ashveil", with
 * each getter supplying a default when its key is absent and each setter saving through apply().
 * The derived methods turn the stored values into a frame interval and into fresh Vision.Params
 * and Hunter.Params objects. A setting change therefore takes effect only the next time those
 * parameter objects are built.
 */
package com.zenratra.ashveilbot;

import android.content.Context;
import android.content.SharedPreferences;

/** User-adjustable settings, stored in SharedPreferences. */
public final class Config {

    private final SharedPreferences sp;

    public Config(Context ctx) {
        // The application context is used so the preferences object does not hold on to whichever
        // context the caller passed in.
        sp = ctx.getApplicationContext().getSharedPreferences("ashveil", Context.MODE_PRIVATE);
    }

    // ---- master switch ----
    public boolean running() { return sp.getBoolean("running", false); }
    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getter called right after a setter already sees the new value.
     */
    public void setRunning(boolean on) { sp.edit().putBoolean("running", on).apply(); }

    // ---- vision ----
    public int sensitivity() { return sp.getInt("sens", 5); }
    /**
     * No range check is done here, so any int is stored and passed to Vision unchanged.
     */
    public void setSensitivity(int v) { sp.edit().putInt("sens", v).apply(); }

    // frames analysed per second (see frameIntervalMs for the effective interval)
    public int fps() { return sp.getInt("fps", 4); }
    /**
     * Zero or negative values are stored as given; frameIntervalMs clamps them, so 4 fps gives 250
     * ms, 10 fps gives 100 ms raised to the 120 ms floor, and 0 fps is treated as 1, giving 1000
     * ms.
     */
    public void setFps(int fps) { sp.edit().putInt("fps", fps).apply(); }

    // ---- hunting feel ----
    public int tapMs() { return sp.getInt("tap", 600); }               // gap between taps on one target
    public void setTapMs(int ms) { sp.edit().putInt("tap", ms).apply(); }

    /**
     * Stored as a whole percent; hunterParams divides it by 100, so the default 30 becomes 0.30.
     */
    public int radiusPct() { return sp.getInt("radius", 30); }         // hunt radius, % of screen height
    public void setRadiusPct(int pct) { sp.edit().putInt("radius", pct).apply(); }

    public boolean roam() { return sp.getBoolean("roam", true); }
    public void setRoam(boolean on) { sp.edit().putBoolean("roam", on).apply(); }

    /**
     * Neither visionParams nor hunterParams copies this flag, so it has to be read directly
     * wherever boxes are drawn.
     */
    public boolean showBoxes() { return sp.getBoolean("boxes", true); }
    public void setShowBoxes(boolean on) { sp.edit().putBoolean("boxes", on).apply(); }

    // ---- detection mode ----
    /** Colour-saturation detection — OFF by default. */
    public boolean useColour() { return sp.getBoolean("colour", false); }
    public void setUseColour(boolean on) { sp.edit().putBoolean("colour", on).apply(); }
    /** Flat-plate detection — OFF by default. */
    public boolean usePlates() { return sp.getBoolean("plates", false); }
    public void setUsePlates(boolean on) { sp.edit().putBoolean("plates", on).apply(); }
    /** Target hue passed to the vision parameters. */
    public int hue() { return sp.getInt("hue", 0); }
    public void setHue(int h) { sp.edit().putInt("hue", h).apply(); }

    // ---- potion timer ----
    public boolean potionTimer() { return sp.getBoolean("ptimer", false); }
    public void setPotionTimer(boolean on) { sp.edit().putBoolean("ptimer", on).apply(); }

    /**
     * Stored in seconds; hunterParams converts it to milliseconds, so 9 becomes 9000.
     */
    public int potionSeconds() { return sp.getInt("psec", 9); }
    public void setPotionSeconds(int s) { sp.edit().putInt("psec", s).apply(); }

    // potion slot position as fractions of the screen size
    public float potionX() { return sp.getFloat("px", 0.090f); }
    public float potionY() { return sp.getFloat("py", 0.900f); }

    /**
     * Both fractions go into one edit, so they are always saved together.
     */
    public void setPotionPoint(float x, float y) {
        sp.edit().putFloat("px", x).putFloat("py", y).apply();
    }

    // ---- HP-driven potions ----
    // HP bar region as screen fractions (x0,y0)-(x1,y1), with the bar's orientation; when HP
    // falls below "below" percent, the potion slot is tapped.
    public boolean hasHpRegion() { return sp.getBoolean("hpSet", true); }
    /**
     * hasHpRegion defaults to true, so these default corners and the vertical orientation are in
     * effect until a region is set or cleared.
     */
    public float hpX0() { return sp.getFloat("hx0", 0.462f); }
    public float hpY0() { return sp.getFloat("hy0", 0.835f); }
    public float hpX1() { return sp.getFloat("hx1", 0.498f); }
    public float hpY1() { return sp.getFloat("hy1", 0.972f); }
    public boolean hpVertical() { return sp.getBoolean("hpVert", true); }
    public int hpBelow() { return sp.getInt("hpBelow", 55); }
    public void setHpBelow(int pct) { sp.edit().putInt("hpBelow", pct).apply(); }
    /**
     * Sorts the corners so that x0 <= x1 and y0 <= y1 whatever the drag direction, e.g. (0.5,
     * 0.9)-(0.4, 0.8) is stored as (0.4, 0.8)-(0.5, 0.9), and it marks the region as set.
     */
    public void setHpRegion(float x0, float y0, float x1, float y1, boolean vertical) {
        sp.edit().putFloat("hx0", Math.min(x0, x1)).putFloat("hy0", Math.min(y0, y1))
                .putFloat("hx1", Math.max(x0, x1)).putFloat("hy1", Math.max(y0, y1))
                .putBoolean("hpVert", vertical).putBoolean("hpSet", true).apply();
    }
    /**
     * Only the flag is cleared; the stored corners stay in place for the next call to setHpRegion.
     */
    public void clearHpRegion() { sp.edit().putBoolean("hpSet", false).apply(); }

    // ---- last error shown in UI ----
    public void setLastError(String e) { sp.edit().putString("err", e == null ? "" : e).apply(); }
    /**
     * setLastError turns null into an empty string, so this getter never returns null for values
     * written by this class.
     */
    public String lastError() { return sp.getString("err", ""); }

    // ---- derived ----
    public long frameIntervalMs() { return Math.max(120, 1000 / Math.max(1, fps())); }

    /**
     * Builds a new object on every call, so later setting changes never alter one that was already
     * handed out.
     */
    public Vision.Params visionParams() {
        Vision.Params p = new Vision.Params();
        p.sensitivity = sensitivity();
        p.useColour = useColour();
        p.usePlates = usePlates();
        p.hue = hue();
        return p;
    }

    public Hunter.Params hunterParams() {
        // values not set here keep their Hunter.Params defaults
        Hunter.Params p = new Hunter.Params();
        // This value always replaces the Hunter.Params default of 650 ms, even when the stored
        // value is the default of 600.
        p.tapIntervalMs = tapMs();
        // Float division keeps the fraction; with integer division 30/100 would give 0.
        p.radiusFrac = radiusPct() / 100f;
        p.roam = roam();
        p.potionTimer = potionTimer();
        // The cast to long comes before the multiplication, so a large seconds value cannot
        // overflow int arithmetic.
        p.potionTimerMs = (long) potionSeconds() * 1000L;
        p.potionX = potionX();
        p.potionY = potionY();
        // The default 55 becomes 0.55, which update compares with the measured HP fraction.
        p.potionBelowHp = hpBelow() / 100f;
        return p;
    }
}
