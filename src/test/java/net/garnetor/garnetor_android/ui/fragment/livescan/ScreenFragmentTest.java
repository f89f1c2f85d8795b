/*
 * Robolectric tests for the live scan screen inside MainActivity, run against the fake camera that
 * CameraHost installs. setUp marks a returning user in Config and builds two 480x640 faces: white
 * has the sign and dark does not. Frames reach the screen through show, which turns a scene into a
 * sensor image and NV21 bytes and delivers them to main. CameraHost.settle and until advance the
 * app until the camera work is done or a condition holds. The tests cover the permission flow, the
 * first-entry notice and its countdown, overlay paint per frame, storage of the most recent and
 * the ten strongest frames, a camera held by another app, keeping ticked frames on leaving,
 * opening frames in the detail, folding and clearing the panel, torch and camera switching,
 * tap-to-focus and the physician's eye mode. tearDown destroys every activity still alive.
 */
package net.garnetor.garnetor_android.ui.fragment.livescan;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.model.Constants;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;
import net.garnetor.host.CameraHost;
import net.garnetor.host.Host;
import net.garnetor.host.PermissionPrompt;
import net.garnetor.host.Photos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenFragmentTest {
    private Host host;
    private MainActivity main;
    /**
     * Face bitmaps with and without the sign, made once per test and reused as scenes.
     */
    private Bitmap white, dark;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Installed before the app starts, so camera use from the first entry goes to the fake.
        CameraHost.install();
        Config config = Config.getInstance();
        // These flags make a launch go straight to the main screen, which start expects within
        // 1000 ms.
        config.setHasPrivacyPolicyBeenAccepted(true);
        config.setHasAppEverBeenLaunched(true);
        config.setIntroHasBeenCompleted(true);
        white = Photos.face(480, 640, true);
        dark = Photos.face(480, 640, false);
    }

    /** The app leaves the screen: its surfaces, camera threads and timers end. */
    @After
    public void tearDown() {
        for (ActivityController<?> c : host.activities) {
            // Activities already destroyed during a test are skipped; the rest go through pause,
            // stop and destroy.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** A later start of the app with these permissions, on the main screen. */
    private void start(String... permissions) {
        // Permissions are granted before the launch so the app sees them from its first check.
        shadowOf(host.app).grantPermissions(permissions);
        host.launch();
        host.idleFor(1000);
        main = host.next();
    }

    /** Into live scan by the bottom button, the entering notice turned off before. */
    private void enter() {
        // With the notice turned off, entering opens live scan with no dialog in the way.
        Config.getInstance().setShowTmpFramesNoticeDialog(false);
        start(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        click(R.id.btn_live_scan);
    }

    private ScreenFragment screen() {
        // Null while live scan is not open; the tests use that to tell which page is showing.
        return (ScreenFragment) main.getSupportFragmentManager().findFragmentByTag(ScreenFragment.TAG);
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Settles through CameraHost rather than Host, so the camera work the click starts has
        // finished too.
        CameraHost.settle(main);
    }

    private void show(Bitmap scene) {
        // Each call delivers exactly one preview frame, which the screen then screens.
        CameraHost.deliver(main, Photos.nv21(CameraHost.sensorImage(scene)));
    }

    private List<Photo> tagged(int tag) {
        // Photos are found by their description, which is the text of the given string resource:
        // most recent, tmp or perm.
        return PhotoLibrary.getInstance().getPhotosWithDescription(host.app, host.app.getString(tag));
    }

    private RecyclerView panel() {
        return view(R.id.recycler_most_prominent);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void fromTheDrawerWithoutPermissionsItAsksForThemAndOpensOnceAllowed() {
        start(READ_EXTERNAL_STORAGE);
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_live_scan, 0);
        CameraHost.settle(main);
        // Storage read was already granted, so only the camera and write permissions are
        // requested, in this order.
        assertEquals(Arrays.asList(CAMERA, WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertNull(screen());
        PermissionPrompt.allow(host, main);
        CameraHost.settle(main);
        assertNotNull(screen());
        assertNotNull(CameraHost.camera());
        // Once allowed, live scan opens and the first-entry notice shows with its button still
        // locked.
        assertFalse(((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aDenialKeepsThePhotosPageAndAfterDontAskAgainTheButtonPointsToTheSettings() {
        start(READ_EXTERNAL_STORAGE);
        click(R.id.btn_live_scan);
        // Kept so that later requests can be compared by identity.
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        PermissionPrompt.deny(host, main, false);
        CameraHost.settle(main);
        assertNull(screen());
        click(R.id.btn_live_scan);
        ShadowActivity.PermissionsRequest second = shadowOf(main).getLastRequestedPermission();
        // After a plain denial, the next tap asks again with a new request.
        assertNotSame(first, second);
        PermissionPrompt.deny(host, main, true);
        click(R.id.btn_live_scan);
        assertEquals("You need to allow access to the camera in Settings to use this feature.",
                ShadowToast.getTextOfLatestToast());
        // After the denial with true, a tap makes no new request and shows a toast pointing to
        // Settings instead.
        assertSame(second, shadowOf(main).getLastRequestedPermission());
        assertNull(screen());
    }

    @Test
    public void theFirstEntryShowsTheNoticeLockedForItsTenSecondCountdown() {
        start(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        // Taken before the tap, so the elapsed time covers the whole countdown.
        long shown = System.currentTimeMillis();
        click(R.id.btn_live_scan);
        AlertDialog notice = (AlertDialog) Host.dialog();
        Button ok = notice.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        // While locked, the label shows the seconds left, any whole number from 1 to 10.
        assertTrue(ok.getText().toString().matches("I understand \\(([1-9]|10) s\\)"));
        CameraHost.until(main, ok::isEnabled);
        assertTrue(System.currentTimeMillis() - shown >= 10000);
        assertEquals("I understand", ok.getText().toString());
        // Ticking the box and confirming means the later re-entry opens live scan with no notice.
        notice.findViewById(R.id.dont_show_this_again_cb).performClick();
        ok.performClick();
        CameraHost.settle(main);
        assertNull(Host.dialog());
        click(R.id.btn_photo_scan);
        click(R.id.btn_live_scan);
        assertNotNull(screen());
        assertNull(Host.dialog());
    }

    /** Pixels of the overlay in the colour, in its left and its right half. */
    private int[] overlayPixels(int colour) {
        View overlay = view(R.id.screen_overlay_view);
        // The overlay is drawn into a bitmap of its own size, so its pixels can be counted.
        Bitmap b = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(b));
        int[] count = new int[2];
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // 2 * x / width is 0 for the left half and 1 for the right, e.g. with a width of
                // 480, x 239 gives 0 and x 240 gives 1. Only exact colour matches count.
                if (b.getPixel(x, y) == colour) count[2 * x / b.getWidth()]++;
            }
        }
        return count;
    }

    @Test
    public void eachFrameIsScreenedAndTheOverlayMarksTheFaceAndLabelsEachEye() {
        enter();
        show(Photos.noFace(480, 640));
        // With no face, the progress layout stays up and no face paint is drawn.
        assertEquals(View.VISIBLE, view(R.id.scanning_progress_bar_layout).getVisibility());
        assertEquals(0, overlayPixels(Constants.SCREENING_MODE_FACE_PAINT_COLOR)[0]);
        show(dark);
        assertEquals(View.GONE, view(R.id.scanning_progress_bar_layout).getVisibility());
        // A dark face gets face paint, and normal paint in both halves, one label per eye.
        assertTrue(overlayPixels(Constants.SCREENING_MODE_FACE_PAINT_COLOR)[0] > 0);
        int[] normal = overlayPixels(Constants.SCREENING_MODE_NORMAL_PAINT_COLOR);
        assertTrue(normal[0] > 0 && normal[1] > 0);
        assertEquals(0, overlayPixels(Constants.SCREENING_MODE_GARNETOR_PAINT_COLOR)[0]);
        show(white);
        int[] sign = overlayPixels(Constants.SCREENING_MODE_GARNETOR_PAINT_COLOR);
        normal = overlayPixels(Constants.SCREENING_MODE_NORMAL_PAINT_COLOR);
        // With the white face, sign paint is confined to the left half and normal paint to the
        // right, so each eye gets its own label.
        assertTrue(sign[0] > 0 && sign[1] == 0 && normal[0] == 0 && normal[1] > 0);
    }

    /** The white-pupil face with a dark line across its white pupil: a weaker sign. */
    private Bitmap weak() {
        Bitmap b = Photos.face(480, 640, true);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(android.graphics.Color.BLACK);
        // A 60 by 4 pixel black bar. The test then expects a confidence between 0.67 and 1.00.
        new Canvas(b).drawRect(170, 280, 230, 284, p);
        return b;
    }

    private String panelConfidence(int index) {
        return ((TextView) panel().getChildAt(index).findViewById(R.id.confidence_tv)).getText().toString();
    }

    @Test
    public void framesWithTheSignAreStoredAsTheMostRecentAndTheTenStrongest() {
        // With developer mode on, the test expects the confidence text to be visible.
        Config.getInstance().setDeveloperModeOn(true);
        enter();
        show(dark);
        // A frame without the sign stores nothing and keeps the panel labels hidden.
        assertTrue(PhotoLibrary.getInstance().getAllPhotos(host.app).isEmpty());
        assertEquals(View.GONE, view(R.id.susp_frames_labels).getVisibility());
        show(weak());
        // A weak frame is stored twice: once tagged most recent and once tagged tmp, for the
        // strongest list.
        assertEquals(1, tagged(R.string.cradle_live_scan_most_recent).size());
        assertEquals(1, tagged(R.string.cradle_live_scan_tmp).size());
        assertEquals(View.VISIBLE, view(R.id.susp_frames_layout).getVisibility());
        ImageView recent = view(R.id.most_recent_iv);
        // The image loads asynchronously, so the test waits before reading it.
        CameraHost.until(main, () -> recent.getDrawable() != null);
        assertFalse(((CheckBox) view(R.id.most_recent_cb)).isChecked());
        String weak = text(R.id.confidence_tv);
        // Compared as strings: two-decimal values of equal length sort the same way as numbers,
        // e.g. "0.85" lies between "0.67" and "1.00".
        assertTrue(weak.compareTo("0.67") > 0 && weak.compareTo("1.00") < 0);
        assertEquals(View.VISIBLE, view(R.id.confidence_tv).getVisibility());
        assertEquals("Strongest frames (1)", text(R.id.most_prominent_tv));
        // Ten more weak frames make eleven in all, but only ten are kept as tmp.
        for (int i = 0; i < 10; i++) {
            show(weak());
        }
        assertEquals(10, tagged(R.string.cradle_live_scan_tmp).size());
        assertEquals("Strongest frames (10)", text(R.id.most_prominent_tv));
        // A stronger frame displaces one of the ten weak ones: tmp stays at 10, and the panel
        // lists it first at 1.00, ahead of a weak frame.
        show(white);
        assertEquals(1, tagged(R.string.cradle_live_scan_most_recent).size());
        assertEquals(10, tagged(R.string.cradle_live_scan_tmp).size());
        assertEquals(10, panel().getAdapter().getItemCount());
        assertEquals("1.00", text(R.id.confidence_tv));
        CameraHost.until(main, () -> panelConfidence(0).equals("1.00") && panelConfidence(1).equals(weak));
    }

    @Test
    public void aWeakerFrameAfterTheTenStrongestStillBecomesTheMostRecent() {
        Config.getInstance().setDeveloperModeOn(true);
        enter();
        // Ten frames at 1.00 fill the strongest list before the most recent frame is ticked.
        for (int i = 0; i < 10; i++) {
            show(white);
        }
        click(R.id.most_recent_cb);
        // The weak frame does not enter the full list but still becomes the most recent, so the
        // checkbox resets and the confidence drops below 1.00.
        show(weak());
        assertEquals(10, tagged(R.string.cradle_live_scan_tmp).size());
        assertFalse(((CheckBox) view(R.id.most_recent_cb)).isChecked());
        assertTrue(text(R.id.confidence_tv).compareTo("1.00") < 0);
    }

    @Test
    public void aCameraHeldByAnotherAppShowsTheErrorAndOpensOnALaterEntry() {
        // While the camera is held, entering opens no camera and shows the error text.
        CameraHost.heldByAnotherApp(true);
        enter();
        assertNull(CameraHost.camera());
        assertEquals(View.VISIBLE, view(R.id.screen_no_camera_error_text_view).getVisibility());
        click(R.id.btn_photo_scan);
        assertNull(screen());
        CameraHost.heldByAnotherApp(false);
        click(R.id.btn_live_scan);
        assertNotNull(CameraHost.camera());
        // On the later entry the error is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(R.id.screen_no_camera_error_text_view).getVisibility());
    }

    @Test
    public void tickedFramesAreKeptOnLeavingAndTheOthersDeleted() {
        // One ordinary photo beforehand, so the final count of 3 is it plus the two kept frames.
        Photos.insert(Photos.noFace(200, 150), 1000);
        enter();
        show(white);
        show(white);
        CameraHost.until(main, () -> panel().getChildCount() == 2);
        // Ticking a panel row keeps its frame. The three taps on the most recent checkbox tick,
        // untick and tick again, so each toast is checked.
        panel().getChildAt(0).findViewById(R.id.photo_cb).performClick();
        assertEquals("Frame kept", ShadowToast.getTextOfLatestToast());
        click(R.id.most_recent_cb);
        click(R.id.most_recent_cb);
        assertEquals("Frame not kept", ShadowToast.getTextOfLatestToast());
        click(R.id.most_recent_cb);
        assertEquals("Frame kept", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_photo_scan);
        AlertDialog ask = (AlertDialog) Host.dialog();
        assertTrue(Host.texts(ask.getWindow().getDecorView())
                .contains("1 frames were not kept and will be deleted."));
        // The negative button stays in live scan: frames, screen and camera are all untouched.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CameraHost.settle(main);
        assertNotNull(screen());
        assertEquals(2, tagged(R.string.cradle_live_scan_tmp).size());
        assertNotNull(CameraHost.camera());
        click(R.id.btn_photo_scan);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, two frames are tagged perm and the library holds three photos.
        CameraHost.until(main, () -> tagged(R.string.cradle_live_scan_perm).size() == 2
                && PhotoLibrary.getInstance().getAllPhotos(host.app).size() == 3);
        assertNull(screen());
        assertNull(CameraHost.camera());
        RecyclerView grid = view(R.id.photos_grid);
        // The grid marks the two kept frames, which the test checks through their source icons.
        CameraHost.until(main, () -> markers(grid) == 2);
    }

    @Test
    public void aTickedFrameThatAStrongerOneReplacedIsKeptOnLeaving() {
        enter();
        show(weak());
        CameraHost.until(main, () -> panel().getChildCount() == 1);
        // The weak frame's id is kept so the test can check that exactly this frame survives.
        int ticked = tagged(R.string.cradle_live_scan_tmp).get(0).id;
        panel().getChildAt(0).findViewById(R.id.photo_cb).performClick();
        show(white);
        // The white frame joins the ticked weak one, so two frames are tmp.
        assertEquals(2, tagged(R.string.cradle_live_scan_tmp).size());
        click(R.id.btn_photo_scan);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving empties tmp. The only perm frame is the ticked weak one.
        CameraHost.until(main, () -> tagged(R.string.cradle_live_scan_tmp).isEmpty());
        assertEquals(Arrays.asList(ticked), Photo.toIds(tagged(R.string.cradle_live_scan_perm)));
    }

    private static int markers(RecyclerView grid) {
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View marker = grid.getChildAt(i).findViewById(R.id.source_iv);
            // Null is allowed because not every grid child has the marker view.
            if (marker != null && marker.getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    @Test
    public void tappingTheMostRecentOrAPanelFrameOpensItsDetail() {
        enter();
        show(white);
        show(white);
        // Opening the most recent frame starts a detail; a frame delivered after that leaves the
        // strongest list at two.
        click(R.id.most_recent_iv);
        show(white);
        assertEquals(2, tagged(R.string.cradle_live_scan_tmp).size());
        PhotoDetailActivity detail = host.next();
        assertEquals(Photo.toIds(tagged(R.string.cradle_live_scan_most_recent)),
                detail.getIntent().getIntegerArrayListExtra("key_photo_ids"));
        List<String> texts = Host.texts(detail.getWindow().getDecorView());
        assertTrue(texts.contains("Live scan: latest frame") && texts.contains("1/1"));
        CameraHost.until(main, () -> panel().getChildCount() == 2);
        panel().getChildAt(1).performClick();
        detail = host.next();
        // A tap on panel row 1 opens the detail at index 1 of the two frames, shown one-based as
        // 2/2.
        assertEquals(1, detail.getIntent().getIntExtra("key_current_photo_index", -1));
        texts = Host.texts(detail.getWindow().getDecorView());
        assertTrue(texts.contains("Live scan: strongest frames") && texts.contains("2/2"));
    }

    @Test
    public void thePanelFoldsAndClearFramesDeletesEveryTemporaryFrame() {
        enter();
        show(white);
        // Folding hides the frames, shows the labels and stores the folded state in Config.
        click(R.id.expand_susp_layout_ib);
        assertEquals(View.GONE, view(R.id.susp_frames_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.susp_frames_labels).getVisibility());
        assertFalse(Config.getInstance().isSuspFramesLayoutExpanded());
        click(R.id.expand_susp_layout_ib);
        assertEquals(View.VISIBLE, view(R.id.susp_frames_layout).getVisibility());
        shadowOf(main).clickMenuItem(R.id.action_clear_frames);
        CameraHost.settle(main);
        // Clearing frames empties the library, since it holds only frames here, and hides the
        // labels.
        assertTrue(PhotoLibrary.getInstance().getAllPhotos(host.app).isEmpty());
        assertEquals(0, panel().getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.susp_frames_labels).getVisibility());
    }

    @Test
    public void theTorchTogglesAndTheSwitchButtonMovesBetweenBackAndFrontCameras() {
        enter();
        // The eye-mode button is hidden here, with physician mode off.
        assertEquals(View.GONE, view(R.id.fab_face_eye).getVisibility());
        click(R.id.fab_flash);
        // The torch is set through the camera's flash mode, and Config records it.
        assertEquals("torch", CameraHost.camera().getParameters().getFlashMode());
        assertTrue(Config.getInstance().isLedOn());
        click(R.id.fab_flash);
        assertEquals("off", CameraHost.camera().getParameters().getFlashMode());
        click(R.id.fab_switch_camera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraHost.info().facing);
        assertEquals(View.VISIBLE, view(R.id.top_fabs_layout).getVisibility());
        // After switching to the front camera the top buttons stay, while the flash button goes
        // away after a wait.
        CameraHost.until(main, () -> view(R.id.fab_flash).getVisibility() != View.VISIBLE);
        show(white);
        assertEquals(1, tagged(R.string.cradle_live_scan_tmp).size());
        int[] sign = overlayPixels(Constants.SCREENING_MODE_GARNETOR_PAINT_COLOR);
        // Front-camera frames are still screened and stored, with sign paint only in the left
        // half.
        assertTrue(sign[0] > 0 && sign[1] == 0);
        click(R.id.fab_switch_camera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraHost.info().facing);
    }

    @Test
    public void aTapOnThePreviewFocusesThereUntilTheCameraHasFocused() {
        enter();
        View overlay = view(R.id.screen_overlay_view);
        // A tap at half width and a quarter of the height of the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                overlay.getWidth() / 2f, overlay.getHeight() / 4f, 0));
        CameraHost.settle(main);
        assertEquals("Focusing…", text(R.id.scanning_progress_bar_tv));
        Camera.Parameters p = CameraHost.camera().getParameters();
        assertEquals("auto", p.getFocusMode());
        // The tap sets auto focus with a 300 by 300 area and starts an autofocus request.
        assertEquals(new android.graphics.Rect(-300, -800, 0, -500), p.getFocusAreas().get(0).rect);
        assertTrue(shadowOf(CameraHost.camera()).hasRequestedAutoFocus());
        CameraHost.focusDone(main);
        // When focusing ends, the mode returns to continuous-picture and the prompt text comes
        // back.
        assertEquals("continuous-picture", CameraHost.camera().getParameters().getFocusMode());
        assertEquals("Point the camera at a face", text(R.id.scanning_progress_bar_tv));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                overlay.getWidth() / 20f, overlay.getHeight() / 20f, 0));
        CameraHost.settle(main);
        // A tap near the corner gives an area pinned to the corner of the -1000..1000 range that
        // Camera areas use, still 300 units wide.
        assertEquals(new android.graphics.Rect(-1000, -1000, -700, -700),
                CameraHost.camera().getParameters().getFocusAreas().get(0).rect);
    }

    /** The camera zoomed in on the face's left eye. */
    private static Bitmap eye(Bitmap face) {
        // The 48 by 64 crop has the same 3:4 shape as the 480 by 640 frames.
        return Bitmap.createBitmap(face, 178, 250, 48, 64);
    }

    @Test
    public void eyeModeOfThePhysicianZoomsAndScreensTheCentreSquare() {
        Config.getInstance().setPhysicianModeOn(true);
        enter();
        // With physician mode on, the drawer's physician-mode item is hidden while in live scan.
        assertFalse(((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_phys_mode).isVisible());
        click(R.id.fab_face_eye);
        // Eye mode zooms to level 21, shows the covers and changes the prompt.
        assertEquals(21, CameraHost.camera().getParameters().getZoom());
        assertEquals(View.VISIBLE, view(R.id.top_cover).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bot_cover).getVisibility());
        assertEquals("Point the camera at an eye", text(R.id.scanning_progress_bar_tv));
        show(eye(dark));
        // A dark eye stores nothing and keeps the progress layout; a white eye is stored and hides
        // it.
        assertTrue(PhotoLibrary.getInstance().getAllPhotos(host.app).isEmpty());
        assertEquals(View.VISIBLE, view(R.id.scanning_progress_bar_layout).getVisibility());
        show(eye(white));
        assertEquals(1, tagged(R.string.cradle_live_scan_tmp).size());
        assertEquals(View.GONE, view(R.id.scanning_progress_bar_layout).getVisibility());
        click(R.id.fab_face_eye);
        // Toggling back resets the zoom to 0 and hides the covers.
        assertEquals(0, CameraHost.camera().getParameters().getZoom());
        assertEquals(View.GONE, view(R.id.top_cover).getVisibility());
    }
}
