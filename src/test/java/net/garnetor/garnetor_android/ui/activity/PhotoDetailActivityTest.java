/*
 * Checks PhotoDetailActivity as MainActivity opens it. After Scan new it pages through only the
 * suspicious photos with their eye crops and an upload button. After a tap on a grid cell it pages
 * through all photos, starting at that one. App.scanNew returns the detail screen the scan opened,
 * or null when none opened, and each test cancels the upload dialog shown on it first. Helpers
 * read the toolbar counter and title, the width of the photo in view, and the stored photo ids.
 * The delete test follows which photo takes each deleted photo's place.
 */
package net.garnetor.garnetor_android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.Arrays;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.host.App;
import net.garnetor.host.Host;
import net.garnetor.host.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailActivityTest {
    /**
     * Taken times are multiples of DAY, so a photo at 3 * DAY is newer than one at DAY.
     */
    private static final long DAY = 86400000L;
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private static String counter(PhotoDetailActivity d) {
        return ((TextView) d.findViewById(R.id.bottom_toolbar_tv)).getText().toString();
    }

    private static String title(PhotoDetailActivity d) {
        return ((TextView) d.findViewById(R.id.top_toolbar_tv)).getText().toString();
    }

    private static int visibility(PhotoDetailActivity d, int id) {
        return d.findViewById(id).getVisibility();
    }

    private static RecyclerView crops(PhotoDetailActivity d) {
        return d.findViewById(R.id.recycler);
    }

    private void pageTo(PhotoDetailActivity d, int index) {
        ((ViewPager) d.findViewById(R.id.view_pager)).setCurrentItem(index);
        // settle lets the pager lay out the new page before it is read.
        host.settle();
    }

    /** The width of the photo on the page in view. */
    private static int shownWidth(PhotoDetailActivity d) {
        ViewPager pager = d.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one in view.
            // getSWidth gives the source image width, which tells the photos apart; -1 means no
            // page is aligned.
            if (page.getLeft() == pager.getScrollX()) {
                return ((SubsamplingScaleImageView) page).getSWidth();
            }
        }
        return -1;
    }

    @Test
    public void scanNewOpensTheSuspiciousPhotosWithTheirEyeCrops() {
        Photos.insert(Photos.face(400, 400, true), 3 * DAY);
        Photos.insert(Photos.face(400, 400, false), 2 * DAY);
        Photos.insert(Photos.face(400, 400, true), DAY);
        // Photos at 3 * DAY and DAY carry the sign and the one at 2 * DAY does not, so the detail
        // screen pages through 2 photos.
        PhotoDetailActivity detail = App.scanNew(host, App.startMain(host));

        Host.dialog().findViewById(R.id.btn_cancel).performClick();
        host.settle();
        assertNull(Host.dialog());
        assertEquals("Suspicious photos", title(detail));
        assertEquals("1/2", counter(detail));
        assertEquals(View.VISIBLE, visibility(detail, R.id.btn_upload));
        assertEquals(View.VISIBLE, visibility(detail, R.id.eye_crops_layout));
        assertEquals(1, crops(detail).getChildCount());
        View row = crops(detail).getChildAt(0);
        assertEquals(ContextCompat.getColor(detail, R.color.red),
                ((ColorDrawable) row.findViewById(R.id.eye_iv).getBackground()).getColor());
        assertEquals(View.GONE, row.findViewById(R.id.confidence_tv).getVisibility());

        pageTo(detail, 1);
        assertEquals("2/2", counter(detail));
        // The second suspicious photo also has one crop.
        assertEquals(1, crops(detail).getChildCount());
    }

    @Test
    public void aTapInTheGridOpensAllPhotosAtThatPhotoWithConfidenceInDeveloperMode() {
        // Turns developer mode on before start, so crop rows show their confidence.
        Config.getInstance().setDeveloperModeOn(true);
        Photos.insert(Photos.face(400, 400, true), 3 * DAY);
        Photos.insert(Photos.face(400, 400, false), 2 * DAY);
        MainActivity main = App.startMain(host);
        App.scanNew(host, main);
        Host.dialog().findViewById(R.id.btn_cancel).performClick();
        host.back();
        // Back returns to the main screen after the upload dialog is cancelled.
        host.settle();

        // Cell 1 is the older, clean photo at 2 * DAY, so the screen opens at "2/2" with no upload
        // button and no crops.
        App.cells(main).get(1).performClick();
        PhotoDetailActivity detail = host.next();
        host.settle();
        assertEquals("All photos", title(detail));
        assertEquals("2/2", counter(detail));
        assertEquals(View.INVISIBLE, visibility(detail, R.id.btn_upload));
        assertEquals(View.GONE, visibility(detail, R.id.eye_crops_layout));

        pageTo(detail, 0);
        assertEquals("1/2", counter(detail));
        assertEquals(View.VISIBLE, visibility(detail, R.id.btn_upload));
        TextView confidence = crops(detail).getChildAt(0).findViewById(R.id.confidence_tv);
        assertEquals(View.VISIBLE, confidence.getVisibility());
        // A decimal comma is replaced so the confidence parses in any locale; it must be at least
        // 0.667.
        assertTrue(Double.parseDouble(confidence.getText().toString().replace(',', '.')) >= 0.667);
    }

    @Test
    public void theArrowsScrollTheEyeCropList() {
        // In landscape only one crop row fits completely, which the down arrow then scrolls past.
        RuntimeEnvironment.setQualifiers("land");
        Bitmap oneWhite = Photos.face(400, 400, true);
        Bitmap bothWhite = oneWhite.copy(Bitmap.Config.ARGB_8888, true);
        Matrix mirror = new Matrix();
        mirror.setScale(-1, 1, 200, 0);
        // The matrix flips about x = 200, drawing the left 200x400 half mirrored onto the right
        // half, so both eyes carry the sign and the photo gives 2 crops.
        new Canvas(bothWhite).drawBitmap(Bitmap.createBitmap(oneWhite, 0, 0, 200, 400), mirror, null);
        Photos.insert(bothWhite, DAY);
        PhotoDetailActivity detail = App.scanNew(host, App.startMain(host));
        Host.dialog().findViewById(R.id.btn_cancel).performClick();
        host.settle();

        LinearLayoutManager list = (LinearLayoutManager) crops(detail).getLayoutManager();
        assertEquals(2, list.getItemCount());
        assertEquals(0, list.findLastCompletelyVisibleItemPosition());
        assertEquals(View.VISIBLE, visibility(detail, R.id.ib_down));
        detail.findViewById(R.id.ib_down).performClick();
        host.settle();
        // The down arrow scrolls until the second crop is fully visible; the up arrow brings the
        // first back.
        assertEquals(1, list.findLastCompletelyVisibleItemPosition());
        detail.findViewById(R.id.ib_up).performClick();
        host.settle();
        assertEquals(0, list.findFirstCompletelyVisibleItemPosition());
    }

    private void delete(PhotoDetailActivity detail, int button) {
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_delete, 0);
        host.idle();
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals(Arrays.asList("Delete photo", "Delete this photo?", "Cancel", "Delete"),
                Host.texts(dialog.getWindow().getDecorView()));
        // The button picks the outcome: BUTTON_NEGATIVE is Cancel and BUTTON_POSITIVE is Delete.
        dialog.getButton(button).performClick();
        host.settle();
    }

    private static List<Integer> store() {
        // The photo ids the library holds, in the order it returns them.
        return PhotoLibrary.getInstance().getAllPhotoIDs(Host.context());
    }

    @Test
    public void aDeleteShowsThePhotoThatTookItsPlaceAndTheNextDeleteRemovesThatOne() {
        int first = Photos.insert(Photos.face(400, 400, false), 3 * DAY);
        int second = Photos.insert(Photos.face(440, 400, false), 2 * DAY);
        // Widths 400, 440 and 480 identify first, second and third; first is the newest, so cell 1
        // is second.
        int third = Photos.insert(Photos.face(480, 400, false), DAY);
        MainActivity main = App.startMain(host);
        assertNull(App.scanNew(host, main));
        App.cells(main).get(1).performClick();
        PhotoDetailActivity detail = host.next();
        host.settle();
        assertEquals("2/3", counter(detail));
        assertEquals(440, shownWidth(detail));

        delete(detail, AlertDialog.BUTTON_NEGATIVE);
        // Cancel leaves all 3 photos stored.
        assertEquals(3, store().size());

        delete(detail, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(third, first), store());
        // Deleting second also drops its cached scan result.
        assertNull(new ResultsFactory(null, null).cachedResultsForImage(second));
        assertEquals("2/2", counter(detail));
        // third moves into the deleted photo's place, so the counter becomes 2/2 with width 480.
        assertEquals(480, shownWidth(detail));

        delete(detail, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(first), store());
        assertEquals("1/1", counter(detail));
        // Deleting third leaves only first, shown at 1/1 with width 400.
        assertEquals(400, shownWidth(detail));

        delete(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(store().isEmpty());
        assertTrue(detail.isFinishing());
        // The last delete empties the store, finishes the detail screen and leaves the grid with
        // no cells.
        assertFalse(App.cells(main).size() > 0);
    }
}
