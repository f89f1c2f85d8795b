/*
 * Adds a negative button to the alert and requires a label for it. Neither button handler does
 * anything here beyond failing while debugging, so a subclass must override both and dismiss the
 * dialog itself.
 */
package net.garnetor.garnetor_android.ui.dialog.alert;

import android.os.Bundle;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;

public class AlertDialogPosNeg extends AlertDialogPos {
  // ===============================================================
  // Fields
  // ===============================================================
  @BindView(R.id.btn_negative) protected Button negativeBtn;

  /**
   * Replaces the parent's dismiss; with debugging off, a tap does nothing and the dialog stays
   * open.
   */
  @Override
  @OnClick(R.id.btn_positive)
  public void onPositiveClicked() {
    if (Config.isDebugging()) {
      throw new IllegalStateException("This method should be overriden!");
    }
  }

  @OnClick(R.id.btn_negative)
  public void onNegativeClicked() {
    if (Config.isDebugging()) {
      throw new IllegalStateException("This method should be overriden!");
    }
  }

  @Override
  protected void setupTitles() {
    // The parent's checks run first, so a missing title fails before the negative label is
    // checked.
    super.setupTitles();
    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey(KEY_NEGATIVE_BTN_TITLE)) {
      negativeBtn.setText(arguments.getString(KEY_NEGATIVE_BTN_TITLE));
    } else if (Config.isDebugging()) {
      throw new IllegalStateException("Alert dialog does not have all required arguments!");
    }
  }

  // ===============================================================
  // Methods for/from SuperClass/Interfaces
  // ===============================================================
  @Override
  public int layout() {
    // This layout must contain btn_negative as well as every view the parent binds.
    return R.layout.dialog_alert_pos_neg;
  }
}
