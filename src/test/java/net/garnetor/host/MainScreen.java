package net.garnetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.ui.MainActivity;

/** The main screen as a later start opens it (policy accepted, intro done), and its drawer. */
public class MainScreen {

    public static MainActivity start(Host host, String... grantedPermissions) {
        Config.getInstance().setHasPrivacyPolicyBeenAccepted(true);
        Config.getInstance().setHasAppEverBeenLaunched(true);
        Config.getInstance().setIntroHasBeenCompleted(true);
        shadowOf(host.app).grantPermissions(grantedPermissions);
        host.launch();
        host.idleFor(1000);
        return (MainActivity) host.next();
    }

    public static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps a drawer row, as NavigationView does. */
    public static void tap(MainActivity main, int item) {
        drawer(main).performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
