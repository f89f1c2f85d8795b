/*
 * Wires PhotoDetailActivity's layout through ButterKnife. Thirteen required views are assigned
 * directly to the activity's fields, and three of them, ib_up, ib_down and btn_upload, get
 * DebouncingOnClickListeners that forward to onUpPressed, onDownPressed and onUploadDialogClicked.
 * Construction fails at the first id that is missing from source or has the wrong type. unbind
 * reverses this once: it nulls every field, removes the three listeners and then clears target, so
 * a second call throws.
 */
package net.garnetor.garnetor_android.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class PhotoDetailActivity_ViewBinding<T extends PhotoDetailActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can detach the click listeners set in the constructor.
   */
  private View upViewRef;
  private View downViewRef;
  private View uploadViewRef;

  @UiThread
  public PhotoDetailActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Views without clicks use findRequiredViewAsType, which finds and type-checks in one step and
    // keeps no reference.
    target.mMainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mMainLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.ib_up, "field 'mIbUp' and method 'onUpPressed'");
    target.mIbUp = Utils.castView(view, R.id.ib_up, "field 'mIbUp'", ImageButton.class);
    upViewRef = view;
    // Repeat taps in quick succession are dropped, so onUpPressed runs once per burst; the down
    // and upload buttons behave the same.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_down, "field 'mIbDown' and method 'onDownPressed'");
    target.mIbDown = Utils.castView(view, R.id.ib_down, "field 'mIbDown'", ImageButton.class);
    downViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDownPressed();
      }
    });
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mBottomLayout = Utils.findRequiredViewAsType(source, R.id.bottom_layout, "field 'mBottomLayout'", FrameLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mMockIv = Utils.findRequiredViewAsType(source, R.id.mock_iv, "field 'mMockIv'", ImageView.class);
    target.mMiddleToolbarLayout = Utils.findRequiredViewAsType(source, R.id.middle_toolbar_layout, "field 'mMiddleToolbarLayout'", LinearLayout.class);
    target.mTopToolbarTv = Utils.findRequiredViewAsType(source, R.id.top_toolbar_tv, "field 'mTopToolbarTv'", TextView.class);
    target.mBottomToolbarTv = Utils.findRequiredViewAsType(source, R.id.bottom_toolbar_tv, "field 'mBottomToolbarTv'", TextView.class);
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecycler'", RecyclerView.class);
    target.mEyeCropsLayout = Utils.findRequiredViewAsType(source, R.id.eye_crops_layout, "field 'mEyeCropsLayout'", FrameLayout.class);
    // mUploadBtn is bound as a LinearLayout, so btn_upload must be one in the layout or castView
    // fails.
    view = Utils.findRequiredView(source, R.id.btn_upload, "field 'mUploadBtn' and method 'onUploadDialogClicked'");
    target.mUploadBtn = Utils.castView(view, R.id.btn_upload, "field 'mUploadBtn'", LinearLayout.class);
    uploadViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUploadDialogClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran; the IllegalStateException stops a second pass.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Fields are cleared first, so the activity holds no views after unbind.
    target.mMainLayout = null;
    target.mIbUp = null;
    target.mIbDown = null;
    target.mViewPager = null;
    target.mBottomLayout = null;
    target.mToolbar = null;
    target.mMockIv = null;
    target.mMiddleToolbarLayout = null;
    target.mTopToolbarTv = null;
    target.mBottomToolbarTv = null;
    target.mRecycler = null;
    target.mEyeCropsLayout = null;
    target.mUploadBtn = null;

    // Each listener is removed before its reference is dropped; otherwise it would stay on the
    // view and still point at the activity.
    upViewRef.setOnClickListener(null);
    upViewRef = null;
    downViewRef.setOnClickListener(null);
    downViewRef = null;
    uploadViewRef.setOnClickListener(null);
    uploadViewRef = null;

    // Clearing target last is what makes a later unbind hit the check above.
    this.target = null;
  }
}
