/*
 * Builds a permission-request dialog from a custom two-button layout rather than from the
 * builder's own buttons. The message names the feature through a formatted string resource. The
 * positive button runs the caller's listener and then dismisses the dialog, and the negative
 * button only dismisses it.
 */
package net.garnetor.garnetor_android.misc.util.visual;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garnetor.garnetor_android.R;

public class UIHelper {
	private static final String TAG = "UIHelper";

	/**
	 * Returns the dialog without showing it, so the caller must call show. positiveListener must
	 * not be null, or a click on the positive button throws.
	 */
	public static AlertDialog createRequestPermissionDialog(Activity activity, int featureNameRes, int extraRes, final View.OnClickListener positiveListener) {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_alert_pos_neg, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        
        // The dialog is created before the click listeners are set so that both handlers can
        // capture it and dismiss it.
        final AlertDialog dialog = builder.create();
        
        Button btnPos = view.findViewById(R.id.btn_positive);
        Button btnNeg = view.findViewById(R.id.btn_negative);
        TextView titleTv = view.findViewById(R.id.title_tv);
        TextView messageTv = view.findViewById(R.id.message_tv);
        
        titleTv.setText(R.string.permission_required);
        messageTv.setText(String.format(activity.getString(R.string.you_need_to_allow_access_X_to_use_this_feature), activity.getString(featureNameRes)));
        
        btnPos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller's listener runs before dismiss, so the dialog is still open while the
				// listener executes.
				positiveListener.onClick(v);
				dialog.dismiss();
			}
		});
        btnNeg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        return dialog;
	}
}
