/*
 * A one-button dialog built the same way as AlertDialogPos. It inflates the same dialog_alert_pos
 * layout, fills the title, message and button label from arguments stored under the same KEY_
 * names, and dismisses on the positive tap. Its onCreate and onDestroy only call up to BaseDialog,
 * so EventBus handling and argument loading work exactly as they do there.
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

public class ProgressDialog extends BaseDialog {
  // ===============================================================
  // Constants
  // ===============================================================
  public static final String TAG = "ProgressDialog";

  // ===============================================================
  // Fields
  // ===============================================================
  private BaseActivity mActivity;
  @BindView(R.id.title_tv) TextView titleTv;
  @BindView(R.id.btn_positive) Button positiveBtn;
  @BindView(R.id.message_tv) TextView messageTv;
  protected final String KEY_TITLE = "key_title";
  protected final String KEY_MESSAGE = "key_message";
  protected final String KEY_POSITIVE_BTN_TITLE = "key_positive_btn_title";
  protected final String KEY_NEGATIVE_BTN_TITLE = "key_negative_btn_title";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mActivity = (BaseActivity) getActivity();
    View view = inflater.inflate(layout(), container, false);
    ButterKnife.bind(this, view);
    // setupTitles runs after bind because it writes into the bound views.
    setupTitles();
    return view;
  }

  protected void setupTitles() {
    Bundle arguments = getArguments();

    // The title and button label must both be present; the message may be absent, in which case it
    // shows as empty.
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
    // Only closes the dialog; nothing else is reported to the host.
    dismiss();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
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
