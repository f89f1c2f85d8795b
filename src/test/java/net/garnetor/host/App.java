package net.garnetor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.ui.MainActivity;

/** User steps the tests share: a later start of the app, the drawer, "Scan new", the grid's cells. */
public class App {

    /** A later start (policy accepted, intro done) with the given permissions: the main screen. */
    public static MainActivity start(Host host, String... grantedPermissions) {
        Config config = Config.getInstance();
        config.setHasPrivacyPolicyBeenAccepted(true);
        config.setHasAppEverBeenLaunched(true);
        config.setIntroHasBeenCompleted(true);
        shadowOf(host.app).grantPermissions(grantedPermissions);
        host.launch();
        host.idleFor(1000);
        return host.next();
    }

    /** A later start with the storage permissions granted: the main screen, its grid loaded. */
    public static MainActivity startMain(Host host) {
        MainActivity main = start(host, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.settle();
        return main;
    }

    public static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps a drawer row, as NavigationView does. */
    public static void tap(MainActivity main, int item) {
        drawer(main).performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps "Scan new" in the toolbar and lets the scan run; returns what the scan opened. */
    public static <T extends android.app.Activity> T scanNew(Host host, MainActivity main) {
        main.findViewById(R.id.middle_toolbar_layout).performClick();
        host.runServices();
        host.settle();
        T opened = host.next();
        host.settle();
        return opened;
    }

    /** The grid's photo cells (date labels left out), top to bottom. */
    public static List<View> cells(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.photos_grid);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.photo_iv) != null) cells.add(grid.getChildAt(i));
        }
        return cells;
    }
}
