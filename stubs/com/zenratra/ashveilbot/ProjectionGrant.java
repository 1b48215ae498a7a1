/*
 * Stand-in for the device's screen-capture grant: the system's consent dialog answers with an
 * Intent that carries an IMediaProjection binder, which no phone is here to give. This one lets
 * MediaProjectionManager build a real MediaProjection, tells the registered callbacks when it is
 * stopped, as the system does when capture ends, and answers that only video may be projected.
 */
package com.zenratra.ashveilbot;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class ProjectionGrant extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    private boolean valid = true;

    /** The data Intent of a granted consent, as the system's dialog returns it. */
    public static Intent consent() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ProjectionGrant().asBinder());
    }

    @Override public void start(IMediaProjectionCallback cb) { callbacks.add(cb); }
    @Override public void stop() throws RemoteException {
        valid = false;
        for (IMediaProjectionCallback cb : new ArrayList<>(callbacks)) cb.onStop();
    }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback cb) { callbacks.add(cb); }
    @Override public void unregisterCallback(IMediaProjectionCallback cb) { callbacks.remove(cb); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c) {}
    @Override public void setTaskId(int id) {}
    @Override public boolean isValid() { return valid; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
