/*
 * Connects a ProgressDialog to its view in the same pattern as the alert binding. The positive
 * button, title and message views are found, type-checked and stored, and the button's debounced
 * clicks go to onPositiveClicked. unbind clears the fields and the listener, and it may be called
 * only once.
 */
package net.garnetor.garnetor_android.ui.dialog.alert;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class ProgressDialog_ViewBinding<T extends ProgressDialog> implements Unbinder {
  protected T target;

  /**
   * The binding's only reference to the button, kept so that unbind can remove its listener.
   */
  private View view2131230785;

  @UiThread
  public ProgressDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_positive, "field 'positiveBtn' and method 'onPositiveClicked'");
    target.positiveBtn = Utils.castView(view, R.id.btn_positive, "field 'positiveBtn'", Button.class);
    view2131230785 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPositiveClicked();
      }
    });
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTv'", TextView.class);
    target.messageTv = Utils.findRequiredViewAsType(source, R.id.message_tv, "field 'messageTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, since target is nulled at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.positiveBtn = null;
    target.titleTv = null;
    target.messageTv = null;

    // Detaching the listener stops the view from keeping the dialog reachable through the
    // anonymous listener.
    view2131230785.setOnClickListener(null);
    view2131230785 = null;

    this.target = null;
  }
}
