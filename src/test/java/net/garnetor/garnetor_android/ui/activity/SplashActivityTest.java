package net.garnetor.garnetor_android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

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
        assertTrue(Config.getInstance().hasPrivacyPolicyBeenAccepted());
    }

    @Test
    public void aLaterStartAfterTheIntroGoesToTheMainScreenWithoutTheDialog() {
        Config.getInstance().setHasPrivacyPolicyBeenAccepted(true);
        Config.getInstance().setHasAppEverBeenLaunched(true);
        Config.getInstance().setIntroHasBeenCompleted(true);
        host.launch();
        host.idleFor(1000);
        assertNull(Host.dialog());
        assertEquals(MainActivity.class, host.next().getClass());
    }

    @Test
    public void decliningThePrivacyPolicyFinishesTheSplash() {
        privacyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(host.front() == null || host.front().isFinishing());
        assertNull(host.next());
    }
}
