/*
 * Wires an UploadDialog to its inflated view. Each required view is looked up in source, cast to
 * the field's type and stored on the target, and clicks or checked changes are forwarded to the
 * target's handler methods. Views that carry listeners are also kept in the view… fields so that
 * unbind can detach those listeners later. unbind reverses all of this and may run only once per
 * binding.
 */
package net.garnetor.garnetor_android.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class UploadDialog_ViewBinding<T extends UploadDialog> implements Unbinder {
  /**
   * The dialog being bound; unbind sets it to null, and a null value marks the binding as already
   * undone.
   */
  protected T target;

  /**
   * Held only so that unbind can remove this view's listeners.
   */
  private View view2131230947;

  private View view2131230946;

  private View view2131230789;

  private View view2131230780;

  @UiThread
  public UploadDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequired… throws IllegalStateException naming the quoted field when the id is absent
    // from the layout; the AsType form also fails when the view is of another class.
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'mRecycler'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mMainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mMainLayout'", RelativeLayout.class);
    // The quoted text lists every member that relies on this view, so a missing view reports all
    // of them at once.
    view = Utils.findRequiredView(source, R.id.rb_select_indiv, "field 'mSelectIndividualRb', method 'onSelectIndividualChecked', and method 'onSelectIndividualClicked'");
    target.mSelectIndividualRb = Utils.castView(view, R.id.rb_select_indiv, "field 'mSelectIndividualRb'", RadioButton.class);
    view2131230947 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // p1 is the new checked state.
        target.onSelectIndividualChecked(p1);
      }
    });
    // Debounced: a shared flag ignores any debounced click, on any view, until the main thread
    // re-enables it, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectIndividualClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_select_all, "field 'mSelectAllRb' and method 'onSelectAllChecked'");
    target.mSelectAllRb = Utils.castView(view, R.id.rb_select_all, "field 'mSelectAllRb'", RadioButton.class);
    view2131230946 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSelectAllChecked(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_upload, "field 'mUploadBtn' and method 'onUploadBtnClicked'");
    target.mUploadBtn = Utils.castView(view, R.id.btn_upload, "field 'mUploadBtn'", Button.class);
    view2131230789 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUploadBtnClicked();
      }
    });
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'mTitleTv'", TextView.class);
    target.mSubtitleTv = Utils.findRequiredViewAsType(source, R.id.subtitle_tv, "field 'mSubtitleTv'", TextView.class);
    target.mIconIv = Utils.findRequiredViewAsType(source, R.id.icon_iv, "field 'mIconIv'", ImageView.class);
    // The cancel button has no field, only a handler, so this binding's view2131230780 is the only
    // reference to it.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancelBtnClicked'");
    view2131230780 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelBtnClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing these fields means the dialog no longer holds views from the discarded hierarchy.
    target.mRecycler = null;
    target.mProgressBar = null;
    target.mMainLayout = null;
    target.mSelectIndividualRb = null;
    target.mSelectAllRb = null;
    target.mUploadBtn = null;
    target.mTitleTv = null;
    target.mSubtitleTv = null;
    target.mIconIv = null;

    ((CompoundButton) view2131230947).setOnCheckedChangeListener(null);
    // This view carried both a checked listener and a click listener, so both must be removed.
    view2131230947.setOnClickListener(null);
    view2131230947 = null;
    ((CompoundButton) view2131230946).setOnCheckedChangeListener(null);
    view2131230946 = null;
    view2131230789.setOnClickListener(null);
    view2131230789 = null;
    view2131230780.setOnClickListener(null);
    view2131230780 = null;

    // Set last, after every listener is gone, so the guard above trips on any further call.
    this.target = null;
  }
}
