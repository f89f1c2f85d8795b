/*
 * Robolectric tests for the upload dialog, opened from the photo detail's upload button, from the
 * drawer entry, from the toolbar menu, and again after the activity is recreated. setUp inserts
 * two suspicious photos and one clean one, starts the main screen and scans, which leaves a
 * PhotoDetailActivity front with a dialog already showing. The helpers look up views in whatever
 * Host.dialog returns at the moment of the call, so they follow the dialog currently in front.
 * Selection is checked through the row checkboxes, the select-all and select-individually radio
 * buttons, and the individually label, which carries the count in brackets.
 */
package net.garnetor.garnetor_android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;
import net.garnetor.host.App;
import net.garnetor.host.Host;
import net.garnetor.host.Photos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UploadDialogTest {
    /**
     * Milliseconds in a day. The photos get timestamps 3, 2 and 1 days, so their order by time is
     * fixed.
     */
    private static final long DAY = 86400000L;
    private Host host;
    private MainActivity main;
    private PhotoDetailActivity detail;

    /** Two suspicious photos and a clean one, scanned; the scan opened the detail and its dialog. */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        Photos.insert(Photos.face(400, 400, true), 3 * DAY);
        Photos.insert(Photos.face(400, 400, false), 2 * DAY);
        Photos.insert(Photos.face(400, 400, true), DAY);
        main = App.startMain(host);
        detail = App.scanNew(host, main);
    }

    private void click(View view) {
        // Settling after each click lets posted work and layout finish, so the checks that follow
        // see the updated dialog.
        view.performClick();
        host.settle();
    }

    private static View view(int id) {
        // Reads the dialog anew on each call, so after one dialog closes and another opens the
        // same id finds the new view.
        return Host.dialog().findViewById(id);
    }

    private static List<CheckBox> checkboxes() {
        // Only rows attached to the RecyclerView are visited. With two rows in the dialog, both
        // are present.
        RecyclerView cells = (RecyclerView) view(R.id.recycler);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            boxes.add((CheckBox) cells.getChildAt(i).findViewById(R.id.photo_cb));
        }
        return boxes;
    }

    private static int checked() {
        int n = 0;
        // Counts ticked rows, e.g. one ticked of two gives 1.
        for (CheckBox box : checkboxes()) n += box.isChecked() ? 1 : 0;
        return n;
    }

    private static String individually() {
        return ((RadioButton) view(R.id.rb_select_indiv)).getText().toString();
    }

    /** The dialog lists both suspicious photos, each with its suspicious eye crop. */
    private static void assertListsTheSuspiciousPhotos(String title) {
        // The first text in the dialog's window is taken to be its title.
        assertEquals(title, Host.texts(Host.dialog().getWindow().getDecorView()).get(0));
        RecyclerView cells = (RecyclerView) view(R.id.recycler);
        // Only the two suspicious photos are listed. The clean one is left out.
        assertEquals(2, cells.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, cells.getChildAt(i).findViewById(R.id.eye_crop_iv1).getVisibility());
        }
    }

    @Test
    public void theDetailsUploadButtonOpensTheDialogWithItsPhotoAndTheSelectionFollowsTheTaps() {
        assertListsTheSuspiciousPhotos("Suspicious photos found");
        click(view(R.id.btn_cancel));
        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(1);
        host.settle();

        click(detail.findViewById(R.id.btn_upload));
        assertListsTheSuspiciousPhotos("Upload photos");
        // From the detail, only one photo is preselected, in the first row. The count appears in
        // the individually label, and upload stays enabled.
        assertTrue(checkboxes().get(0).isChecked());
        assertEquals(1, checked());
        assertEquals("Select individually (1)", individually());
        assertTrue(view(R.id.btn_upload).isEnabled());

        // Select-all ticks both rows and drops the count from the individually label.
        click(view(R.id.rb_select_all));
        assertEquals(2, checked());
        assertEquals("Select individually", individually());

        // Unticking one row while all are selected switches to individually with 2 - 1 = 1 left.
        click(checkboxes().get(0));
        assertTrue(((RadioButton) view(R.id.rb_select_indiv)).isChecked());
        assertEquals("Select individually (1)", individually());
        assertFalse(checkboxes().get(0).isChecked());

        // Choosing individually clears every tick. With zero selected, the upload button is
        // disabled.
        click(view(R.id.rb_select_indiv));
        assertEquals(0, checked());
        assertEquals("Select individually (0)", individually());
        assertFalse(view(R.id.btn_upload).isEnabled());

        // A tap on the row itself, not its checkbox, also toggles the selection.
        click(((RecyclerView) view(R.id.recycler)).getChildAt(1));
        assertEquals("Select individually (1)", individually());
        assertTrue(checkboxes().get(1).isChecked());

        click(view(R.id.btn_cancel));
        assertNull(Host.dialog());
    }

    @Test
    public void theDrawerEntryAndTheMenuItemOpenTheDialogWithAllSelected() {
        // Cancels the scan's dialog and goes back from the detail, so the drawer is used from
        // main.
        click(view(R.id.btn_cancel));
        host.back();
        host.settle();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_upload_photos).isVisible());
        // The drawer title carries the number of suspicious photos, 2 here.
        assertEquals("Upload 2 photos", drawer.getMenu().findItem(R.id.nav_upload_photos).getTitle());

        // Triggers the menu item as a tap would, then settles so that the dialog is showing.
        drawer.getMenu().performIdentifierAction(R.id.nav_upload_photos, 0);
        host.settle();
        assertListsTheSuspiciousPhotos("Upload photos");
        assertTrue(((RadioButton) view(R.id.rb_select_all)).isChecked());
        assertEquals(2, checked());
        // The reference is kept so the check can confirm that this instance, not merely any
        // dialog, stopped showing.
        Dialog fromDrawer = Host.dialog();
        click(view(R.id.btn_cancel));
        assertFalse(fromDrawer.isShowing());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_upload, 0);
        host.settle();
        assertListsTheSuspiciousPhotos("Upload photos");
        assertEquals(2, checked());
        click(view(R.id.btn_cancel));
        assertNull(Host.dialog());
    }

    /** The device is turned: Android makes the activity anew from its saved state. */
    private void recreate(android.app.Activity activity) {
        // Only the controller that holds the given activity is recreated. Settling afterwards lets
        // the new instance restore its dialog.
        for (ActivityController<?> c : host.activities) if (c.get() == activity) c.recreate();
        host.settle();
    }

    @Test
    public void theRecreatedDetailsDialogListsThePhotosAndKeepsTheTriggerPhotoDeselected() {
        click(view(R.id.btn_cancel));
        host.back();
        host.settle();
        // Opens the detail from the grid rather than from the scan.
        App.cells(main).get(0).performClick();
        PhotoDetailActivity fromGrid = host.next();
        host.settle();
        click(fromGrid.findViewById(R.id.btn_upload));
        // Unticks the first row before recreating. The counts of zero afterwards show that the
        // deselection survived the saved state.
        click(checkboxes().get(0));
        recreate(fromGrid);
        assertListsTheSuspiciousPhotos("Upload photos");
        assertEquals("Select individually (0)", individually());
        assertEquals(0, checked());
    }
}
