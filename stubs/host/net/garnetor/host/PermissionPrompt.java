/*
 * Stands in for Android's permission prompt, which Robolectric only records: answers the
 * activity's last permission request as the user would (all allowed, or all denied, with or
 * without "don't ask again"), pausing the activity while the prompt covers it and delivering the
 * result before it resumes. A plain denial makes Android advise a rationale next time. As for an
 * app that targets API 24 or lower, allowing a permission also grants the other permissions of
 * its group that the manifest lists.
 */
package net.garnetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PermissionPrompt {
    /** Android's STORAGE group; CAMERA, the app's other runtime permission, is alone in its group. */
    private static final List<String> STORAGE = Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    public static void allow(Host host, Activity activity) {
        answer(host, activity, true, false);
    }

    public static void deny(Host host, Activity activity, boolean dontAskAgain) {
        answer(host, activity, false, dontAskAgain);
    }

    private static void answer(Host host, Activity activity, boolean allow, boolean dontAskAgain) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        ActivityController<? extends Activity> controller = host.controller(activity);
        controller.pause();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow) shadowOf(host.app).grantPermissions(permission);
            if (allow && STORAGE.contains(permission) && host.app.getApplicationInfo().targetSdkVersion <= 24) {
                for (String other : Host.manifestPermissions()) {
                    if (STORAGE.contains(other)) shadowOf(host.app).grantPermissions(other);
                }
            }
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                    !allow && !dontAskAgain);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        host.idle();
    }
}
