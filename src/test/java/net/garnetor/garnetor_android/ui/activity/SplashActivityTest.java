/*
 * Robolectric tests drive the app's start-up flow through the Host helper, which launches the
 * launcher activity, advances the main looper and reports the shown dialog and the activities that
 * follow. Each test gets a fresh Host in setUp. privacyDialog is the shared entry for the
 * first-run cases: it launches, checks that SplashActivity came up and returns the dialog. The
 * tests cover accepting and declining the privacy policy, a later start with every Config flag
 * already set, and a new user's whole path through intro, storage permission, a scan and an
 * upload.
 */
package net.garnetor.garnetor_android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.host.App;
import net.garnetor.host.Host;
import net.garnetor.host.PermissionPrompt;
import net.garnetor.host.Photos;
import net.garnetor.host.ProbeServer;
import net.garnetor.host.UploadServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * Advances 8000 ms of looper time before reading the dialog. The cast throws if the shown
     * dialog is not the support-library AlertDialog, so a change of dialog class surfaces here
     * rather than in each test.
     */
    private AlertDialog privacyDialog() {
        Activity splash = host.launch();
        assertTrue(splash instanceof SplashActivity);
        host.idleFor(8000);
        return (AlertDialog) Host.dialog();
    }

    @Test
    public void acceptingThePrivacyPolicyOpensTheIntro() {
        privacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.next() instanceof IntroActivity);
        // Acceptance must be stored in Config, not only move the user on, because later starts
        // read that flag.
        assertTrue(Config.getInstance().hasPrivacyPolicyBeenAccepted());
    }

    @Test
    public void aLaterStartAfterTheIntroGoesToTheMainScreenWithoutTheDialog() {
        // These three flags together stand for a returning user. With all of them set, the start
        // must skip the dialog and reach MainActivity within 1000 ms.
        Config.getInstance().setHasPrivacyPolicyBeenAccepted(true);
        Config.getInstance().setHasAppEverBeenLaunched(true);
        Config.getInstance().setIntroHasBeenCompleted(true);
        host.launch();
        host.idleFor(1000);
        assertNull(Host.dialog());
        assertEquals(MainActivity.class, host.next().getClass());
        // An empty stack after one back shows that the splash finished itself and does not sit
        // beneath the main screen.
        host.back();
        assertNull(host.front());
    }

    /** A new user from the launcher: policy, intro, storage, a scan, an upload from the drawer. */
    @Test
    public void aNewUserScansUploadsFromTheDrawerLeavesWithBackAndComesBack() throws Exception {
        // Both helper servers start before any app action, ahead of the scan and the upload later
        // in this flow.
        UploadServer.start();
        ProbeServer.start();
        // One suspicious face image, inserted with a timestamp of one day (86400000 ms), so the
        // scan has exactly one photo to flag.
        Photos.insert(Photos.face(400, 400, true), 86400000L);
        privacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        IntroActivity intro = host.next();
        intro.findViewById(R.id.btn_skip).performClick();
        // The storage request is answered on the intro screen; granting it is what moves the flow
        // on to MainActivity.
        PermissionPrompt.allow(host, intro);
        MainActivity main = host.next();
        host.settle();
        assertTrue(App.scanNew(host, main) instanceof PhotoDetailActivity);
        // The scan that opened the detail also shows a dialog; it is cancelled before going back
        // so that main is front again.
        Host.dialog().findViewById(R.id.btn_cancel).performClick();
        host.back();
        host.settle();
        assertSame(main, host.front());

        App.tap(main, R.id.nav_upload_photos);
        host.settle();
        Dialog upload = Host.dialog();
        assertEquals("Upload photos", Host.texts(upload.getWindow().getDecorView()).get(0));
        upload.findViewById(R.id.btn_upload).performClick();
        host.settle();
        ((android.app.AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The count is read before the services run, so exactly one new toast, the upload result,
        // is checked.
        int toasts = ShadowToast.shownToastCount();
        host.runServices();
        host.settle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Photos uploaded", ShadowToast.getTextOfLatestToast());
        host.back();
        assertNull(host.front());

        host = new Host(); // a later start, in a new process, keeps the storage grant
        MainActivity later = App.start(host);
        host.settle();
        // One grid cell, the photo inserted earlier, shows that the new start loads photos without
        // asking for storage again.
        assertEquals(1, App.cells(later).size());
    }

    @Test
    public void decliningThePrivacyPolicyFinishesTheSplash() {
        privacyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        // Either outcome counts as closing: no activity left, or the splash still front but
        // finishing. No next activity may have started.
        assertTrue(host.front() == null || host.front().isFinishing());
        assertNull(host.next());
    }
}
