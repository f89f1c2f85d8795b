/*
 * Connects IntroActivity's layout to its fields and click handlers through ButterKnife. The
 * constructor looks up each required view, assigns it straight to the activity's field and, for
 * clickable views, installs a DebouncingOnClickListener that calls the matching method. The View
 * references are kept only so unbind can detach those listeners. unbind then clears every field
 * and works once per instance.
 */
package net.garnetor.garnetor_android.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class IntroActivity_ViewBinding<T extends IntroActivity> implements Unbinder {
  protected T target;

  private View previousViewRef;
  private View nextViewRef;
  private View skipViewRef;
  private View readMoreViewRef;

  @UiThread
  public IntroActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from source; the text names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.btn_previous, "field 'mPreviousBtn' and method 'onPreviousBtnClicked'");
    // castView fails the same way if the view found is not a Button.
    target.mPreviousBtn = Utils.castView(view, R.id.btn_previous, "field 'mPreviousBtn'", Button.class);
    previousViewRef = view;
    // The debouncing listener drops taps that arrive before it re-enables on the next main-thread
    // turn, so a double tap cannot fire the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPreviousBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'mNextBtn' and method 'onNextBtnClicked'");
    target.mNextBtn = Utils.castView(view, R.id.btn_next, "field 'mNextBtn'", Button.class);
    nextViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNextBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "field 'mSkipBtn' and method 'onSkipBtnClicked'");
    target.mSkipBtn = Utils.castView(view, R.id.btn_skip, "field 'mSkipBtn'", Button.class);
    skipViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSkipBtnClicked();
      }
    });
    // Not clickable, so it is found and typed in one call and no reference is kept for unbind.
    target.mBottomLayoutNext = Utils.findRequiredViewAsType(source, R.id.bottom_layout_next, "field 'mBottomLayoutNext'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.bottom_layout_read_more, "field 'mBottomLayoutReadMore' and method 'onReadMoreLayoutClicked'");
    target.mBottomLayoutReadMore = Utils.castView(view, R.id.bottom_layout_read_more, "field 'mBottomLayoutReadMore'", LinearLayout.class);
    readMoreViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onReadMoreLayoutClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran; a second call fails here before anything is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPreviousBtn = null;
    target.mNextBtn = null;
    target.mSkipBtn = null;
    target.mBottomLayoutNext = null;
    target.mBottomLayoutReadMore = null;

    // Listeners are removed before the references are dropped, because these references are this
    // class's only handle on those views.
    previousViewRef.setOnClickListener(null);
    previousViewRef = null;
    nextViewRef.setOnClickListener(null);
    nextViewRef = null;
    skipViewRef.setOnClickListener(null);
    skipViewRef = null;
    readMoreViewRef.setOnClickListener(null);
    readMoreViewRef = null;

    this.target = null;
  }
}
