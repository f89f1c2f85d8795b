/*
 * Extends the parent binding with the negative button. The parent constructor first binds the
 * title, message and positive button, then this one binds btn_negative to negativeBtn and
 * onNegativeClicked.
 */
package net.garnetor.garnetor_android.ui.dialog.alert;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.garnetor.garnetor_android.R;

public class AlertDialogPosNeg_ViewBinding<T extends AlertDialogPosNeg> extends AlertDialogPos_ViewBinding<T> {
  private View view2131230782;

  private View view2131230785;

  @UiThread
  public AlertDialogPosNeg_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    view = Utils.findRequiredView(source, R.id.btn_negative, "field 'negativeBtn' and method 'onNegativeClicked'");
    target.negativeBtn = Utils.castView(view, R.id.btn_negative, "field 'negativeBtn'", Button.class);
    view2131230782 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNegativeClicked();
      }
    });
    // The parent constructor already put a listener on this view; setting one again replaces it,
    // and both call onPositiveClicked, which dispatches to the subclass override.
    view = Utils.findRequiredView(source, R.id.btn_positive, "method 'onPositiveClicked'");
    view2131230785 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPositiveClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // This class clears its own field and listeners first, and super.unbind runs last; super
    // clears the shared fields and nulls target, which marks the whole chain as unbound.
    target.negativeBtn = null;

    view2131230782.setOnClickListener(null);
    view2131230782 = null;
    view2131230785.setOnClickListener(null);
    view2131230785 = null;

    super.unbind();
  }
}
