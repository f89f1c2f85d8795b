/*
 * Robolectric tests that drive the photo-taken receiver as the camera would. A photo is inserted
 * into the media store, a NEW_PICTURE broadcast carries its content URI to the manifest receivers,
 * and host.runServices runs whatever service that started. A flagged photo must open
 * PhotoDetailActivity with the upload dialog and post one notification, and announcing it again
 * must start nothing. An unflagged photo must only leave cached results behind.
 */
package net.garnetor.garnetor_android.background;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.List;

import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;
import net.garnetor.host.Host;
import net.garnetor.host.ManifestReceivers;
import net.garnetor.host.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoTakenBroadcastReceiverTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Given in setUp so every test starts with read access to external storage already
        // granted.
        shadowOf(host.app).grantPermissions(READ_EXTERNAL_STORAGE);
    }

    /** The camera app took the photo and announces it; returns its id. */
    private int takePhoto(Bitmap picture) throws Exception {
        int id = Photos.insert(picture, 1000);
        // The broadcast's data is the photo's content URI: the external images URI with the new id
        // appended.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        ManifestReceivers.send(new Intent("android.hardware.action.NEW_PICTURE", uri));
        return id;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void aNewPhotoWithTheSignOpensItsDetailWithTheUploadDialogAndNotifies() throws Exception {
        int id = takePhoto(Photos.face(400, 300, true));
        host.runServices();
        PhotoDetailActivity detail = host.next();
        // Only one photo was inserted, so the detail's views must show the text "1/1".
        assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("1/1"));
        List<String> dialog = Host.texts(Host.dialog().getWindow().getDecorView());
        assertEquals(Arrays.asList("Suspicious photos found", "Send them for review?"), dialog.subList(0, 2));
        assertEquals(1, notifications().size());
        // The notification's content view is inflated so its title and text can be read as plain
        // strings.
        assertEquals(Arrays.asList("Suspicious photos found", "1 suspicious photos found. Tap to review."),
                Host.texts(notifications().get(0).contentView.apply(host.app, null)));

        // the same photo announced again is not scanned again
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        ManifestReceivers.send(new Intent("android.hardware.action.NEW_PICTURE", uri));
        // runServices already ran the first broadcast's service, so a null here means the repeat
        // started no new service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aNewPhotoWithoutTheSignIsScannedQuietly() throws Exception {
        int id = takePhoto(Photos.face(400, 300, false));
        host.runServices();
        // A ResultsFactory built with null arguments is used only to look up cached results, whose
        // presence shows the photo was scanned.
        assertTrue(new ResultsFactory(null, null).cachedResultsForImage(id) != null);
        assertNull(host.next());
        assertEquals(0, notifications().size());
    }
}
