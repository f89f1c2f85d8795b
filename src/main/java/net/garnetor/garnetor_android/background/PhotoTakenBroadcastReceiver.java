/*
 * Listens for camera new-picture broadcasts and starts a background report-all search of each new
 * photo once. Each accepted URI is stored as a key in shared preferences before the search is
 * queued, so a later broadcast for the same URI is dropped. EventBus observers are then told the
 * photo set changed.
 */
package net.garnetor.garnetor_android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.misc.EventBus;

public class PhotoTakenBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = PhotoTakenBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Uri uri = intent.getData();

        Log.i(TAG, "NEW PHOTO -- action=" + action + "  uri=" + uri);

        // Accepts both the platform action and the camera action; anything else is ignored.
        if (!"android.hardware.action.NEW_PICTURE".equals(action)
            && !"com.android.camera.NEW_PICTURE".equals(action)) {
            Log.i(TAG, "INVALID ACTION");
            return;
        }

        if (uri == null) {
            Log.i(TAG, "INVALID URI");
            return;
        }

        // MODE_MULTI_PROCESS makes the file reload, so the duplicate check sees writes from other
        // processes.
        final SharedPreferences prefs = context.getSharedPreferences(
            "net.garnetor.PhotoTakenBroadcastReceiver.prefs_filename",
            Context.MODE_MULTI_PROCESS);

        final boolean didRecordUri = prefs.getBoolean(uri.toString(), false);
        if (didRecordUri) {
            Log.i(TAG, "DUPLICATE CALL");
            return;
        }

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(uri.toString(), true);
        // commit writes synchronously, so the key is stored before the search starts.
        edit.commit();

        Log.i(TAG, "RECORDED URI");

        PhotoSearchIntentService.startActionUriSearch(context, uri, true /* REPORT_ALL */, false /* !USER_INITIATED */);
        EventBus.getDefault().post(new Event.PhotosChanged());

        Log.i(TAG, "STARTED SEARCH SERVICE");
    }
}
