/*
 * Foreground service that captures the screen for the hunt. MainActivity starts it with the
 * consent's result code and data; the service turns them into a MediaProjection that mirrors the
 * screen into an ImageReader, and publishes each image, at most once per frame interval, as a
 * downscaled Frame through FrameStore. Its notification carries a stop action. Any failure is
 * recorded in Config's last error, which the settings screen shows.
 */
package com.zenratra.ashveilbot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;

public class CaptureService extends Service {
    static final String ACTION_START = "com.zenratra.ashveilbot.START";
    static final String ACTION_STOP = "com.zenratra.ashveilbot.STOP";
    /** Screen pixels per frame pixel on each axis: a 1080-pixel-wide screen gives 270. */
    static final int SCALE = 4;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Config cfg;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private long lastFrameAt;

    @Override public void onCreate() { super.onCreate(); cfg = new Config(this); }
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) stop();
        else if (ACTION_START.equals(action)) {
            // The foreground start with the media projection type must come before the projection
            // is obtained.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(1, notification());
            try { begin(intent.getIntExtra("code", 0), intent.getParcelableExtra("data")); }
            catch (RuntimeException e) { cfg.setLastError("التصوير اترفض: " + e.getMessage()); stop(); }
        }
        return START_NOT_STICKY;
    }

    private Notification notification() {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("capture", "تصوير الشاشة", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, CaptureService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        Icon icon = Icon.createWithResource(this, getApplicationInfo().icon);
        return new Notification.Builder(this, "capture").setSmallIcon(icon)
                .setContentTitle("Ashveil Bot").setContentText("البوت بيصوّر الشاشة وبيصطاد")
                .addAction(new Notification.Action.Builder(icon, "إيقاف", stop).build()).build();
    }

    private void begin(int code, Intent data) {
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = mpm.getMediaProjection(code, data);
        if (projection == null) throw new IllegalStateException("مفيش إذن تصوير في النتيجة");
        // The system ends the projection when the user revokes it; the service stops with it.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { stop(); }
        }, handler);
        DisplayMetrics m = new DisplayMetrics();
        getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(m);
        reader = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onImage, handler);
        display = projection.createVirtualDisplay("ashveil", m.widthPixels, m.heightPixels, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        cfg.setLastError(null);
        cfg.setRunning(true);
    }

    private void onImage(ImageReader r) {
        Image img = r.acquireLatestImage();
        if (img == null) return;
        try {
            long now = SystemClock.uptimeMillis();
            if (now - lastFrameAt < cfg.frameIntervalMs()) return;
            lastFrameAt = now;
            Image.Plane p = img.getPlanes()[0];
            FrameStore.set(toFrame(p.getBuffer(), p.getRowStride(), p.getPixelStride(), img.getWidth(), img.getHeight(), now));
        } finally { img.close(); }
    }

    /** Samples every SCALE-th RGBA pixel of each SCALE-th row into an ARGB Frame. */
    static Frame toFrame(ByteBuffer buf, int rowStride, int pixelStride, int screenW, int screenH, long ts) {
        int w = screenW / SCALE, h = screenH / SCALE;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * SCALE * rowStride + x * SCALE * pixelStride;
                argb[y * w + x] = 0xFF000000 | (buf.get(i) & 255) << 16 | (buf.get(i + 1) & 255) << 8 | (buf.get(i + 2) & 255);
            }
        return new Frame(argb, w, h, screenW, screenH, ts);
    }

    /** Releases the capture, clears the running flag and ends the service. */
    private void stop() { release(); stopSelf(); }

    private void release() {
        cfg.setRunning(false);
        if (display != null) { display.release(); display = null; }
        if (reader != null) { reader.close(); reader = null; }
        // Cleared first, since stopping the projection calls back into stop().
        MediaProjection p = projection; projection = null;
        if (p != null) p.stop();
    }

    @Override public void onDestroy() { release(); super.onDestroy(); }
}
