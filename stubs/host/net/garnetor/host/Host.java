/*
 * Does Android's part for the app under Robolectric, for the start and the tests: a fresh
 * process (the app's singletons cleared, runtime grants kept), the photo store stand-in, the
 * launcher activity from the manifest, activities that the app starts (the covered one paused
 * and stopped, finished when it is noHistory or the intent clears the task), the bound
 * PhotoSearchIntentService and the started IntentServices.
 */
package net.garnetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import net.garnetor.garnetor_android.background.PhotoSearchIntentService;
import net.garnetor.garnetor_android.detector.ResultCacheSQLiteOpenHelper;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.PhotoLibrary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class Host {
    private static final String PKG = "net.garnetor.garnetor_android";

    public final android.app.Application app;
    public PhotoSearchIntentService searchService;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** A new process: statics of the last one cleared, photo store, bound search service. */
    public Host() throws IOException {
        app = RuntimeEnvironment.getApplication();
        List<String> granted = new ArrayList<>();
        for (String permission : manifestPermissions()) {
            if (app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(permission);
        }
        DeviceLog.startProcess();
        shadowOf(app).grantPermissions(granted.toArray(new String[0]));
        ReflectionHelpers.setStaticField(Config.class, "instance", null);
        clear(DB.class);
        ReflectionHelpers.setStaticField(PhotoLibrary.class, "instance", null);
        clear(ResultCacheSQLiteOpenHelper.class);
        ReflectionHelpers.setStaticField(ResultsFactory.class, "m_resultsCache",
                ResultCacheSQLiteOpenHelper.getInstance(app));
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class,
                "mInstance", null);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        searchService = Robolectric.buildService(PhotoSearchIntentService.class).create().get();
        Intent bind = new Intent(app, PhotoSearchIntentService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PhotoSearchIntentService.class), searchService.onBind(bind));
    }

    /** The permissions that the manifest asks for; Android keeps their runtime grants across processes. */
    static String[] manifestPermissions() {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(PKG, PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the last process's database, as its end does, and forgets it. */
    private static void clear(Class<? extends SQLiteOpenHelper> cls) {
        SQLiteOpenHelper old = ReflectionHelpers.getStaticField(cls, "instance");
        if (old != null) old.close();
        ReflectionHelpers.setStaticField(cls, "instance", null);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(PKG);
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(PKG, info.activityInfo.name);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = controller(front());
            if (below != null) below.pause();
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            if (below != null) below.stop();
            for (ActivityController<? extends Activity> old : activities) {
                if (!old.get().isDestroyed() && (clearTask || old == below && noHistory(old.get()))) {
                    old.get().finish();
                    close(old);
                }
            }
            activities.add(c);
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity the app asked for last, or returns null when it asked for none. */
    public <T extends Activity> T next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** The activity in front: the newest one that is not finishing. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** The controller that drives the activity, or null when the host did not start it. */
    ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == activity) return c;
        }
        return null;
    }

    private static boolean noHistory(Activity activity) {
        try {
            return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags
                    & ActivityInfo.FLAG_NO_HISTORY) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pauses and stops the activity where it is still running, then destroys it. */
    private static void close(ActivityController<? extends Activity> c) {
        if (ReflectionHelpers.<Boolean>getField(c.get(), "mResumed")) c.pause();
        c.stop().destroy();
    }

    /**
     * Runs what the main looper has due now; when the activity in front has finished, it is
     * closed and the stopped one below comes back to the front (onRestart, onStart, onResume).
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isDestroyed()) continue;
            if (c.get().isFinishing()) {
                close(c);
                continue;
            }
            if (ReflectionHelpers.<Boolean>getField(c.get(), "mStopped")) {
                c.restart().resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
            return;
        }
    }

    /** Lets the main looper's clock run on, running what becomes due. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets background work (loaders, async tasks) post its results: runs the main looper, its
     * clock 20 ms on each round (layout, drawing) and closing a finished front activity (idle()),
     * until for 10 rounds no task ran and nothing came from elsewhere.
     */
    public void settle() {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Executor loaders = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                app.getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
                "THREAD_POOL_EXECUTOR");
        for (int quiet = 0, round = 0; quiet < 10 && round < 1000; round++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            boolean busy = busy(loaders) || busy(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            quiet = looper.isIdle() && !busy ? quiet + 1 : 0;
            looper.idleFor(Duration.ofMillis(20));
            idle();
        }
    }

    private static boolean busy(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** The user presses back: the front activity handles it (when it finishes, idle() closes it). */
    public void back() {
        front().onBackPressed();
        idle();
    }

    /**
     * Runs the main looper's due tasks one at a time, while the app's background threads work,
     * until the condition holds (at most 30 s).
     */
    public void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Runs each service start the app asked for, as Android runs an IntentService's queue. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ReflectionHelpers.callInstanceMethod(IntentService.class, serviceFor(intent), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            idle();
        }
    }

    /**
     * Hands each service start the app asked for to its service, whose own IntentService worker
     * thread runs it, as on Android; waitForServices() waits until they are done.
     */
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            android.app.Service service = serviceFor(intent);
            service.onStartCommand(intent, 0, started.size() + 1);
            started.add(service);
        }
    }

    /** Waits until the services' worker threads have run all they were handed. */
    public void waitForServices() {
        for (android.app.Service s : started) {
            shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
        }
        idle();
    }

    private final List<android.app.Service> started = new ArrayList<>();

    /** The bound search service for its intents, else a new service of the intent's class. */
    private IntentService serviceFor(Intent intent) {
        try {
            Class<? extends IntentService> cls = Class.forName(
                    intent.getComponent().getClassName()).asSubclass(IntentService.class);
            return cls == PhotoSearchIntentService.class ? searchService
                    : Robolectric.buildService(cls, intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the views under root, in layout order, shown ones only. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The dialog on screen, if any. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Writes a PNG of the activity's window, with the showing dialog drawn over its centre. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            canvas.drawColor(0x99000000);
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
