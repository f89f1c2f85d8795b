/*
 * Looks up every view MainActivity needs in the source view tree, stores each one in the
 * activity's fields, and wires click handlers that call the activity's methods. The constructor
 * must run once the layout holding all these ids is in place, because each required lookup throws
 * when an id is missing or has the wrong type. Views that get a handler are also kept in private
 * fields. unbind first nulls the activity's fields and then still needs those views to remove
 * their listeners. unbind may run once; afterwards this object holds no references.
 */
package net.garnetor.garnetor_android.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

/**
 * Binds the views and click handlers of MainActivity; listeners are debounced so quick repeated
 * taps do not trigger a handler twice.
 */
public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  /**
   * The activity being bound. It is non-null from construction until unbind, and its null state is
   * how unbind detects a repeated call.
   */
  protected T target;

  /**
   * Each of these holds the raw view that got a click listener, so unbind can still remove that
   * listener after the activity's own field for the view is null.
   */
  private View middleToolbarLayoutViewRef;
  private View photoScanViewRef;
  private View liveScanViewRef;
  private View toggleSuspiciousViewRef;
  private View faceEyeViewRef;
  private View flashViewRef;
  private View switchCameraViewRef;
  /**
   * Bound for its click handler only; MainActivity has no field for the cancel button.
   */
  private View cancelScanViewRef;

  /**
   * The quoted strings name the field and method behind each lookup and only appear in the
   * exception thrown when a view is missing or cannot be cast.
   */
  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for every view that needs both a field and a listener, holding it as a plain View
    // between lookup and listener setup.
    View view;
    // findRequiredViewAsType finds and casts in one call. It suits the views that are only stored
    // in a field and get no listener.
    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mProgressBarLayout = Utils.findRequiredViewAsType(source, R.id.progress_bar_layout, "field 'mProgressBarLayout'", FrameLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mProgressBarTv = Utils.findRequiredViewAsType(source, R.id.progress_bar_tv, "field 'mProgressBarTv'", TextView.class);
    // Views with a handler are found as plain Views first and then cast separately, so the same
    // uncast reference can be stored for unbind and given the listener.
    view = Utils.findRequiredView(source, R.id.middle_toolbar_layout, "field 'mMiddleToolbarLayout' and method 'onScanNewPhotosClicked'");
    target.mMiddleToolbarLayout = Utils.castView(view, R.id.middle_toolbar_layout, "field 'mMiddleToolbarLayout'", LinearLayout.class);
    middleToolbarLayoutViewRef = view;
    // The anonymous listener calls target directly, so onScanNewPhotosClicked and the other
    // handler methods must be reachable from this package, that is, not private.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onScanNewPhotosClicked();
      }
    });
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mSunTv = Utils.findRequiredViewAsType(source, R.id.sun_tv, "field 'mSunTv'", TextView.class);
    target.mSunIv = Utils.findRequiredViewAsType(source, R.id.sun_iv, "field 'mSunIv'", ImageView.class);
    target.mToolbarProgressBar = Utils.findRequiredViewAsType(source, R.id.toolbar_progress_bar, "field 'mToolbarProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_photo_scan, "field 'mBtnPhotoScan' and method 'onPhotoScanClicked'");
    target.mBtnPhotoScan = Utils.castView(view, R.id.btn_photo_scan, "field 'mBtnPhotoScan'", Button.class);
    photoScanViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPhotoScanClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_live_scan, "field 'mBtnLiveScan' and method 'onLiveScanClicked'");
    target.mBtnLiveScan = Utils.castView(view, R.id.btn_live_scan, "field 'mBtnLiveScan'", Button.class);
    liveScanViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLiveScanClicked();
      }
    });
    target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'mNavigationView'", NavigationView.class);
    target.mBottomLayout = Utils.findRequiredViewAsType(source, R.id.bottom_layout, "field 'mBottomLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.fab_toggle_suspicious, "field 'mFabToggleSuspicious' and method 'onToggleSuspiciousClicked'");
    target.mFabToggleSuspicious = Utils.castView(view, R.id.fab_toggle_suspicious, "field 'mFabToggleSuspicious'", FloatingActionButton.class);
    toggleSuspiciousViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onToggleSuspiciousClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_face_eye, "field 'mFabFaceEye' and method 'onFabFaceEyeClicked'");
    target.mFabFaceEye = Utils.castView(view, R.id.fab_face_eye, "field 'mFabFaceEye'", FloatingActionButton.class);
    faceEyeViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFabFaceEyeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_flash, "field 'mFabFlash' and method 'onFabFlashClicked'");
    target.mFabFlash = Utils.castView(view, R.id.fab_flash, "field 'mFabFlash'", FloatingActionButton.class);
    flashViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFabFlashClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_switch_camera, "field 'mFabSwitchCamera' and method 'onFabSwitchCameraClicked'");
    target.mFabSwitchCamera = Utils.castView(view, R.id.fab_switch_camera, "field 'mFabSwitchCamera'", FloatingActionButton.class);
    switchCameraViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFabSwitchCameraClicked();
      }
    });
    target.mTopFabsLayout = Utils.findRequiredViewAsType(source, R.id.top_fabs_layout, "field 'mTopFabsLayout'", LinearLayout.class);
    target.mFragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'mFragmentContainer'", FrameLayout.class);
    // Found without a cast, so this field holds a plain View.
    target.mFabToggleSuspiciousAnchor = Utils.findRequiredView(source, R.id.fab_toggle_suspicious_anchor, "field 'mFabToggleSuspiciousAnchor'");
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mCollapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar_layout, "field 'mCollapsingToolbarLayout'", CollapsingToolbarLayout.class);
    // This lookup still throws if btn_cancel_scan is absent from the layout, although nothing on
    // the activity refers to the view.
    view = Utils.findRequiredView(source, R.id.btn_cancel_scan, "method 'onCancelScanBtnClicked'");
    cancelScanViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancelScanBtnClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Read into a local so the null test and every assignment below use the same reference.
    T target = this.target;
    // A second unbind call fails here instead of dereferencing already cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the activity's view fields drops its references to the view tree. Any later use of
    // these fields by the activity will meet null.
    target.mCoordinatorLayout = null;
    target.mProgressBarLayout = null;
    target.mProgressBar = null;
    target.mProgressBarTv = null;
    target.mMiddleToolbarLayout = null;
    target.mDrawerLayout = null;
    target.mSunTv = null;
    target.mSunIv = null;
    target.mToolbarProgressBar = null;
    target.mBtnPhotoScan = null;
    target.mBtnLiveScan = null;
    target.mNavigationView = null;
    target.mBottomLayout = null;
    target.mFabToggleSuspicious = null;
    target.mFabFaceEye = null;
    target.mFabFlash = null;
    target.mFabSwitchCamera = null;
    target.mTopFabsLayout = null;
    target.mFragmentContainer = null;
    target.mFabToggleSuspiciousAnchor = null;
    target.mAppBarLayout = null;
    target.mCollapsingToolbarLayout = null;

    // Clearing the listeners drops the references they hold to the target, so the activity is not
    // kept alive by its views.
    middleToolbarLayoutViewRef.setOnClickListener(null);
    // Exactly the eight views given a listener in the constructor are cleared here. Each ref is
    // nulled right after, so this object keeps no view either.
    middleToolbarLayoutViewRef = null;
    photoScanViewRef.setOnClickListener(null);
    photoScanViewRef = null;
    liveScanViewRef.setOnClickListener(null);
    liveScanViewRef = null;
    toggleSuspiciousViewRef.setOnClickListener(null);
    toggleSuspiciousViewRef = null;
    faceEyeViewRef.setOnClickListener(null);
    faceEyeViewRef = null;
    flashViewRef.setOnClickListener(null);
    flashViewRef = null;
    switchCameraViewRef.setOnClickListener(null);
    switchCameraViewRef = null;
    cancelScanViewRef.setOnClickListener(null);
    cancelScanViewRef = null;

    // Cleared last so the null check above detects a repeated unbind.
    this.target = null;
  }
}
