/*
 * Drives MainActivity under Robolectric to check the hidden developer mode: seven taps on the
 * version item reveal a toggle in the drawer, and switching the toggle on shows the wipe,
 * detection-history export and debug-log export items. Each test starts the app on a fresh Host,
 * inserts synthetic face photos through Photos, runs a scan through the scan helper, and switches
 * the mode on with turnOn before using a developer item. The checks read toasts, started
 * activities, shared files and the grid's status icons. The first test also starts a second Host
 * and finds the toggle and the mode still on.
 */
package net.garnetor.garnetor_android.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.host.Host;
import net.garnetor.host.App;
import net.garnetor.host.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {
    /**
     * The three drawer items that only developer mode shows; tests loop over them to check that
     * all are hidden or all are visible.
     */
    private static final int[] DEV_ITEMS = {R.id.nav_wipe_data, R.id.nav_export_detection_history,
            R.id.nav_export_debug_log};
    /**
     * Some tests replace it to act as a later app start, and the helpers use whichever Host is
     * current.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * The checkbox sits in the action view of the nav_dev_mode drawer item, so the click that
     * flips the mode has to reach that view rather than the menu item.
     */
    private static View devToggle(MainActivity main) {
        return App.drawer(main).findItem(R.id.nav_dev_mode).getActionView().findViewById(R.id.cb_dev_mode);
    }

    private static void turnOn(MainActivity main) {
        // Six taps leave the toggle hidden and the seventh shows it, as the first test checks; the
        // click that follows switches the mode on.
        for (int i = 0; i < 7; i++) App.tap(main, R.id.nav_version);
        devToggle(main).performClick();
    }

    /** Taps "Scan new" and lets the scan run. */
    private void scan(MainActivity main) {
        // The middle toolbar layout is the "Scan new" control. runServices lets the scan service
        // that the click started run, and the idle second lets the results reach the grid.
        main.findViewById(R.id.middle_toolbar_layout).performClick();
        host.runServices();
        host.idleFor(1000);
    }

    /** The grid cells' status icons, newest photo first. */
    private static List<Integer> statusIcons(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.photos_grid);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView iv = grid.getChildAt(i).findViewById(R.id.garnetor_status_iv);
            // Children without a status image view add nothing. getCreatedFromResId gives the
            // resource id the drawable was made from, so callers compare the list against
            // R.drawable and android.R.color ids.
            if (iv != null) out.add(shadowOf(iv.getDrawable()).getCreatedFromResId());
        }
        return out;
    }

    @Test
    public void sevenTapsOnTheVersionShowTheToggleThatShowsTheDeveloperItems() throws Exception {
        MainActivity main = App.start(host, READ_EXTERNAL_STORAGE);
        Menu drawer = App.drawer(main);
        for (int i = 0; i < 6; i++) App.tap(main, R.id.nav_version);
        // After six taps the toggle must still be hidden.
        assertFalse(drawer.findItem(R.id.nav_dev_mode).isVisible());
        App.tap(main, R.id.nav_version);
        assertTrue(drawer.findItem(R.id.nav_dev_mode).isVisible());
        // The toggle is visible but the mode is still off, so none of the developer items shows
        // yet.
        for (int item : DEV_ITEMS) assertFalse(drawer.findItem(item).isVisible());
        devToggle(main).performClick();
        for (int item : DEV_ITEMS) assertTrue(drawer.findItem(item).isVisible());

        // a later start keeps the toggle and the mode
        host = new Host();
        // The Host replaced just above acts as a new start; its drawer must still show both the
        // toggle and the developer items.
        drawer = App.drawer(App.start(host, READ_EXTERNAL_STORAGE));
        assertTrue(drawer.findItem(R.id.nav_dev_mode).isVisible());
        for (int item : DEV_ITEMS) assertTrue(drawer.findItem(item).isVisible());
    }

    @Test
    public void wipeDataEmptiesTheCacheAndTheGridShowsThePhotosNotScanned() {
        Photos.insert(Photos.face(400, 300, true), 1000);
        // The clean photo has the later time (2000), and statusIcons lists newest first. The
        // expected list is therefore transparent for the clean photo, then the error icon for the
        // photo with the sign.
        Photos.insert(Photos.face(400, 300, false), 2000);
        MainActivity main = App.start(host, READ_EXTERNAL_STORAGE);
        scan(main);
        assertEquals(Arrays.asList(android.R.color.transparent, R.drawable.ic_error_white_24dp),
                statusIcons(main));
        turnOn(main);
        App.tap(main, R.id.nav_wipe_data);
        host.idleFor(1000);
        // Both cached results are removed, hence the count of 2. Afterwards both cells fall back
        // to the "more" icon that unscanned photos show.
        assertEquals("Deleted 2 items from the cache", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(R.drawable.ic_more_white, R.drawable.ic_more_white),
                statusIcons(main));
    }

    @Test
    public void exportDetectionHistoryAsksForStorageAndSharesEveryResultUntilTheChooserReturns()
            throws Exception {
        int a = Photos.insert(Photos.face(400, 300, true), 1000);
        MainActivity main = App.start(host, READ_EXTERNAL_STORAGE);
        ShadowActivity shadow = shadowOf(main);
        turnOn(main);
        App.tap(main, R.id.nav_export_detection_history);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(3, shadow.getNextStartedActivityForResult().requestCode);

        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        App.tap(main, R.id.nav_export_detection_history);
        // The permission is now granted but no scan has run, so there is nothing to export and
        // only a toast appears.
        assertEquals("No detections stored", ShadowToast.getTextOfLatestToast());

        int b = Photos.insert(Photos.face(400, 300, false), 2000);
        // A second photo is added and both are scanned, so the history must name both ids a and b.
        scan(main);
        App.tap(main, R.id.nav_export_detection_history);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(4, chooser.requestCode);
        File file = shared(chooser.intent);
        assertTrue(file.getPath().endsWith("/exported_logs/detection_history.txt"));
        String history = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Each stored result is expected as a line part "ID: <id>, scanned ".
        for (int id : new int[] {a, b}) assertTrue(history.contains("ID: " + id + ", scanned "));

        // Returning a result for the chooser deletes the exported file, so the file exists only
        // while the chooser is open.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(file.exists());
    }

    /** The file a share chooser offers. */
    private static File shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Unwraps the ACTION_SEND intent from the chooser's EXTRA_INTENT and reads its
        // EXTRA_STREAM Uri path as a local file path.
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void exportDebugLogSharesTheLinesTheAppLogged() throws Exception {
        host.launch(); // an earlier process, whose lines stay in the device's log
        // Logs a line before the app's own start whose text holds a number other than the current
        // pid. The header pattern below then requires the current pid in the pid column of every
        // exported line.
        android.util.Log.i("Earlier", "a number that is the next pid: " + (Process.myPid() + 1));
        host = new Host();
        Photos.insert(Photos.face(400, 300, true), 1000);
        MainActivity main = App.start(host, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        scan(main);
        turnOn(main);
        App.tap(main, R.id.nav_export_debug_log);
        File file = shared(shadowOf(main).getNextStartedActivity());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The logcat threadtime layout, for example "11-14 12:00:00.123  4242  4250 I ":
        // month-day, time with milliseconds, the current pid, a thread id and one level letter.
        String head = "\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} +" + Process.myPid() + " +\\d+ [VDIWEF] ";
        for (String line : lines) assertTrue(line, line.matches(head + ".*"));
        // At least one line must be the search service's log with an image count of 1, matching
        // the single inserted photo.
        assertTrue(lines.stream().anyMatch(line -> line.matches(
                head + "PhotoSearchIntentService: IMAGE ID SEARCH -- #images = 1, .*")));
    }

    @Test
    public void developerModeShowsTheConfidenceOfTheLiveScanFrame() {
        // the newest frame an earlier live scan kept
        MainActivity main = App.start(host, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        int id = Photos.insert(Photos.face(400, 300, true), 1000);
        ContentValues v = new ContentValues();
        // Marks the inserted photo with the description string that the live scan uses for its
        // most recent kept frame.
        v.put(MediaStore.Images.Media.DESCRIPTION, main.getString(R.string.cradle_live_scan_most_recent));
        host.app.getContentResolver().update(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), v, null, null);
        scan(main);
        main.findViewById(R.id.btn_live_scan).performClick();
        // After a second of live scan the confidence view exists but stays GONE while the mode is
        // off.
        host.idleFor(1000);
        TextView confidence = main.findViewById(R.id.confidence_tv);
        assertEquals(View.GONE, confidence.getVisibility());
        turnOn(main);
        assertEquals(View.VISIBLE, confidence.getVisibility());
        // Turning the mode on shows the frame's confidence, "1.00" for this photo with the sign.
        assertEquals("1.00", confidence.getText().toString());
    }
}
