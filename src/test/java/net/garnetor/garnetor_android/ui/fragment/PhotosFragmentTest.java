/*
 * Robolectric tests for the photos grid on the main screen: order and day labels, status and
 * upload marks, a pinch that switches to month labels and more columns, and the storage-permission
 * banner in both its ask and settings forms. Photos are inserted with absolute timestamps taken as
 * whole-day offsets from NOV_14. open only starts the app; start also waits, through loaded, until
 * the progress bar is no longer visible, so the grid's contents can be read.
 */
package net.garnetor.garnetor_android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.host.App;
import net.garnetor.host.Host;
import net.garnetor.host.PermissionPrompt;
import net.garnetor.host.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotosFragmentTest {
    /**
     * DAY is milliseconds per day, used to place photos whole days before NOV_14.
     */
    private static final long NOV_14 = 1699963200000L, DAY = 86400000L; // 2023-11-14 12:00 UTC
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void open() {
        main = App.start(host);
    }

    private void start() throws InterruptedException {
        open();
        loaded();
    }

    private void loaded() throws InterruptedException {
        // Polls the looper until the progress bar leaves the VISIBLE state, which the tests take
        // to mean the photos have loaded.
        host.runUntil(() -> main.findViewById(R.id.photos_progress_bar).getVisibility() != View.VISIBLE);
    }

    private RecyclerView grid() {
        return main.findViewById(R.id.photos_grid);
    }

    @Test
    public void gridShowsPhotosNewestFirstUnderDayLabelsWithStatusAndUploadMarks() throws Exception {
        // Storage is granted before start, so the grid loads at once and no banner shows.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Photos.insert(Photos.noFace(60, 60), NOV_14 - 40 * DAY);
        // The newest photo's id is kept so it alone can be marked as uploaded.
        int newest = Photos.insert(Photos.noFace(60, 60), NOV_14);
        Photos.insert(Photos.noFace(60, 60), NOV_14 - DAY);
        UploadedPhoto.insertMany(Collections.singletonList(newest), DB.getInstance(host.app));
        start();
        // The status icon appears after the grid itself, so the test waits for it before reading
        // any cell.
        host.runUntil(() -> grid().getChildAt(1).findViewById(R.id.garnetor_status_iv).getVisibility() == View.VISIBLE);

        // Three photos on three days give each day's label twice in the grid's texts, newest
        // first.
        assertEquals(Arrays.asList("November 14, 2023", "November 14, 2023", "November 13, 2023",
                "November 13, 2023", "October 5, 2023", "October 5, 2023"), Host.texts(grid()));
        // Children alternate here: index 1 is the uploaded newest photo's cell and index 3 the
        // next photo's cell.
        View cell = grid().getChildAt(1);
        assertEquals(R.drawable.ic_more_white, shadowOf(((ImageView) cell.findViewById(R.id.garnetor_status_iv))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.upload_status_iv).getVisibility());
        // The photo without an UploadedPhoto record has its upload mark GONE.
        assertEquals(View.GONE, grid().getChildAt(3).findViewById(R.id.upload_status_iv).getVisibility());
    }

    @Test
    public void aPinchSwitchesToMonthLabelsAndMoreColumns() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Photos.insert(Photos.noFace(60, 60), NOV_14);
        Photos.insert(Photos.noFace(60, 60), NOV_14 - DAY);
        Photos.insert(Photos.noFace(60, 60), NOV_14 - 35 * DAY);
        Photos.insert(Photos.noFace(60, 60), NOV_14 - 400 * DAY);
        start();
        // Three columns by default, then four after the pinch.
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());

        pinch(grid());
        host.idle();

        assertEquals(4, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        // Four photos give three month labels. The two newest share one, and the photos 35 and 400
        // days back each get their own.
        assertEquals(Arrays.asList("November 2023", "October 2023", "October 2022"), labels());
    }

    private List<String> labels() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            View child = grid().getChildAt(i);
            // Children whose view type is 1 are skipped as photo cells, so only the label rows'
            // texts are collected.
            if (grid().getChildViewHolder(child).getItemViewType() != 1) out.addAll(Host.texts(child));
        }
        return out;
    }

    /** Two fingers on the grid, one above the other, move from 400 px apart to 200 px apart. */
    private static void pinch(View v) {
        // Seven events, 200 ms apart: one finger down, a second down, three moves closing the gap,
        // second up, first up. The fingers sit at the centre x and at cy ± span/2, e.g. span 400
        // gives cy - 200 and cy + 200.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        float[] spans = {400, 400, 360, 320, 200, 200, 200};
        // Shifts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Only the first and the last events carry a single pointer; the rest carry both.
            int n = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int p = 0; p < n; p++) {
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = x;
                coords[p].y = cy + (p == 0 ? -1 : 1) * spans[i] / 2;
            }
            MotionEvent e = MotionEvent.obtain(t, t + i * 200, actions[i], n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            // Each event is recycled once it has been dispatched, since obtain takes it from the
            // shared pool.
            e.recycle();
        }
    }

    @Test
    public void withoutStorageAccessTheBannerAsksForItAndOnceGrantedTheGridLoads() throws Exception {
        Photos.insert(Photos.noFace(60, 60), NOV_14);
        // open rather than start: without storage access there is no load to wait for.
        open();
        View banner = main.findViewById(R.id.permission_required_banner);
        assertEquals(Arrays.asList("You need to allow access to your photos to use this feature.",
                "Allow access to your photos"), Host.texts(banner));
        // The toolbar stays hidden while the banner shows.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());

        banner.findViewById(R.id.allow_access_btn).performClick();
        // Grants the pending system request. The banner must then hide and the grid load.
        PermissionPrompt.allow(host, main);
        loaded();

        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(Arrays.asList("November 14, 2023", "November 14, 2023"), Host.texts(grid()));
    }

    @Test
    public void deniedForGoodTheBannerSendsTheUserToSettings() throws Exception {
        open();
        View banner = main.findViewById(R.id.permission_required_banner);
        banner.findViewById(R.id.allow_access_btn).performClick();
        // The true argument is the case the test name calls denied for good. The banner text and
        // button then change to the settings form.
        PermissionPrompt.deny(host, main, true);

        assertEquals(Arrays.asList("You need to allow access to your photos in Settings to use this feature.",
                "Open settings"), Host.texts(banner));
        banner.findViewById(R.id.allow_access_btn).performClick();
        // The button's second tap starts the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }
}
