/*
 * Supplies the shared lifecycle for the app's dialog fragments, so a subclass only names its
 * layout and says whether it listens for events. onCreate fetches Config, keeps the host as a
 * BaseActivity, registers with EventBus and reads optional size arguments. onCreateView inflates
 * layout() and binds views. onCreateDialog strips the title and background, and onStart sizes
 * the window, to the screen unless the arguments gave a size. interceptsEvents() is asked in both
 * onCreate and onDestroy, so it must give the same answer both times or registration and
 * unregistration will not match.
 */
package net.garnetor.garnetor_android.ui.dialog;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.EventBus;
import net.garnetor.garnetor_android.ui.BaseActivity;
import net.garnetor.garnetor_android.ui.fragment.BaseFragment;

/**
 * @Description Base dialog class that all dialogs should extend
 */

public abstract class BaseDialog extends DialogFragment {
    // ===============================================================
    // Constants
    // ===============================================================
    public static final String TAG = "BaseDialog";

    // ===============================================================
    // Fields
    // ===============================================================
    private int mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int mHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    protected Config mConfig;
    protected BaseActivity mActivity;

    public BaseFragment.PermissionSensitiveLoadStatus mPermissionSensitiveLoadStatus;
    // ===============================================================
    // Methods for/from SuperClass/Interfaces
    // ===============================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = Config.getInstance();
        // The cast throws ClassCastException if the dialog is hosted by an activity that is not a
        // BaseActivity.
        mActivity = (BaseActivity) getActivity();
        EventBus.registerIfNeeded(this, interceptsEvents());
        loadArgs();
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // ButterKnife then fills the subclass's bound fields and click handlers from this view.
        View view = inflater.inflate(layout(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.unregisterIfNeeded(this, interceptsEvents());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Window features must be requested before content is set, and at this point the dialog
        // exists but its view has not been attached yet.
        if (window != null) {
            // remove title text
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // transparent background
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    // ===============================================================
    // Methods
    // ===============================================================


    private void loadArgs() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The key is checked first so that a missing key keeps MATCH_PARENT instead of
            // getInt's fallback of 0, which would give a zero-pixel size.
            if (arguments.containsKey("width_key")) {
                mWidth = arguments.getInt("width_key");
            }
            if (arguments.containsKey("height_key")) {
                mHeight = arguments.getInt("height_key");
            }
        }
    }

    protected boolean hasPermission(String permission) {
        // Checked against the host activity; true only for PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestPermission(String permission, int messageRes, int permissionDenialRes, int requestCode) {
        // Asks for one permission; the answer arrives in this fragment's
        // onRequestPermissionsResult, tagged with requestCode.
        requestPermissions(new String[] {permission}, requestCode);
    }

    /**
     * Passed to EventBus on create and on destroy to decide whether this dialog is registered.
     */
    public abstract boolean interceptsEvents();
    /**
     * Layout resource that onCreateView inflates.
     */
    public abstract int layout();
    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so the window exists and its
        // theme-defined size can be overridden.
        setFullScreen();
    }

    public void setFullScreen() {
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            // There is no dialog when the fragment is shown as an ordinary embedded fragment, and
            // then there is nothing to size.
            return;
        }
        // full screen unless the arguments gave a size
        WindowManager.LayoutParams param = dialog.getWindow().getAttributes();
        param.width = mWidth;
        param.height = mHeight;
        // The changed attributes only take effect once they are written back with setAttributes.
        dialog.getWindow().setAttributes(param);
    }
}
