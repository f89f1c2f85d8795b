/*
 * The start: runs the app as Android would under Robolectric (the manifest's Application, then
 * its launcher activity), lets the main looper run through the splash wait, then prints the
 * activity in front, the texts of its views and of any dialog showing, and writes a PNG of the
 * window to target/screens/. Run by `mvn test -Dtest=StartApp` (README).
 */
package net.garnetor.host;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        CameraHost.install();
        UploadServer.start();
        ProbeServer.start();
        host.launch();
        host.idleFor(10000);
        while (host.next() != null) {
            host.idleFor(1000);
        }
        Activity front = host.front();
        System.out.println("Activity in front: " + front.getClass().getName());
        System.out.println("Texts: " + Host.texts(front.getWindow().getDecorView()));
        Dialog dialog = Host.dialog();
        if (dialog != null) {
            System.out.println("Dialog: " + Host.texts(dialog.getWindow().getDecorView()));
        }
        File png = Host.screenshot(front, front.getClass().getSimpleName());
        System.out.println("Screenshot: " + png.getPath());
    }
}
