/*
 * Robolectric tests for three alert dialog fragments that extend BaseDialog. show puts up to four
 * strings into the arguments Bundle under fixed keys, shows the fragment through main's support
 * fragment manager, idles, and returns the window's decor view so that Host.texts can list what it
 * displays. The tests check the order of those texts and what the positive button does:
 * AlertDialogPos and ProgressDialog close; plain AlertDialogPosNeg stays open, while a subclass's
 * onPositiveClicked decides what happens.
 */
package net.garnetor.garnetor_android.ui.dialog.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import java.util.Arrays;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.garnetor_android.ui.dialog.BaseDialog;
import net.garnetor.host.Host;
import net.garnetor.host.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogsTest {
    private Host host;
    private MainActivity main;

    /** An AlertDialogPosNeg as a caller writes it: its subclass says what the buttons do. */
    public static class ConfirmDialog extends AlertDialogPosNeg {
        @Override
        public void onPositiveClicked() {
            dismiss();
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = App.start(host);
    }

    /** Shows the dialog with title, message, positive and negative labels; returns its window. */
    private View show(BaseDialog dialog, String... texts) {
        Bundle args = new Bundle();
        // Keys match the order of texts. Passing three strings leaves the negative label unset,
        // and more than four would run past the array.
        String[] keys = {"key_title", "key_message", "key_positive_btn_title", "key_negative_btn_title"};
        for (int i = 0; i < texts.length; i++) args.putString(keys[i], texts[i]);
        dialog.setArguments(args);
        dialog.show(main.getSupportFragmentManager(), "alert");
        host.idle();
        return Host.dialog().getWindow().getDecorView();
    }

    private void tapPositive(View window) {
        window.findViewById(R.id.btn_positive).performClick();
        host.idle();
    }

    @Test
    public void posAndProgressShowTheirArgumentsAndThePositiveButtonClosesThem() {
        // The same three arguments go to both dialog types; each must show them and close on the
        // positive button.
        for (BaseDialog dialog : new BaseDialog[] {new AlertDialogPos(), new ProgressDialog()}) {
            View window = show(dialog, "Saved", "The frame was kept.", "Got it");
            assertEquals(Arrays.asList("Saved", "The frame was kept.", "Got it"), Host.texts(window));
            tapPositive(window);
            assertNull(Host.dialog());
        }
    }

    @Test
    public void posNegShowsBothLabelsAndItsPositiveButtonRunsTheCallersAction() {
        View window = show(new AlertDialogPosNeg(), "Delete?", "It goes for good.", "Delete", "Keep");
        // The negative label "Keep" comes before "Delete" in the window's text order, unlike the
        // order of the arguments.
        assertEquals(Arrays.asList("Delete?", "It goes for good.", "Keep", "Delete"), Host.texts(window));
        tapPositive(window);
        assertTrue(Host.dialog().isShowing()); // the plain one has no action of its own

        // Closed by hand so that Host.dialog refers to the next dialog shown.
        Host.dialog().dismiss();
        tapPositive(show(new ConfirmDialog(), "Delete?", "It goes for good.", "Delete", "Keep"));
        assertNull(Host.dialog());
    }
}
