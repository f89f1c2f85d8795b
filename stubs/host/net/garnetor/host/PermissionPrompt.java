/*
 * Stands in for Android's permission prompt: the user answers the request an activity made last.
 * As on a device, the activity pauses under the prompt, gets the answer in
 * onRequestPermissionsResult, then resumes.
 */
package net.garnetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class PermissionPrompt {

    public static void answer(Host host, Activity activity, boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        ActivityController<? extends Activity> controller = null;
        for (ActivityController<? extends Activity> c : host.activities) {
            if (c.get() == activity) controller = c;
        }
        controller.pause();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(host.app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        host.idle();
    }
}
