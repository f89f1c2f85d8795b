/*
 * A one-button alert with a title, a message and a positive button whose label comes from the
 * arguments; tapping the button dismisses the dialog. After inflating and binding its layout, it
 * fills these texts from the arguments, which callers must store under the KEY_ names.
 */
package net.garnetor.garnetor_android.ui.dialog.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.ui.BaseActivity;
import net.garnetor.garnetor_android.ui.dialog.BaseDialog;

public class AlertDialogPos extends BaseDialog {
  // ===============================================================
  // Constants
  // ===============================================================
  public static final String TAG = "AlertDialogPos";

  // ===============================================================
  // Fields
  // ===============================================================
  private BaseActivity mActivity;
  @BindView(R.id.title_tv) TextView titleTv;
  @BindView(R.id.btn_positive) Button positiveBtn;
  @BindView(R.id.message_tv) TextView messageTv;
  /**
   * These are the argument keys; only AlertDialogPosNeg reads KEY_NEGATIVE_BTN_TITLE.
   */
  protected final String KEY_TITLE = "key_title";
  protected final String KEY_MESSAGE = "key_message";
  protected final String KEY_POSITIVE_BTN_TITLE = "key_positive_btn_title";
  protected final String KEY_NEGATIVE_BTN_TITLE = "key_negative_btn_title";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mActivity = (BaseActivity) getActivity();
    View view = inflater.inflate(layout(), container, false);
    ButterKnife.bind(this, view);
    // The texts are set only after bind, because setupTitles writes into the bound views.
    setupTitles();
    return view;
  }

  protected void setupTitles() {
    Bundle arguments = getArguments();

    // The title and button label are required. The message is optional: a missing one gives null,
    // which a TextView shows as empty text.
    if (arguments != null && arguments.containsKey(KEY_TITLE) && arguments.containsKey(KEY_POSITIVE_BTN_TITLE)) {
      titleTv.setText(arguments.getString(KEY_TITLE));
      positiveBtn.setText(arguments.getString(KEY_POSITIVE_BTN_TITLE));
      messageTv.setText(arguments.getString(KEY_MESSAGE));
    } else if (Config.isDebugging()) {
      throw new IllegalStateException("Alert dialog does not have all required arguments!");
    }
  }

  @OnClick(R.id.btn_positive)
  public void onPositiveClicked() {
    dismiss();
  }

  @Override
  public boolean interceptsEvents() {
    // False, so no EventBus registration is made for this dialog.
    return false;
  }

  @Override
  public int layout() {
    return R.layout.dialog_alert_pos;
  }

}
