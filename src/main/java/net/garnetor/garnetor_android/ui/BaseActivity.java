package net.garnetor.garnetor_android.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.EventBus;

/**
 * Subclasses say whether they take events; event bus registration covers onCreate through
 * onDestroy. Views are bound by the subclasses after setContentView.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Config mConfig;
    protected FragmentManager mFragmentManager;

    public abstract boolean interceptsEvents();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = Config.getInstance();
        mFragmentManager = getSupportFragmentManager();

        EventBus.registerIfNeeded(this, interceptsEvents());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.unregisterIfNeeded(this, interceptsEvents());
    }

    /**
     * Checks if the permission given to the method is granted.
     *
     * @param permission the permission to check, e.g. Manifest.permission.WRITE_EXTERNAL_STORAGE
     */
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int messageRes, int permissionDenialRes, int requestCode) {
        // Asks for one permission; the answer arrives in this activity's
        // onRequestPermissionsResult, tagged with requestCode.
        ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
    }
}
