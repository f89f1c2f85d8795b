/*
 * Connects a ScreenFragment to the views of its inflated layout. The constructor finds each view
 * by id, casts it to its field's type and stores it, and attaches click listeners that call
 * onMostRecentCbClicked, onExpandSuspLayoutClicked and onMostRecentIvClicked. The three clicked
 * views are kept in fields so unbind can detach those listeners. unbind nulls every field it set
 * on the fragment and then its own target, after which a second unbind throws.
 */
package net.garnetor.garnetor_android.ui.fragment.livescan;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

/**
 * target is the fragment whose fields are written; T lets a subclass of ScreenFragment be bound
 * too.
 */
public class ScreenFragment_ViewBinding<T extends ScreenFragment> implements Unbinder {
  protected T target;

  private View view2131230902;

  private View view2131230843;

  private View view2131230903;

  /**
   * Each required lookup throws when source lacks the id, and each typed lookup or castView also
   * throws when the view has another type. The layout must therefore contain all of these views
   * before the fragment can be bound.
   */
  @UiThread
  public ScreenFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // This local is reused for each of the three views that get a click listener; each such view
    // is then saved to its own field for unbind.
    View view;
    target.mRedLightIv = Utils.findRequiredViewAsType(source, R.id.red_light_iv, "field 'mRedLightIv'", ImageView.class);
    target.mScanningProgressBarLayout = Utils.findRequiredViewAsType(source, R.id.scanning_progress_bar_layout, "field 'mScanningProgressBarLayout'", LinearLayout.class);
    target.mScanningProgressBarTv = Utils.findRequiredViewAsType(source, R.id.scanning_progress_bar_tv, "field 'mScanningProgressBarTv'", TextView.class);
    // The click handler fires after the checkbox toggles.
    view = Utils.findRequiredView(source, R.id.most_recent_cb, "field 'mMostRecentCb' and method 'onMostRecentCbClicked'");
    target.mMostRecentCb = Utils.castView(view, R.id.most_recent_cb, "field 'mMostRecentCb'", CheckBox.class);
    view2131230902 = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous one has been handled,
    // so fast repeated taps call the fragment method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMostRecentCbClicked();
      }
    });
    // Field and id names differ here and for mBottomLayoutFiller, so find these views by their id,
    // not by their field name.
    target.mMostRecentConfidenceTv = Utils.findRequiredViewAsType(source, R.id.confidence_tv, "field 'mMostRecentConfidenceTv'", TextView.class);
    // The four covers are bound as plain View, so any view type in the layout satisfies them.
    target.mTopCover = Utils.findRequiredView(source, R.id.top_cover, "field 'mTopCover'");
    target.mBotCover = Utils.findRequiredView(source, R.id.bot_cover, "field 'mBotCover'");
    target.mLeftCover = Utils.findRequiredView(source, R.id.left_cover, "field 'mLeftCover'");
    target.mRightCover = Utils.findRequiredView(source, R.id.right_cover, "field 'mRightCover'");
    target.mDebugView = Utils.findRequiredViewAsType(source, R.id.debug_view, "field 'mDebugView'", ImageView.class);
    target.mBottomLayoutFiller = Utils.findRequiredView(source, R.id.bottom_layout_bg, "field 'mBottomLayoutFiller'");
    target.mProgressBarMain = Utils.findRequiredViewAsType(source, R.id.progress_bar_main, "field 'mProgressBarMain'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.expand_susp_layout_ib, "field 'mExpandSuspLayoutIb' and method 'onExpandSuspLayoutClicked'");
    target.mExpandSuspLayoutIb = Utils.castView(view, R.id.expand_susp_layout_ib, "field 'mExpandSuspLayoutIb'", ImageButton.class);
    view2131230843 = view;
    // This uses the same debounced pattern as the checkbox: a click on the ImageButton calls
    // onExpandSuspLayoutClicked with no argument.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onExpandSuspLayoutClicked();
      }
    });
    target.mMainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mMainLayout'", FrameLayout.class);
    target.mSuspFramesLayout = Utils.findRequiredViewAsType(source, R.id.susp_frames_layout, "field 'mSuspFramesLayout'", FrameLayout.class);
    target.mSuspFramesLabels = Utils.findRequiredViewAsType(source, R.id.susp_frames_labels, "field 'mSuspFramesLabels'", FrameLayout.class);
    target.mPermissionBanner = Utils.findRequiredViewAsType(source, R.id.permission_required_banner, "field 'mPermissionBanner'", RelativeLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mMostProminentLayout = Utils.findRequiredViewAsType(source, R.id.most_prominent_layout, "field 'mMostProminentLayout'", FrameLayout.class);
    target.mRecyclerMostProminent = Utils.findRequiredViewAsType(source, R.id.recycler_most_prominent, "field 'mRecyclerMostProminent'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.most_recent_iv, "field 'mMostRecentIv' and method 'onMostRecentIvClicked'");
    target.mMostRecentIv = Utils.castView(view, R.id.most_recent_iv, "field 'mMostRecentIv'", ImageView.class);
    view2131230903 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMostRecentIvClicked();
      }
    });
    target.mMostProminentTv = Utils.findRequiredViewAsType(source, R.id.most_prominent_tv, "field 'mMostProminentTv'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target doubles as the bound flag: null means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing these fields leaves the fragment holding no references to the bound views after
    // unbind.
    target.mRedLightIv = null;
    target.mScanningProgressBarLayout = null;
    target.mScanningProgressBarTv = null;
    target.mMostRecentCb = null;
    target.mMostRecentConfidenceTv = null;
    target.mTopCover = null;
    target.mBotCover = null;
    target.mLeftCover = null;
    target.mRightCover = null;
    target.mDebugView = null;
    target.mBottomLayoutFiller = null;
    target.mProgressBarMain = null;
    target.mExpandSuspLayoutIb = null;
    target.mMainLayout = null;
    target.mSuspFramesLayout = null;
    target.mSuspFramesLabels = null;
    target.mPermissionBanner = null;
    target.mProgressBar = null;
    target.mMostProminentLayout = null;
    target.mRecyclerMostProminent = null;
    target.mMostRecentIv = null;
    target.mMostProminentTv = null;

    // The listeners are detached through the saved views, which is why each field is nulled only
    // after its setOnClickListener(null) call.
    view2131230902.setOnClickListener(null);
    view2131230902 = null;
    view2131230843.setOnClickListener(null);
    view2131230843 = null;
    view2131230903.setOnClickListener(null);
    view2131230903 = null;

    // target is nulled last so that the guard above rejects any later call.
    this.target = null;
  }
}
