/*
 * Stand-in for Android's delivery of a broadcast to the receivers the manifest declares.
 * Robolectric registers them with their actions only (their filters' <data> is dropped), so a
 * broadcast that carries a photo's uri, like the camera's NEW_PICTURE, never reaches them. As
 * Android does, this resolves the intent's type through the content resolver, picks the
 * manifest's receivers whose filter matches, and runs a new instance of each.
 */
package net.garnetor.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class ManifestReceivers {

    /** Sends the broadcast as another app (e.g. the camera) does. */
    public static void send(Intent intent) throws ReflectiveOperationException {
        Context app = Host.context();
        Intent resolved = new Intent(intent).setDataAndType(intent.getData(),
                intent.resolveType(app));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(resolved, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
    }
}
