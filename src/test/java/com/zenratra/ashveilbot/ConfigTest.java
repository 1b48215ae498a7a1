/*
 * Checks Config's derived values: the frame interval taken from fps, corner sorting and clearing
 * of the HP region, and the unit conversions behind hunterParams.
 */
package com.zenratra.ashveilbot;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    Config cfg = new Config(RuntimeEnvironment.getApplication());

    @Test public void frameInterval_floorAndZeroFps() {
        assertEquals(250, cfg.frameIntervalMs());
        cfg.setFps(10);
        // 10 fps gives 120 ms rather than 100, and 0 fps gives 1000 ms rather than a division by
        // zero.
        assertEquals(120, cfg.frameIntervalMs());
        cfg.setFps(0);
        assertEquals(1000, cfg.frameIntervalMs());
    }

    @Test public void hpRegion_cornersSortedAndCleared() {
        cfg.setHpRegion(0.5f, 0.9f, 0.4f, 0.8f, false);
        assertArrayEquals(new float[]{0.4f, 0.8f, 0.5f, 0.9f}, new float[]{cfg.hpX0(), cfg.hpY0(), cfg.hpX1(), cfg.hpY1()}, 0f);
        assertFalse(cfg.hpVertical());
        cfg.clearHpRegion();
        assertFalse(cfg.hasHpRegion());
    }

    @Test public void hunterParams_conversions() {
        // 3,000,000 seconds is 3,000,000,000 ms, which is past the int range, so the timer must be
        // converted as a long.
        cfg.setPotionSeconds(3_000_000);
        Hunter.Params p = cfg.hunterParams();
        assertEquals(0.30f, p.radiusFrac, 1e-6f);
        assertEquals(3_000_000_000L, p.potionTimerMs);
        assertEquals(0.55f, p.potionBelowHp, 1e-6f);
        assertEquals(600, p.tapIntervalMs);
    }
}
