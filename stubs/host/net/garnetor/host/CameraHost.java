/*
 * Stands in for the phone's cameras and preview surface under Robolectric, on Robolectric's own
 * camera (ShadowCamera), for the start and the tests: a back camera (sensor turned 90 degrees,
 * torch, focus areas, zoom) and a front camera (sensor turned 270 degrees, no flash, fixed focus);
 * the window system creating the preview SurfaceView's surface once it is shown and destroying it
 * when the view leaves the window; NV21 preview frames and ends of auto focus, delivered on the
 * thread that opened the camera as a device does; another app holding the cameras, so that
 * opening one fails. Registered as Camera's shadow in
 * robolectric.properties so that it knows which camera the app opened.
 */
package net.garnetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(Camera.class)
public class CameraHost extends ShadowCamera {
    private static Camera sOpened;
    private static int sOpenedId;
    private static Looper sEventLooper;
    private static boolean sHeldByAnotherApp;
    private static final Set<SurfaceHolder> sSurfaces = new HashSet<>();
    private static final int[] FACING = {Camera.CameraInfo.CAMERA_FACING_BACK,
            Camera.CameraInfo.CAMERA_FACING_FRONT};
    private static final int[] SENSOR_ORIENTATION = {90, 270};

    @Implementation
    protected static Camera open(int cameraId) {
        if (sHeldByAnotherApp) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        sOpened = ShadowCamera.open(cameraId);
        sOpenedId = cameraId;
        sEventLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return sOpened;
    }

    /** Keeps the sensors' orientations, which Robolectric's camera overwrites with the display's. */
    @Implementation
    protected void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
        for (int id = 0; id < FACING.length; id++) {
            ShadowCamera.addCameraInfo(id, cameraInfo(id));
        }
    }

    private static Camera.CameraInfo cameraInfo(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = FACING[id];
        info.orientation = SENSOR_ORIENTATION[id];
        return info;
    }

    /** The phone's two cameras, with the settings each keeps across opens, and its flash. */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        sSurfaces.clear();
        for (int id = 0; id < FACING.length; id++) {
            ShadowCamera.addCameraInfo(id, cameraInfo(id));
            setUp(id, FACING[id] == Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        sOpened = null;
        sHeldByAnotherApp = false;
        shadowOf(Host.context().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private static void setUp(int id, boolean back) {
        Camera camera = ShadowCamera.open(id);
        Camera.Parameters p = camera.getParameters();
        ShadowParameters sp = Shadow.extract(p);
        sp.initSupportedPreviewSizes();
        sp.addSupportedPreviewSize(320, 240);
        sp.addSupportedPreviewSize(640, 480);
        sp.addSupportedPreviewSize(1280, 720);
        p.set("zoom-supported", "true");
        p.set("max-zoom", 60);
        p.setZoom(0);
        if (back) {
            sp.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            sp.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            p.remove("flash-mode-values");
            p.remove("flash-mode");
            sp.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        }
        p.setFocusMode(back ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_FIXED);
        sp.setMaxNumFocusAreas(back ? 1 : 0);
        camera.release();
    }

    /** Another app takes the cameras (true) or lets them go: while held, opening one fails. */
    public static void heldByAnotherApp(boolean held) {
        sHeldByAnotherApp = held;
    }

    /** The camera the app opened last, or null once it released it. */
    public static Camera camera() {
        return sOpened == null || shadowOf(sOpened).isReleased() ? null : sOpened;
    }

    public static Camera.CameraInfo info() {
        return cameraInfo(sOpenedId);
    }

    /**
     * The scene as the open camera's sensor sees it: scaled to the preview size, mirrored for a
     * front camera and turned back by the sensor's orientation.
     */
    public static Bitmap sensorImage(Bitmap scene) {
        Camera.Size size = camera().getParameters().getPreviewSize();
        Camera.CameraInfo info = info();
        boolean turned = info.orientation % 180 != 0;
        Bitmap upright = Bitmap.createScaledBitmap(scene, turned ? size.height : size.width,
                turned ? size.width : size.height, true);
        Matrix m = new Matrix();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            m.postScale(-1, 1);
        }
        m.postRotate(-info.orientation);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), m, true);
    }

    /** Hands one NV21 preview frame to the open camera's preview callback, then lets the app run. */
    public static void deliver(Activity activity, byte[] nv21) {
        Camera camera = camera();
        onEventLooper(() -> shadowOf(camera).invokePreviewCallback(nv21));
        settle(activity);
    }

    /** Ends the auto focus the app asked for, as the camera does once it has focused. */
    public static void focusDone(Activity activity) {
        Camera camera = camera();
        onEventLooper(() -> shadowOf(camera).invokeAutoFocusCallback(true, camera));
        settle(activity);
    }

    private static void onEventLooper(Runnable r) {
        new Handler(sEventLooper).post(r);
    }

    /**
     * Lets the device run until it is quiet: creates the surface of each preview SurfaceView now
     * shown, and runs what the app's looper threads and the main looper have due, 40 ms passing.
     */
    public static void settle(Activity activity) {
        for (int round = 0; round < 4; round++) {
            createSurfaces(activity.getWindow().getDecorView());
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    drain(looper);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets the device and the app's other threads run until the condition holds (15 s at most). */
    public static void until(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle(activity);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        if (new Handler(looper).post(done::countDown)) {
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void createSurfaces(View v) {
        if (v instanceof SurfaceView && v.isShown() && v.isAttachedToWindow()) {
            SurfaceView view = (SurfaceView) v;
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            if (sSurfaces.add(holder)) {
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                    }

                    @Override public void onViewDetachedFromWindow(View view) {
                        sSurfaces.remove(holder);
                        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                            c.surfaceDestroyed(holder);
                        }
                    }
                });
                for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                    c.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                createSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
