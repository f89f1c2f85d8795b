/*
 * Robolectric tests of the upload flow against local UploadServer and ProbeServer. setUp inserts
 * two suspicious photos around a clean one, starts MainActivity and scans, which leaves
 * PhotoDetailActivity open with its upload dialog. Each test drives the dialogs and buttons, then
 * checks the report files the server stored, the upload flags in the database and cached results,
 * the toasts and the visible markers. New reports are found by comparing the server directory with
 * the names it held before the test.
 */
package net.garnetor.garnetor_android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;
import net.garnetor.host.App;
import net.garnetor.host.Host;
import net.garnetor.host.Photos;
import net.garnetor.host.ProbeServer;
import net.garnetor.host.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadIntentServiceTest {
    /**
     * Milliseconds in a day. The three photos get 3, 2 and 1 times this as the second argument of
     * Photos.insert.
     */
    private static final long DAY = 86400000L;
    private Host host;
    private MainActivity main;
    private PhotoDetailActivity detail;
    /**
     * Image ids of the inserted photos. clean sits between first and last in insertion order, and
     * the grid check later expects suspicious cells at indices 0 and 2.
     */
    private int first, clean, last;
    /**
     * Names of the report files already in the server directory when the test began.
     */
    private Set<String> reports;

    /** Two suspicious photos and a clean one, scanned; the scan opened the detail and its dialog. */
    @Before
    public void setUp() throws Exception {
        UploadServer.start();
        ProbeServer.start();
        reports = new HashSet<>(Arrays.asList(UploadServer.DIR.list()));
        host = new Host();
        first = Photos.insert(Photos.face(400, 400, true), 3 * DAY);
        clean = Photos.insert(Photos.face(400, 400, false), 2 * DAY);
        last = Photos.insert(Photos.face(400, 400, true), DAY);
        main = App.startMain(host);
        detail = App.scanNew(host, main);
    }

    @After
    public void tearDown() throws Exception {
        // The server is started again because withoutNetworkOrServerNothingIsUploaded stops it;
        // this leaves it running for later tests.
        UploadServer.start();
    }

    private void click(View view) {
        view.performClick();
        host.settle();
    }

    /** Taps the upload dialog's Upload and answers the e-mail prompt with the given button. */
    private void upload(Dialog dialog, String email, int button) {
        click(dialog.findViewById(R.id.btn_upload));
        // Tapping Upload must open the e-mail prompt as an AlertDialog whose first text reads
        // "Contact e-mail".
        AlertDialog prompt = (AlertDialog) Host.dialog();
        assertEquals("Contact e-mail", Host.texts(prompt.getWindow().getDecorView()).get(0));
        // A null e-mail leaves the prompt's field as it is.
        if (email != null) editText(prompt.getWindow().getDecorView()).setText(email);
        click(prompt.getButton(button));
        // runServices runs the service the button started, and settle lets its results reach the
        // UI before callers assert.
        host.runServices();
        host.settle();
    }

    /**
     * Depth-first search of the view tree for the first EditText; returns null when there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** The reports the server stored during this test. */
    private List<JsonObject> newReports() throws IOException {
        List<JsonObject> out = new ArrayList<>();
        for (String name : UploadServer.DIR.list()) {
            // Files that existed before the test are skipped. Each remaining file is one report,
            // parsed as a UTF-8 JSON object.
            if (reports.contains(name)) continue;
            byte[] body = Files.readAllBytes(new File(UploadServer.DIR, name).toPath());
            out.add(new JsonParser().parse(new String(body, "UTF-8")).getAsJsonObject());
        }
        return out;
    }

    private static Set<Integer> imageIds(JsonObject report) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement image : report.getAsJsonArray("images")) {
            // Each image entry must carry the library's filename for its id and exactly one face.
            JsonObject o = image.getAsJsonObject();
            int id = o.get("imageID").getAsInt();
            ids.add(id);
            assertEquals(PhotoLibrary.getInstance().filenameForImageId(Host.context(), id),
                    o.get("filename").getAsString());
            assertEquals(1, o.getAsJsonArray("faces").size());
        }
        return ids;
    }

    private static boolean uploaded(int id) {
        // True only when the photo has an UploadedPhoto row and its cached results are also marked
        // uploaded.
        return UploadedPhoto.existsWithId(id, DB.getInstance(Host.context()))
                && new ResultsFactory(null, null).cachedResultsForImage(id).hasBeenUploaded();
    }

    private List<Integer> gridMarkers() {
        List<Integer> shown = new ArrayList<>();
        List<View> cells = App.cells(main);
        for (int i = 0; i < cells.size(); i++) {
            // Collects the indices of grid cells whose upload status icon is visible.
            if (cells.get(i).findViewById(R.id.upload_status_iv).getVisibility() == View.VISIBLE) shown.add(i);
        }
        return shown;
    }

    @Test
    public void sendingWithoutEmailUploadsTheSelectedPhotosAndMarksThemUploaded() throws Exception {
        // Dismisses the scan's dialog, leaves the detail screen, and opens the upload dialog again
        // from the drawer item.
        click(Host.dialog().findViewById(R.id.btn_cancel));
        host.back();
        host.settle();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_upload_photos, 0);
        host.settle();

        // The negative button sends without an e-mail, so the single report must hold both
        // suspicious ids and no email key.
        upload(Host.dialog(), null, AlertDialog.BUTTON_NEGATIVE);
        assertNull(Host.dialog());
        assertEquals("Photos uploaded", ShadowToast.getTextOfLatestToast());
        List<JsonObject> sent = newReports();
        assertEquals(1, sent.size());
        assertEquals(new HashSet<>(Arrays.asList(first, last)), imageIds(sent.get(0)));
        assertFalse(sent.get(0).has("email"));
        assertTrue(uploaded(first) && uploaded(last));
        assertFalse(UploadedPhoto.existsWithId(clean, DB.getInstance(Host.context())));
        // The two uploaded photos are the grid's cells 0 and 2, and the drawer's upload item is no
        // longer visible.
        assertEquals(Arrays.asList(0, 2), gridMarkers());
        assertFalse(drawer.getMenu().findItem(R.id.nav_upload_photos).isVisible());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_upload, 0);
        host.settle();
        assertNull(Host.dialog());
        assertEquals("No new suspicious photos to upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDetailsUploadSendsThePhotoShownAndHidesItsButton() throws Exception {
        click(Host.dialog().findViewById(R.id.btn_cancel));
        // The detail's own Upload button opens the dialog for the photo shown, which the report
        // must prove is first.
        click(detail.findViewById(R.id.btn_upload));

        int toasts = ShadowToast.shownToastCount();
        upload(Host.dialog(), "parent@example.org", AlertDialog.BUTTON_POSITIVE);
        // Exactly one toast follows the upload.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Upload successful", ShadowToast.getTextOfLatestToast());
        JsonObject report = newReports().get(0);
        assertEquals(new HashSet<>(Arrays.asList(first)), imageIds(report));
        assertEquals("parent@example.org", report.get("email").getAsString());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_upload).getVisibility());
        assertFalse(uploaded(last));
    }

    @Test
    public void withoutNetworkOrServerNothingIsUploaded() throws Exception {
        Dialog dialog = Host.dialog();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the Upload tap stops at a toast and no service is started.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(dialog.findViewById(R.id.btn_upload));
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        // The saved network info is restored so the second half reaches the stopped server
        // instead.
        shadowOf(cm).setActiveNetworkInfo(network);

        // With the server down the upload fails: no report file, no uploaded flag, and the
        // detail's button stays visible.
        UploadServer.stop();
        upload(dialog, null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        assertTrue(newReports().isEmpty());
        assertFalse(uploaded(first));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_upload).getVisibility());
    }
}
