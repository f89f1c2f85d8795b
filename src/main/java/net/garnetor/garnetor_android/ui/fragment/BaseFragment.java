package net.garnetor.garnetor_android.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.EventBus;
import net.garnetor.garnetor_android.ui.BaseActivity;

/**
 * Subclasses supply the layout and say whether they take events; event bus registration covers
 * onCreate through onDestroy.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    protected Config mConfig;

    /**
     * Tracks the state of a load that may depend on permissions being granted.
     */
    public enum PermissionSensitiveLoadStatus {
        PENDING, RUNNING, DONE
    }

    public PermissionSensitiveLoadStatus mPermissionSensitiveLoadStatus;

    protected BaseActivity mActivity;

    public abstract boolean interceptsEvents();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = Config.getInstance();
        // The cast requires every hosting activity to be a BaseActivity.
        mActivity = (BaseActivity) getActivity();

        // Subscribe for events if need be
        EventBus.registerIfNeeded(this, interceptsEvents());
    }

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound right after inflating, so @BindView fields become usable only after
        // onCreateView.
        View v = inflater.inflate(layout(), container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.unregisterIfNeeded(this, interceptsEvents());
    }

    /**
     * Checks if the permission given to the method is granted.
     *
     * @param permission the permission to check, e.g. Manifest.permission.WRITE_EXTERNAL_STORAGE
     */
    protected boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Call to show an error banner to the user that lets them grant the permission specified. Pass
     * in the permissionView <include> layout from the respective layout.
     *
     * @param permissionView      the view that includes the banner
     * @param permissions         permissions to pass to requestPermissions
     * @param neverAskAgain       true if the user chose "never ask again" for the permission
     * @param requestPermissionId an integer id used in requestPermissions
     */
    protected void showPermissionBanner(View permissionView, final String[] permissions,
                                        int[] requiredPermissions,
                                        int requiredDescription,
                                        final boolean neverAskAgain,
                                        final int requestPermissionId) {

        TextView warningTv = permissionView.findViewById(R.id.permission_needed_tv);
        String permissionString = "";

        // Joins the names with the localized "and" only between entries. Example: three names give
        // "A and B and C"; an empty array gives an empty string.
        for (int i = 0; i < requiredPermissions.length; i++) {
            permissionString += getString(requiredPermissions[i]);
            if (i < requiredPermissions.length - 1) {
                permissionString += " " + getString(R.string.and) + " ";
            }
        }

        String bannerMessage = !neverAskAgain
                ? String.format(getString(R.string.you_need_to_allow_access_X_to_use_this_feature), permissionString)
                : String.format(getString(R.string.you_need_to_allow_access_X_manually_in_settings_to_use_this_feature), permissionString);

        warningTv.setText(bannerMessage);
        Button allowBtn = permissionView.findViewById(R.id.allow_access_btn);
        allowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // neverAskAgain is captured when the banner is built, so a later change needs
                // another call to this method.
                if (!neverAskAgain) {
                    // This flow directly requests the permission
                    requestPermissions(permissions, requestPermissionId);

                } else {
                    // We send the user to the settings screen for manual grant
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
            }
        });

        String btnMessage = !neverAskAgain
                ? String.format(getString(R.string.allow_access_X), permissionString)
                : getString(R.string.open_settings);
        allowBtn.setText(btnMessage);
        permissionView.setVisibility(View.VISIBLE);
    }

    public abstract int layout();
}
