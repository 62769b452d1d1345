// Stand-in for WebRTC's ScreenCapturerAndroid (stubs/, test class path only): the host has no
// screen to record, so capture only reports that it started and stopped; there is no
// MediaProjection behind it.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
    private CapturerObserver observer;

    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {
        if (permissionData == null) throw new IllegalArgumentException("no screen-share consent");
    }

    public MediaProjection getMediaProjection() {
        return null;
    }

    public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("not initialized");
        observer.onCapturerStarted(width > 0 && height > 0);
    }

    public synchronized void stopCapture() {
        if (observer != null) observer.onCapturerStopped();
    }

    public synchronized void dispose() {
        observer = null;
    }
}
