/*
 * Checks ResultActivity, which lists faces for the photo ids given in its intent, and its upload
 * flow against a local UploadServer. setUp inserts one photo with the sign and one clean photo and
 * scans both from the main screen. It then clears the started activities, so later checks see only
 * what ResultActivity starts. start passes both ids as the result list and as the all-ids list,
 * plus the flag that also shows negative results. The upload test reads the newest report file the
 * server wrote.
 */
package net.garnetor.garnetor_android.ui;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.text.DateFormat;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.host.Host;
import net.garnetor.host.App;
import net.garnetor.host.Photos;
import net.garnetor.host.UploadServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private Host host;
    /**
     * Taken time in milliseconds; the row shows it formatted as a date.
     */
    private static final long TAKEN = 1592222400000L;
    /**
     * Ids returned by Photos.insert; used in the intent extras and in media store queries.
     */
    private int suspicious, clean;

    /** Two photos, one with the sign, scanned from the main screen. */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        suspicious = Photos.insert(Photos.face(400, 300, true), TAKEN);
        clean = Photos.insert(Photos.face(400, 300, false), 2000);
        MainActivity main = App.start(host, READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.middle_toolbar_layout).performClick();
        host.runServices();
        shadowOf(host.app).clearNextStartedActivities();
    }

    private ResultActivity start(boolean showNegativeToo) {
        return host.start(new Intent(host.app, ResultActivity.class)
                .putExtra("net.garnetor.ResultActivity.EXTRA_IMAGE_RESULTS_ID_LIST", new int[] {suspicious, clean})
                .putExtra("net.garnetor.ResultActivity.EXTRA_IMAGE_ALL_ID_LIST", new int[] {suspicious, clean})
                .putExtra("net.garnetor.ResultActivity.EXTRA_SHOW_NEGATIVE_RESULTS_TOO", showNegativeToo));
    }

    private static ViewGroup rows(ResultActivity result) {
        return result.findViewById(R.id.results_linear_layout);
    }

    @Test
    public void showsARowPerFaceWithTheSignAndTappingItShowsThePhoto() {
        ResultActivity result = start(false);
        // With the flag false only the suspicious photo's face gets a row.
        assertEquals(1, rows(result).getChildCount());
        View row = rows(result).getChildAt(0);
        String file;
        try (Cursor c = host.app.getContentResolver().query(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, suspicious), new String[] {"_data"}, null, null, null)) {
            c.moveToFirst();
            // Takes the bare file name from the media store's _data path, which the row is
            // expected to show.
            file = new File(c.getString(0)).getName();
        }
        // The row texts in order: the taken date in the default date format, the file name, then
        // the left eye's "Suspicious" and the right eye's "Normal".
        assertEquals(Arrays.asList(DateFormat.getDateInstance().format(new Date(TAKEN)), file,
                "Suspicious", "Normal"), Host.texts(row));
        for (int id : new int[] {R.id.result_face_image, R.id.result_left_eye_image, R.id.result_right_eye_image}) {
            assertNotNull(((ImageView) row.findViewById(id)).getDrawable());
        }
        assertEquals(R.drawable.background_red_border,
                shadowOf(row.findViewById(R.id.result_left_eye_box).getBackground()).getCreatedFromResId());
        // Only the left eye box gets the red border; the right one has no background.
        assertNull(row.findViewById(R.id.result_right_eye_box).getBackground());

        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A DOWN and an UP 100 ms apart at (10, 10) act as a tap on the row.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        PhotoShowActivity show = host.next();
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) show.findViewById(R.id.photo_show_imageview)).getDrawable();
        // The photo screen shows the full 400-pixel-wide photo as inserted.
        assertEquals(400, photo.getBitmap().getWidth());

        // With the flag true the clean photo gets a row as well, giving 2.
        assertEquals(2, rows(start(true)).getChildCount());
    }

    @Test
    public void uploadAsksForTheEmailAndShowsTheUploadingAndFinishedDialogs() throws Exception {
        UploadServer.start();
        ResultActivity result = start(false);
        result.findViewById(R.id.results_upload_button).performClick();
        AlertDialog ask = (AlertDialog) Host.dialog();
        assertEquals(Arrays.asList("Contact e-mail", "Optionally leave an e-mail address", "Send without", "Send"),
                Host.texts(ask.getWindow().getDecorView()));
        ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("a@b.example");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // idle lets the dialog's click go on; runServices runs the upload service.
        host.runServices();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The second shown dialog, after the e-mail dialog, is the progress dialog; it is hidden
        // again once the upload is done.
        ProgressDialog uploading = (ProgressDialog) shown.get(1);
        assertEquals(Arrays.asList("Uploading…"), Host.texts(uploading.getWindow().getDecorView()));
        assertFalse(uploading.isShowing());
        assertEquals(Arrays.asList("Upload complete", "Thank you, the results were sent.", "Dismiss"),
                Host.texts(Host.dialog().getWindow().getDecorView()));
        File[] reports = UploadServer.DIR.listFiles();
        // Sorted newest first by last-modified time, so reports[0] is the report this upload
        // wrote.
        Arrays.sort(reports, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("\"email\": \"a@b.example\""));

        // the same photos once more, without an e-mail: already stored as uploaded, sent again
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the finished dialog is dismissed, the same upload starts again; the negative
        // button "Send without" sends with no e-mail.
        result.findViewById(R.id.results_upload_button).performClick();
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        host.runServices();
        assertEquals("Upload complete", Host.texts(Host.dialog().getWindow().getDecorView()).get(0));
        // Exactly one more report is written, so photos stored as uploaded are still sent again.
        assertEquals(reports.length + 1, UploadServer.DIR.listFiles().length);
    }
}
