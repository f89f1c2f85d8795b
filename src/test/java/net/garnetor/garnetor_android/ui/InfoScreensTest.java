/*
 * Checks the information screens opened from MainActivity's drawer. check taps an item and
 * compares the visible texts of the new screen, in order, with the given string and raw resources.
 * It then presses Up, which must finish the screen and bring the same MainActivity back to front.
 * The "+large" qualifier makes the about screen show four boxes instead of one.
 */
package net.garnetor.garnetor_android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.Scanner;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.ui.activity.IntroActivity;
import net.garnetor.host.Host;
import net.garnetor.host.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private String text(int id) {
        Resources res = host.app.getResources();
        // Raw resources are read whole, because the \A delimiter matches only at the start of
        // input and so next() returns the entire stream. Any other id is read as a string.
        return res.getResourceTypeName(id).equals("raw")
                ? new Scanner(res.openRawResource(id), "UTF-8").useDelimiter("\\A").next()
                : res.getString(id);
    }

    /** Opens the drawer item's screen, checks its texts, and goes Up to the main screen. */
    private void check(MainActivity main, int item, int... texts) {
        App.tap(main, item);
        Activity screen = host.next();
        String[] expected = new String[texts.length];
        for (int i = 0; i < texts.length; i++) expected[i] = text(texts[i]);
        // The lists are compared in order, so an extra, missing or reordered text fails the check.
        assertEquals(Arrays.asList(expected), Host.texts(screen.getWindow().getDecorView()));
        // android.R.id.home is the Up button of the action bar.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        assertSame(main, host.front());
    }

    @Test
    public void whatOnAPhoneShowsOneBox() {
        MainActivity main = App.start(host);
        check(main, R.id.nav_what, R.string.nav_what, R.raw.about_small_box1);
    }

    @Test
    public void whatOnALargeScreenShowsFourBoxes() {
        // The qualifier must be set before start, so the activity inflates its large layout.
        RuntimeEnvironment.setQualifiers("+large");
        MainActivity main = App.start(host);
        check(main, R.id.nav_what, R.string.nav_what, R.raw.about_large_box1,
                R.string.about_what_title_leukocoria, R.raw.about_large_box2,
                R.string.about_what_title_cradle, R.raw.about_large_box3,
                R.string.about_what_title_disclaimer, R.raw.about_large_box4);
    }

    @Test
    public void examplesHowAndBehindShowTheirTitleAndText() {
        MainActivity main = App.start(host);
        check(main, R.id.nav_examples, R.string.about_examples_title, R.raw.about_examples);
        check(main, R.id.nav_how, R.string.about_how_title, R.raw.about_how);
        check(main, R.id.nav_behind, R.string.about_behind_title, R.raw.about_behind);
    }

    @Test
    public void introOpensTheIntroAgain() {
        App.tap(App.start(host), R.id.nav_intro);
        // The intro item starts IntroActivity again.
        assertTrue(host.next() instanceof IntroActivity);
    }
}
