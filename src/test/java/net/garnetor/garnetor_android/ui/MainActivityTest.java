/*
 * Drives MainActivity's photo page: its startup state, the drawer contents, the suspicious-only
 * toggle, refresh, and the "Scan new" flow with its progress bar, notifications, stop and cancel,
 * and upload dialog. start grants the storage permissions and waits until the grid's first load
 * ends. scanNew only clicks and idles the main looper without running the scan service, so each
 * test picks how the scan runs. runServices finishes it at once, while pauseReads, startServices
 * and allowReads step through the photos one at a time. Notifications are read by tag and id from
 * the shadow of the NotificationManager fetched in setUp.
 */
package net.garnetor.garnetor_android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;
import net.garnetor.garnetor_android.ui.dialog.UploadDialog;
import net.garnetor.host.App;
import net.garnetor.host.Host;
import net.garnetor.host.MediaStoreProvider;
import net.garnetor.host.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Taken times in milliseconds; photos are spaced by whole DAYs back from NOV_14 so their grid
     * order is fixed.
     */
    private static final long NOV_14 = 1699963200000L, DAY = 86400000L; // 2023-11-14 12:00 UTC
    private Host host;
    private MainActivity main;
    private NotificationManager notes;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        notes = host.app.getSystemService(NotificationManager.class);
    }

    private void start() throws InterruptedException {
        main = App.start(host, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loaded();
    }

    private void loaded() throws InterruptedException {
        // Polls until the progress bar is no longer VISIBLE, meaning the photo load has ended.
        // Reading the grid earlier would find it empty.
        host.runUntil(() -> main.findViewById(R.id.photos_progress_bar).getVisibility() != View.VISIBLE);
    }

    private List<String> grid() {
        return Host.texts(main.findViewById(R.id.photos_grid));
    }

    private void scanNew() {
        main.findViewById(R.id.middle_toolbar_layout).performClick();
        // The service that the click starts is not run here; callers decide when it runs.
        host.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void theMainScreenOpensOnThePhotoPageWithTheDrawer() throws Exception {
        start();
        assertEquals("Scan new", text(R.id.sun_tv));
        assertEquals(Arrays.asList("No photos found"), Host.texts(main.findViewById(R.id.container)));
        assertEquals(View.INVISIBLE, visibility(R.id.fab_toggle_suspicious));
        assertEquals(View.GONE, visibility(R.id.progress_bar_layout));
        assertTrue(main.findViewById(R.id.btn_live_scan).isEnabled());
        assertTrue(!main.findViewById(R.id.btn_photo_scan).isEnabled());

        ArrayList<View> menuButton = new ArrayList<>();
        // The drawer button has no id here, so it is found by its content description "Open menu".
        main.findViewById(R.id.toolbar).findViewsWithText(menuButton, "Open menu",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menuButton.get(0).performClick();
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Twenty frames 50 ms apart, one second in all, drawn onto a 320x470 canvas so the
        // drawer's slide can finish before isDrawerOpen is asked.
        for (int frame = 0; frame < 20; frame++) { // the drawer slides open as frames are drawn
            host.idleFor(50);
            main.getWindow().getDecorView().draw(screen);
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(Arrays.asList("Photo scan", "Live scan", "About white pupils", "Examples", "How it works",
                "Behind the app", "Introduction", "Garnetor", "Version 1.4"),
                Host.texts(main.findViewById(R.id.nav_view)));
    }

    @Test
    public void suspiciousOnlyTogglesTheGridToTheSuspiciousPhotos() throws Exception {
        Photos.insert(Photos.face(100, 100, true), NOV_14);
        // The photo with the sign is taken on NOV_14 and the clean one a day earlier.
        Photos.insert(Photos.face(100, 100, false), NOV_14 - DAY);
        start();
        assertEquals(View.INVISIBLE, visibility(R.id.fab_toggle_suspicious));
        scanNew();
        host.runServices();
        // The toggle turns VISIBLE only once scan results exist.
        assertEquals(View.VISIBLE, visibility(R.id.fab_toggle_suspicious));

        main.findViewById(R.id.fab_toggle_suspicious).performClick();
        host.idle();
        assertEquals("Showing suspicious photos only", ShadowToast.getTextOfLatestToast());
        // Only the NOV_14 photo with the sign remains, giving two texts with that date.
        assertEquals(Arrays.asList("November 14, 2023", "November 14, 2023"), grid());

        main.findViewById(R.id.fab_toggle_suspicious).performClick();
        host.idle();
        assertEquals("Showing all photos", ShadowToast.getTextOfLatestToast());
        // Both photos are back, two texts each.
        assertEquals(4, grid().size());
    }

    @Test
    public void refreshReloadsTheGrid() throws Exception {
        start();
        Photos.insert(Photos.noFace(60, 60), NOV_14);
        host.idle();
        // A photo inserted after start is not picked up by idling alone.
        assertEquals(Arrays.asList(), grid());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Refresh reloads the grid; runUntil waits for the load to fill it.
        host.runUntil(() -> !grid().isEmpty());
        assertEquals(Arrays.asList("November 14, 2023", "November 14, 2023"), grid());
    }

    /** Waits, without running the main looper, for the scan's progress notification. */
    private View progressNote() throws InterruptedException {
        Notification n;
        long end = System.currentTimeMillis() + 30000;
        // Polls tag "progress_notification" with id 10 every millisecond for up to 30 seconds.
        // Only wall time passes here, so the scan thread can post while the main looper stays
        // untouched.
        while ((n = shadowOf(notes).getNotification("progress_notification", 10)) == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        // The RemoteViews are inflated against host.app so Host.texts can read them.
        return n.contentView.apply(host.app, null);
    }

    private List<String> finishedNote() {
        // Reads the notification posted under tag "finished_notification" with id 11.
        return Host.texts(shadowOf(notes).getNotification("finished_notification", 11).contentView.apply(host.app, null));
    }

    @Test
    public void scanNewScansTheNewPhotosWithProgressAndOffersTheUpload() throws Exception {
        Photos.insert(Photos.face(100, 100, true), NOV_14);
        Photos.insert(Photos.face(100, 100, false), NOV_14 - DAY);
        // There are three photos in all: one with the sign, one clean, and one with no face.
        Photos.insert(Photos.noFace(100, 100), NOV_14 - 2 * DAY);
        start();
        scanNew();
        MediaStoreProvider.pauseReads(); // the scan waits before each photo until allowed
        // Starts the scan service without waiting for it to end.
        host.startServices();
        // With reads paused, the bar shows 0 of the 3 photos.
        host.runUntil(() -> text(R.id.progress_bar_tv).equals("Scanned 0 of 3 photos"));
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar_layout));
        assertEquals("Scanning photos…", text(R.id.sun_tv));
        assertEquals(View.VISIBLE, visibility(R.id.btn_cancel_scan));
        MediaStoreProvider.allowReads(1);
        assertEquals(Arrays.asList("Scanning photo 1 of 3", "Stop"), Host.texts(progressNote()));
        host.runUntil(() -> text(R.id.progress_bar_tv).equals("Scanned 1 of 3 photos"));
        // After one allowed read it reads 1 of 3; the bar's progress is 33, a third of 100 dropped
        // to an int.
        assertEquals(33, ((ProgressBar) main.findViewById(R.id.progress_bar)).getProgress());
        // Lets the remaining reads run freely.
        MediaStoreProvider.resumeReads();

        host.waitForServices();
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("notification_stop_event")).size());
        assertEquals("Scan new", text(R.id.sun_tv));
        assertEquals(View.GONE, visibility(R.id.progress_bar_layout));
        assertNull(shadowOf(notes).getNotification("progress_notification", 10));
        // The count of 1 is the single photo with the sign.
        assertEquals(Arrays.asList("Suspicious photos found", "1 suspicious photos found. Tap to review."), finishedNote());
        RecyclerView grid = main.findViewById(R.id.photos_grid);
        // The children at 1, 3 and 5 are taken as the three photos' cells, newest first. Only the
        // newest, the one with the sign, gets the error icon.
        host.runUntil(() -> status(grid.getChildAt(1)) == R.drawable.ic_error_white_24dp);
        assertEquals(android.R.color.transparent, status(grid.getChildAt(3)));
        assertEquals(android.R.color.transparent, status(grid.getChildAt(5)));

        // The finished scan opened PhotoDetailActivity with the upload dialog, where "Select
        // individually (1)" counts the one suspicious photo.
        PhotoDetailActivity detail = host.next();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag(UploadDialog.TAG));
        assertEquals(Arrays.asList("Suspicious photos found", "Send them for review?", "Select all",
                "Select individually (1)", "Cancel", "Upload"), Host.texts(Host.dialog().getWindow().getDecorView()));

        scanNew();
        // Every photo is already scanned, so only a toast appears and no service starts.
        assertEquals("No new photos to scan", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    private static int status(View cell) {
        return shadowOf(((ImageView) cell.findViewById(R.id.garnetor_status_iv)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aScanStopsFromTheNotificationOrTheCancelButtonAndTheNextScanGoesOn() throws Exception {
        for (int i = 0; i < 6; i++) {
            // Six clean photos, one per day back from NOV_14.
            Photos.insert(Photos.face(100, 100, false), NOV_14 - i * DAY);
        }
        start();
        scanNew();
        MediaStoreProvider.pauseReads(); // the scan waits before each photo until allowed
        host.startServices();
        MediaStoreProvider.allowReads(1);
        // One read is allowed, then Stop is pressed in the notification. The UI resets right away,
        // before the service ends.
        progressNote().findViewById(R.id.stop_btn).performClick();
        host.idle();
        assertEquals("Scan new", text(R.id.sun_tv));
        assertEquals(View.GONE, visibility(R.id.progress_bar_layout));
        assertNull(shadowOf(notes).getNotification("progress_notification", 10));
        MediaStoreProvider.resumeReads();
        host.waitForServices();
        assertNull(shadowOf(notes).getNotification("progress_notification", 10));
        // The service ends without posting progress again. Its finished note counts 2 photos, and
        // with the 1 and 3 of the next scans all six are covered once.
        assertEquals("Scanned 2 photos, nothing suspicious found", finishedNote().get(1));

        scanNew();
        MediaStoreProvider.pauseReads();
        host.startServices();
        // Six photos minus the 2 already scanned leaves 4 to go.
        host.runUntil(() -> text(R.id.progress_bar_tv).equals("Scanned 0 of 4 photos"));
        // Cancel is pressed before any read is allowed, yet the finished note below counts 1
        // scanned photo.
        main.findViewById(R.id.btn_cancel_scan).performClick();
        host.idle();
        assertEquals("Scan new", text(R.id.sun_tv));
        assertEquals(View.GONE, visibility(R.id.progress_bar_layout));
        MediaStoreProvider.resumeReads();
        host.waitForServices();
        assertEquals("Scanned 1 photos, nothing suspicious found", finishedNote().get(1));

        scanNew();
        host.runServices();
        // The last scan runs to the end on the remaining 3, 4 minus 1.
        assertEquals("Scanned 3 photos, nothing suspicious found", finishedNote().get(1));
    }
}
