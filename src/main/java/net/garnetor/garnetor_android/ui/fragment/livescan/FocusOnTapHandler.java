/*
 * Turns a tap on a preview view into a one-off focus on that spot of an android.hardware.Camera.
 * handleTap maps the tap into the camera's -1000..1000 area space, switches to auto focus with
 * that single area and starts a focus. When the focus ends,
 * ScreenFragment.DEFAULT_CAMERA_FOCUS_MODE is restored and the result goes to the callback from
 * setAutoFocusCallback. Taps do nothing until setCamera has supplied a camera.
 */
package net.garnetor.garnetor_android.ui.fragment.livescan;

import android.graphics.Rect;
import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FocusOnTapHandler {

    private static final String TAG = "FocusOnTapHandler";

    private Camera.AutoFocusCallback callback;
    private Camera camera;

    public void setAutoFocusCallback(Camera.AutoFocusCallback callback) {
        this.callback = callback;
    }

    public void setCamera(@Nullable Camera camera) {
        ensureCameraThread();
        this.camera = camera;
    }

    private void ensureCameraThread() {
    }

    private Rect calculateFocusArea(View focusView, float ex, float ey) {
        // Example on a 1000-pixel-wide view: ex 500 gives x 0, so the box spans -300..0; ex 950
        // gives 900, which is pinned to 700..1000; ex 10 gives -980, which is pinned to
        // -1000..-700. intValue truncates toward zero.
        int x = Float.valueOf((ex / (float) focusView.getWidth()) * 2000f - 1000f).intValue();
        int y = Float.valueOf((ey / (float) focusView.getHeight()) * 2000f - 1000f).intValue();
        int areaSize = 300;
        // Near an edge the box is pinned to that edge, so it stays within -1000..1000 and still
        // holds the tap; otherwise it is shifted by its size, putting the tap at its right or
        // bottom edge.
        if (Math.abs(x) + areaSize > 1000) {
            x = x > 0 ? 1000 - areaSize : -1000;
        } else {
            x -= areaSize;
        }
        if (Math.abs(y) + areaSize > 1000) {
            y = y > 0 ? 1000 - areaSize : -1000;
        } else {
            y -= areaSize;
        }
        return new Rect(x, y, x + areaSize, y + areaSize);
    }

    public void handleTap(View focusView, MotionEvent event) {
        ensureCameraThread();
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        // A camera that accepts zero focus areas can't focus on a region, so the tap is ignored.
        if (params.getMaxNumFocusAreas() == 0) return;
        Rect rect = calculateFocusArea(focusView, event.getX(), event.getY());
        if (!params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        List<Camera.Area> focusAreas = new ArrayList<>();
        focusAreas.add(new Camera.Area(rect, 1000));
        params.setFocusAreas(focusAreas);
        try {
            // Any focus already in progress is cancelled before the new parameters are applied.
            camera.cancelAutoFocus();
            camera.setParameters(params);
            // This runs when the focus completes. The mode is reset, and the areas are cleared
            // only where areas are supported. The stored callback is then called without a null
            // check, so it must be set first.
            camera.autoFocus((success, innerCamera) -> {
                if (!innerCamera.getParameters().getFocusMode().equals(ScreenFragment.DEFAULT_CAMERA_FOCUS_MODE)) {
                    Camera.Parameters params1 = innerCamera.getParameters();
                    params1.setFocusMode(ScreenFragment.DEFAULT_CAMERA_FOCUS_MODE);
                    if (params1.getMaxNumFocusAreas() > 0) params1.setFocusAreas(null);
                    innerCamera.setParameters(params1);
                }
                this.callback.onAutoFocus(success, innerCamera);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
