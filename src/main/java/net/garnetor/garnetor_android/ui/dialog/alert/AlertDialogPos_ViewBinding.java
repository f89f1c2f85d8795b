/*
 * Binds an AlertDialogPos to its view. The positive button is stored in positiveBtn and its
 * debounced clicks call onPositiveClicked, while title_tv and message_tv fill titleTv and
 * messageTv. Each lookup throws IllegalStateException when a view is missing or of the wrong type.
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

public class AlertDialogPos_ViewBinding<T extends AlertDialogPos> implements Unbinder {
  /**
   * Protected so that a subclass binding can reach the target in its own constructor and unbind.
   */
  protected T target;

  private View view2131230785;

  @UiThread
  public AlertDialogPos_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_positive, "field 'positiveBtn' and method 'onPositiveClicked'");
    target.positiveBtn = Utils.castView(view, R.id.btn_positive, "field 'positiveBtn'", Button.class);
    // Kept only so that unbind can remove the click listener.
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
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.positiveBtn = null;
    target.titleTv = null;
    target.messageTv = null;

    view2131230785.setOnClickListener(null);
    view2131230785 = null;

    // Nulled last, so calling unbind again throws at the guard.
    this.target = null;
  }
}
