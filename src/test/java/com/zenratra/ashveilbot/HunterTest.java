/*
 * Tests Hunter's state machine without Android: each update is given an explicit time in ms, boxes
 * built around chosen screen points, and -1 for unknown HP. Every test starts the hunter at time 0
 * on a 1080x1920 screen with roaming off; tests that need roaming switch it on in the params.
 */
package com.zenratra.ashveilbot;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Hunter on a 1080x1920 screen: hunt ring 576 px, anchor (540, 864). */
public class HunterTest {
    Hunter h = new Hunter();
    Hunter.Params p = new Hunter.Params();
    List<Vision.Box> none = Collections.emptyList();

    @Before public void start() { p.roam = false; h.start(1080, 1920, p, 0); }

    static List<Vision.Box> at(float x, float y) {
        Vision.Box b = new Vision.Box();
        // A 20x20 box centred on the rounded point.
        b.x0 = Math.round(x) - 10; b.x1 = Math.round(x) + 10; b.y0 = Math.round(y) - 10; b.y1 = Math.round(y) + 10;
        return Arrays.asList(b);
    }

    static void tap(Hunter.Tap t, String why, float x, float y) {
        assertNotNull(why, t);
        assertEquals(why, t.why);
        assertEquals(x, t.x, 0.5f);
        assertEquals(y, t.y, 0.5f);
    }

    @Test public void fight_engageAttackLootThenScanAndNothingAfterStop() {
        tap(h.update(1000, at(600, 900), -1, p), "engage", 600, 900);
        assertEquals(Hunter.State.ATTACK, h.state());
        // The second attack tap is not allowed before 650 ms after the engage.
        assertNull(h.update(1649, at(600, 900), -1, p));
        tap(h.update(1650, at(610, 900), -1, p), "attack 2", 610, 900);
        assertNull(h.update(3050, none, -1, p));
        assertEquals(Hunter.State.ATTACK, h.state());
        // The target was last seen at 1650; at 3050 the state is still ATTACK, and at 3051 it has
        // turned to LOOT.
        assertNull(h.update(3051, none, -1, p));
        assertEquals(Hunter.State.LOOT, h.state());
        tap(h.update(3052, none, -1, p), "loot 1", 610, 900);
        assertNull(h.update(3311, none, -1, p));
        // Loot taps go around the last target (610, 900): 96 right and 48 down, then 96 left and
        // 48 down, then 76.8 up.
        tap(h.update(3312, none, -1, p), "loot 2", 706, 948);
        tap(h.update(3600, none, -1, p), "loot 3", 514, 948);
        tap(h.update(3900, none, -1, p), "loot 4", 610, 823.2f);
        assertNull(h.update(4200, none, -1, p));
        assertEquals(Hunter.State.SCAN, h.state());
        h.stop();
        // After stop(), a visible target and low HP still produce no tap.
        assertNull(h.update(9000, at(600, 900), 0.1f, p));
    }

    @Test public void roam_stepsOnTheSpiralWhenIdle() {
        p.roam = true;
        // The first roam point lies 316.8 px (0.55 of the 576 ring) from the anchor at the angle
        // given, with its vertical offset scaled by 0.62.
        tap(h.update(2600, none, -1, p), "roam 1", 540 + (float) Math.cos(2.399963) * 316.8f,
                864 + (float) Math.sin(2.399963) * 316.8f * 0.62f);
        assertNull(h.update(5199, none, -1, p));
        assertEquals("roam 2", h.update(5200, none, -1, p).why);
    }

    @Test public void leash_returnsTowardTheStartPastTheRing() {
        h.debugSetDrift(560, 0);
        // The drift turns the first update into a return tap at (36, 864) on the anchor's row, and
        // the visible target is ignored.
        tap(h.update(1000, at(600, 900), -1, p), "return drift=560", 36, 864);
        assertEquals(Hunter.State.SCAN, h.state());
        h.debugSetDrift(560, 0);
        assertNull(h.update(1400, none, -1, p));
        // The return tap repeats only once more than 400 ms have passed.
        assertEquals("return drift=560", h.update(1401, none, -1, p).why);
    }

    @Test public void attack_givesUpOnAVisibleTargetAtTheTimeout() {
        p.attackTimeoutMs = 3000;
        h.update(0, at(600, 900), -1, p);
        assertEquals("attack 2", h.update(650, at(600, 900), -1, p).why);
        // The attack timeout ends the fight even though the target is still in view.
        assertNull(h.update(3001, at(600, 900), -1, p));
        assertEquals(Hunter.State.LOOT, h.state());
    }

    @Test public void blacklist_targetStillFarFromTheCharacterStaysBannedAfterTheViewShifts() {
        // The target sits 160 px right of the anchor (540, 864), and each later attack comes 650
        // ms after the previous one.
        h.update(0, at(700, 864), -1, p);
        for (int i = 1; i <= 6; i++) assertEquals("attack " + (i + 1), h.update(i * 650, at(700, 864), -1, p).why);
        // the eighth tap, past 4 s, finds it still 160 px from the character
        assertNull(h.update(7 * 650, at(700, 864), -1, p));
        assertEquals(Hunter.State.SCAN, h.state());
        // a roam step moves the view, so the banned spot now shows at about (828, 792)
        p.roam = true;
        assertEquals("roam 1", h.update(7 * 650 + 1, none, -1, p).why);
        assertNull(h.update(7 * 650 + 2, at(828, 892), -1, p));
        // A box away from the banned spot is still engaged.
        assertEquals("engage", h.update(7 * 650 + 3, at(300, 1200), -1, p).why);
    }

    @Test public void potion_hpBelowThresholdWithCooldownBeforeTimer() {
        h.setHpRegionCalibrated(true);
        // 30% HP is below the default threshold, and the potion tap lands at (108, 1728), which is
        // 0.1 of 1080 and 0.9 of 1920.
        tap(h.update(100, none, 0.3f, p), "potion hp=30", 108, 1728);
        assertNull(h.update(6100, none, 0.3f, p));
        // The next potion tap comes only more than 6000 ms after the first.
        assertEquals("potion hp=30", h.update(6101, none, 0.3f, p).why);
        assertNull(h.update(6200, none, 0.9f, p));
        // low HP in its cooldown keeps the timer from firing too
        p.potionTimer = true; p.potionTimerMs = 1000;
        assertEquals("engage", h.update(8000, at(600, 900), 0.3f, p).why);
        assertNull(h.update(8100, at(600, 900), 0.3f, p));
        // without calibration only the timer taps, and only while fighting
        h.setHpRegionCalibrated(false);
        assertEquals("potion timer", h.update(8200, at(600, 900), 0.3f, p).why);
    }
}
