/*
 * Turns each frame's detected boxes and HP reading into at most one tap per update call, keeping a
 * three-state machine, a drift estimate and a timed blacklist across calls. start must run first
 * to set the screen size, radii, anchor and timers. update then checks potions first, then the
 * leash, then the state logic, and returns the first tap produced or null. Walking taps go through
 * emit, which clamps them on screen, stamps lastTapAt and adds the assumed walk to the drift used
 * by the leash and by the reach checks.
 */
package com.zenratra.ashveilbot;

import java.util.List;

/**
 * Roaming hunter state machine. Positions are screen coordinates; the character is assumed to sit
 * at a fixed anchor (charFracX/Y of the screen), and the drift (vx, vy) estimates how far it has
 * walked from its start.
 *
 * SCAN   — pick the first non-blacklisted target within reach; if none and roaming is on, walk to
 *          the next point of a golden-angle spiral around the anchor.
 * ATTACK — tap the tracked target every tapInterval; once it has been gone for silentTargetMs (or
 *          the attack times out) switch to LOOT. A target that stays far off after several taps is
 *          blacklisted.
 * LOOT   — a few spaced taps around the last target position, then SCAN again.
 *
 * When the drift exceeds the reach (or the hunt ring while scanning), a tap back toward the start
 * is emitted.
 */
public final class Hunter {

    public enum State { SCAN, ATTACK, LOOT }

    /**
     * These defaults apply unless a caller overwrites them; Config.hunterParams sets only some of
     * the fields.
     */
    public static final class Params {
        public long tapIntervalMs = 650;     // gap between taps on one target
        public long roamIntervalMs = 2600;   // gap between roam steps
        public long attackTimeoutMs = 22000; // give up on a target after this long
        public long lootGapMs = 260;         // between loot taps
        public int lootTaps = 4;             // loot taps per fight, around the target spot
        public float lootSpread = 0.05f;     // loot offset, fraction of screen height
        public int tapsToJudge = 4;          // after this many taps on one target, if it is still far
                                            //  off it counts as unreachable → blacklist it
        public long blacklistMs = 20000;     // how long a blacklisted spot stays off-limits
        public long silentTargetMs = 1400;   // how long a target may be unseen before looting
        public float radiusFrac = 0.30f;     // hunt-zone radius, fraction of screen height
        public float reachExtraFrac = 0.5f;  // reach beyond the hunt ring, fraction of screen height
        public float charFracX = 0.5f;       // character position as a fraction of the screen
        public float charFracY = 0.45f;      //  (0..1)
        public boolean roam = true;
        public boolean potionTimer = false;  // auto-tap the potion on a timer while fighting
        public long potionTimerMs = 9000;    // potion timer interval
        public float potionX = 0.10f;        // potion slot as a screen fraction
        public float potionY = 0.90f;
        // below this HP fraction (with a calibrated HP region) the potion is tapped, at most once per 6 s
        public float potionBelowHp = 0.55f;
    }

    /**
     * Coordinates are screen pixels; why is a label that toString prints with the rounded
     * position.
     */
    public static final class Tap {
        public final float x, y; public final String why;
        public Tap(float x, float y, String why) { this.x = x; this.y = y; this.why = why; }
        @Override public String toString() { return why + "@" + Math.round(x) + "," + Math.round(y); }
    }

    private State state = State.SCAN;
    /**
     * Time the current state began; it drives the attack timeout and the four-second unreachable
     * check.
     */
    private long stateSince;
    private long lastTapAt, lastRoamAt, lastSeenAt;
    private int tapsOnTarget, lootIndex, roamStep;
    /**
     * targetX/targetY follow the tracked box during ATTACK and stay put as the centre for the LOOT
     * taps.
     */
    private float targetX, targetY, radiusPx, reachPx, screenW, screenH, anchorX, anchorY;
    // estimated drift of the character from its start position, in screen pixels
    private float vx, vy;
    /**
     * Once set, update returns null until start clears it again.
     */
    private boolean stopped = false;
    private boolean haveHpRegion = false;
    private float hp = -1f;                 // last HP fraction passed to update()

    // blacklist ring buffer: world spot → expiry ms
    private final float[] blX = new float[24], blY = new float[24];
    /**
     * An expiry time of 0 marks a free slot; blNext wraps around, so a 25th entry overwrites the
     * oldest one.
     */
    private final long[] blUntil = new long[24];
    private int blNext = 0;

    /**
     * Example: w=1080, h=1920, radiusFrac 0.30 gives radiusPx 576, reachPx 576+960=1536 and anchor
     * (540, 864). hp and haveHpRegion are left as they were.
     */
    public void start(float w, float h, Params pp, long now) {
        this.screenW = w; this.screenH = h;
        this.radiusPx = Math.max(60f, h * pp.radiusFrac);
        this.reachPx = radiusPx + h * Math.max(0f, pp.reachExtraFrac);
        this.anchorX = pp.charFracX * w; this.anchorY = pp.charFracY * h;
        this.vx = 0f; this.vy = 0f;
        this.state = State.SCAN; this.stateSince = now; lastTapAt = 0; lastRoamAt = 0;
        this.lastSeenAt = now;
        // lets the potion timer fire right away
        this.lastPotionAt = now - pp.potionTimerMs;
        // Zero lets the first leash step fire at once.
        lastReturnAt = 0;
        tapsOnTarget = 0; lootIndex = 0; roamStep = 0;
        stopped = false;
        for (int i = 0; i < blUntil.length; i++) blUntil[i] = 0;
    }

    /**
     * Only sets the flag; the drift and the state are kept until the next start.
     */
    public void stop() { stopped = true; }
    public State state() { return state; }
    public float hp() { return hp; }
    /** debug: drift vector magnitude */
    public float driftPx() { return (float) Math.sqrt(vx * vx + vy * vy); }
    /** hunt radius in screen pixels (for drawing the ring) */
    public float radiusPx() { return radiusPx; }
    /** outer reach (for drawing the widened hunt ring) */
    public float reachPx() { return reachPx; }
    /**
     * While false, the HP branch in update never fires and only the optional timer taps the
     * potion.
     */
    public void setHpRegionCalibrated(boolean yes) { haveHpRegion = yes; }
    /** debug/test only: set the drift directly */
    void debugSetDrift(float vx, float vy) { this.vx = vx; this.vy = vy; }

    /** screen point → world point (relative to start) */
    public float worldX(float sx) { return vx + sx - anchorX; }
    /**
     * Example: with vx=100, anchorX=540 and sx=600, worldX gives 160, i.e. the point is 160 px
     * from the start along x.
     */
    public float worldY(float sy) { return vy + sy - anchorY; }

    /**
     * Scans all 24 slots, skipping expired ones, and compares squared distances (to avoid a square
     * root) in world coordinates, so a banned spot still matches after the view has shifted.
     */
    private boolean blacklisted(float sx, float sy, long now) {
        for (int i = 0; i < blUntil.length; i++) {
            if (blUntil[i] <= now) continue;
            float dx = blX[i] - worldX(sx), dy = blY[i] - worldY(sy);
            if (dx * dx + dy * dy < 120 * 120) return true; // within 120px of a banned spot
        }
        return false;
    }

    /**
     * Stores the screen point as a world point; overwrites whichever slot blNext points at, even
     * one that has not expired yet.
     */
    private void blacklist(float sx, float sy, long now, Params pp) {
        blX[blNext] = worldX(sx); blY[blNext] = worldY(sy); blUntil[blNext] = now + pp.blacklistMs;
        blNext = (blNext + 1) % blX.length;
    }

    /** Adds the walk toward a tapped point to the drift: the character is assumed to stop
     *  5.5% of the screen height short of it, and 90% of the remaining distance is counted. */
    private void walked(float sx, float sy) {
        // Example: screenH 1920 makes the stop distance 105.6 px; a tap 400 px away gives
        // k=(294.4/400)*0.9=0.6624, so the drift grows by about 265 px toward the tap.
        float dx = sx - anchorX, dy = sy - anchorY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float stop = screenH * 0.055f;
        // A tap within the stop distance, or exactly on the anchor, adds nothing and avoids
        // dividing by zero.
        if (d <= stop) return;
        float k = (d - stop) / d * 0.9f;
        vx += dx * k; vy += dy * k;
    }

    private static float clamp(float v, float min, float max) { return v < min ? min : (v > max ? max : v); }

    private Tap emit(float sx, float sy, String why, long now, boolean walker) {
        // The clamped point is what gets added to the drift, so a tap aimed off screen counts only
        // up to the edge margin.
        sx = clamp(sx, 4, screenW - 5); sy = clamp(sy, 4, screenH - 5);
        lastTapAt = now;
        if (walker) walked(sx, sy);
        return new Tap(sx, sy, why);
    }

    /** @param hpPct health 0..1 (-1 = not measured this frame) */
    public Tap update(long now, List<Vision.Box> slimes, float hpPct, Params pp) {
        if (stopped) return null;
        // Stored even when it is -1, so hp() reports the latest reading, including "not measured".
        hp = hpPct;
        // low HP: one potion tap per 6 s, otherwise keep hunting; without an HP reading the
        // optional timer taps the potion while fighting
        if (haveHpRegion && hp >= 0 && hp < pp.potionBelowHp) {
            // Both potion paths share lastPotionAt; when HP is low but still in the 6 s cooldown,
            // the timer branch is skipped and control falls through to the leash. Potion taps
            // bypass emit, so lastTapAt and the drift do not change.
            if (now - lastPotionAt > 6000L) {
                lastPotionAt = now;
                return new Tap(pp.potionX * screenW, pp.potionY * screenH, "potion hp=" + Math.round(hp * 100));
            }
        } else if (pp.potionTimer && (state == State.ATTACK || state == State.LOOT)
                && now - lastPotionAt > pp.potionTimerMs) {
            // The timer fires only in ATTACK or LOOT; start backdates lastPotionAt, so the first
            // timer tap in a fight can come at once.
            lastPotionAt = now;
            return new Tap(pp.potionX * screenW, pp.potionY * screenH, "potion timer");
        }

        // Leash: past the reach (or past the hunt ring while scanning) walk back toward the
        // start, at most once every 400 ms.
        float worldDist = (float) Math.sqrt(vx * vx + vy * vy);
        // Example: with radiusPx 576, scanning pulls back beyond 547.2 px of drift, while ATTACK
        // and LOOT allow drift up to reachPx.
        boolean oob = worldDist > reachPx;
        boolean lured = state == State.SCAN && worldDist > radiusPx * 0.95f;
        if ((oob || lured) && now - lastReturnAt > 400L) {
            lastReturnAt = now; state = State.SCAN;
            // Aims at 90% of the drift back past the anchor, and the walk is then counted as
            // usual; drift (300, 0) with screenH 1920 gives a tap at anchorX-270, and vx drops to
            // about 152. Any target is dropped without being blacklisted.
            return emit(anchorX - vx * 0.9f, anchorY - vy * 0.9f, "return drift=" + Math.round(worldDist), now, true);
        }

        switch (state) {
            case SCAN: {
                Vision.Box t = null;
                // Takes the first qualifying box in list order, not the nearest one.
                for (Vision.Box b : slimes) {
                    if (!blacklisted(b.cx(), b.cy(), now)) {
                        float wx = worldX(b.cx()), wy = worldY(b.cy());   // world distance, not screen
                        if (Math.sqrt(wx * wx + wy * wy) > reachPx) continue; // beyond reach
                        t = b; break;
                    }
                }
                if (t != null) {
                    // The engage tap counts as the first tap on the target.
                    state = State.ATTACK; stateSince = now; lastSeenAt = now; tapsOnTarget = 1;
                    targetX = t.cx(); targetY = t.cy();
                    return emit(targetX, targetY, "engage", now, true);
                }
                // LOOT resets lastRoamAt to 0, so a roam step can follow a fight right away.
                if (pp.roam && now - lastRoamAt >= pp.roamIntervalMs) {
                    lastRoamAt = now;
                    roamStep++;
                    // golden-angle spiral of points on a flattened ring around the anchor
                    double a = roamStep * 2.399963;
                    float r = radiusPx * 0.55f;
                    float nx = anchorX + (float) Math.cos(a) * r;
                    // The vertical offset is scaled by 0.62, so the points lie on an ellipse 0.55
                    // radiusPx wide.
                    float ny = anchorY + (float) Math.sin(a) * r * 0.62f;
                    float dx = nx - anchorX, dy = ny - anchorY;
                    if (Math.sqrt(dx * dx + dy * dy) < radiusPx * 0.95f)
                        return emit(nx, ny, "roam " + roamStep, now, true);
                }
                return null; // idle in this patch
            }
            case ATTACK: {
                // follow the box closest to the last target position, within 140 px
                Vision.Box t = null;
                // A sentinel larger than any on-screen distance, so the first box within 140 px
                // always wins.
                float best = 1e9f;
                for (Vision.Box b : slimes) {
                    float dx = b.cx() - targetX, dy = b.cy() - targetY;
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    if (d < 140f && d < best) { best = d; t = b; }
                }
                if (t != null && now - stateSince <= pp.attackTimeoutMs) {
                    lastSeenAt = now; targetX = t.cx(); targetY = t.cy();
                    // lastTapAt is also set by the engage tap and by any walking tap, so the first
                    // follow-up tap waits a full tap interval.
                    if (now - lastTapAt >= pp.tapIntervalMs) {
                        tapsOnTarget++;
                        // after tapsToJudge taps and 4 s on one target, a match still more than
                        // 100 px from the character counts as unreachable
                        if (tapsOnTarget > pp.tapsToJudge && now - stateSince > 4000L
                                && Math.hypot(targetX - anchorX, targetY - anchorY) > 100f) {
                            // All three conditions must hold: with tapsToJudge 4, this check
                            // starts at the fifth tap, after 4 s, with the match more than 100 px
                            // from the anchor. No tap is emitted on this frame.
                            blacklist(targetX, targetY, now, pp);
                            state = State.SCAN; stateSince = now;
                            return null;
                        }
                        return emit(targetX, targetY, "attack " + tapsOnTarget, now, true);
                    }
                    return null;
                }
                // target unseen: loot once it has been gone long enough; or the attack timed out,
                // seen or not
                if (now - lastSeenAt > pp.silentTargetMs || now - stateSince > pp.attackTimeoutMs) {
                    // Zeroing lastTapAt lets the first loot tap skip the loot gap.
                    state = State.LOOT; stateSince = now; lootIndex = 0; lastTapAt = 0;
                }
                return null;
            }
            case LOOT: {
                if (now - lastTapAt < pp.lootGapMs) return null;
                // The loot count is checked before tapping, so exactly lootTaps taps are made
                // before SCAN resumes.
                if (lootIndex >= pp.lootTaps) { state = State.SCAN; stateSince = now; lastRoamAt = 0; return null; }
                // fixed offsets around the target spot
                float s = pp.lootSpread * screenH;       // ring points: center, +x, -x, -y
                float dx, dy;
                // With screenH 1920 and spread 0.05, s=96 gives offsets (0,0), (96,48), (-96,48)
                // and (0,-76.8); the pattern repeats if lootTaps is above 4.
                switch (lootIndex % 4) {
                    case 0: dx = 0;  dy = 0; break;
                    case 1: dx = s;  dy = 0.5f * s; break;
                    case 2: dx = -s; dy = 0.5f * s; break;
                    default:dx = 0;  dy = -0.8f * s; break;
                }
                lootIndex++;
                // Loot taps count as walking, so they also add to the drift that the leash checks.
                return emit(targetX + dx, targetY + dy, "loot " + lootIndex, now, true);
            }
        }
        return null;
    }
    /**
     * These fields are set by start and read and written by update's potion and leash steps.
     */
    private long lastPotionAt, lastReturnAt;
}
