/*
 * Runs the capture flow the way a user does: it connects the accessibility service, presses start
 * on the launched screen, answers the consent request, then builds CaptureService from the service
 * intent the screen asked to start and delivers its start command. The tests cover the foreground
 * notification and its stop action, the downscaling of a padded RGBA buffer into a Frame, stopping
 * from the notification and from the screen, and the error recorded when no projection can be
 * obtained.
 */
package com.zenratra.ashveilbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    Config cfg = new Config(app);
    ServiceController<BotAccessibilityService> acc;
    MainActivity screen;
    ProjectionGrant grant;

    @Before public void connect() {
        acc = Robolectric.buildService(BotAccessibilityService.class).create();
        // The accessibility service is connected first, because the screen refuses to start
        // capture without it, as MainActivityTest shows.
        acc.get().onServiceConnected();
        screen = MainActivityTest.launch();
    }

    @After public void disconnect() { acc.destroy(); }

    /** Presses "ابدأ", grants the consent with the stand-in and starts the service it asks for. */
    ServiceController<CaptureService> start(Intent data) {
        MainActivityTest.text(screen, "ابدأ").performClick();
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The consent request is answered with RESULT_OK and the given data, and the screen then
        // starts the capture service, whose intent is read back below.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, data);
        Intent svc = shadowOf(app).getNextStartedService();
        // The service intent reaches onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(CaptureService.class, svc).create().startCommand(0, 1);
    }

    ServiceController<CaptureService> grantAndStart() {
        Intent data = ProjectionGrant.consent();
        // The binder carried in the consent data is kept, so tests can check that stopping the
        // capture ends the projection it grants.
        grant = (ProjectionGrant) data.getExtras().getBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION);
        return start(data);
    }

    String status() {
        // The main looper is advanced 1300 ms before the status line is read, so anything the
        // screen posts within that time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        return MainActivityTest.text(screen, "✓").getText().toString();
    }

    @Test public void start_runsInForegroundWithStopAction() {
        CaptureService s = grantAndStart().get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("إيقاف", n.actions[0].title.toString());
        assertEquals(CaptureService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(cfg.running());
        assertTrue(status().startsWith("✓ إذن اللمس مفعّل   |   ✓ التصوير شغال"));
    }

    @Test public void frame_convertsPaddedRgbaBufferDownscaled() {
        // Each row holds 8 pixels of 4 bytes plus 12 bytes of padding, giving a stride of 44; the
        // padding is filled with 0xEE so that reading it would show in the result.
        int rowStride = 8 * 4 + 12;
        ByteBuffer buf = ByteBuffer.allocate(rowStride * 12);
        for (int i = 0; i < buf.capacity(); i++) buf.put(i, (byte) 0xEE);
        for (int y = 0; y < 12; y++) for (int x = 0; x < 8; x++) {
            int i = y * rowStride + x * 4;
            // Red is x*20, green is y*20 and blue is 7, so every sampled pixel can be traced to
            // its source position.
            buf.put(i, (byte) (x * 20)).put(i + 1, (byte) (y * 20)).put(i + 2, (byte) 7).put(i + 3, (byte) 255);
        }
        Frame f = CaptureService.toFrame(buf, rowStride, 4, 8, 12, 42);
        assertEquals(2, f.w);
        assertEquals(3, f.h);
        assertEquals(8, f.screenW);
        assertEquals(12, f.screenH);
        assertEquals(4f, f.scaleX(), 0f);
        // Sampling x = 0, 4 and y = 0, 4, 8 gives red 0 or 0x50 and green 0, 0x50 or 0xA0; alpha
        // is always forced to 0xFF.
        assertArrayEquals(new int[]{0xFF000007, 0xFF500007, 0xFF005007, 0xFF505007, 0xFF00A007, 0xFF50A007}, f.argb);
    }

    @Test public void stop_byNotificationAndByScreenButton() {
        ServiceController<CaptureService> c = grantAndStart();
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        // The notification's stop intent arrives as a second start command; stop() releases the
        // capture, which stops the projection, and then the service stops itself.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(cfg.running());
        assertFalse(grant.isValid());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        c = grantAndStart();
        assertTrue(cfg.running());
        // The screen's stop button clears running and asks the system to stop the service;
        // Robolectric only records this, so destroy() is called by hand to run onDestroy's
        // release.
        MainActivityTest.text(screen, "إيقاف").performClick();
        assertFalse(cfg.running());
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertFalse(grant.isValid());
    }

    @Test public void start_withoutProjectionRecordsErrorAndStops() {
        // An empty result intent makes begin fail with a RuntimeException, which onStartCommand
        // records as the last error before stopping.
        CaptureService s = start(new Intent()).get();
        assertFalse(cfg.running());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(status().contains("\nآخر مشكلة: التصوير اترفض"));
    }
}
