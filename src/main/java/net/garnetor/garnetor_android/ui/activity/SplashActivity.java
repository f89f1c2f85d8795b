package net.garnetor.garnetor_android.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.ImageView;

import butterknife.ButterKnife;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.ui.BaseActivity;
import net.garnetor.garnetor_android.ui.MainActivity;

/**
 * The first activity that is started after the application is launched. It displays a splash
 * screen for a certain amount of time and then moves on to the next screen.
 */
public class SplashActivity extends BaseActivity {
	private static final String TAG = "SplashActivity";

	private final int SPLASH_DURATION_LONG_MILLIS = 8000;
	private final int SPLASH_DURATION_MILLIS = 1000;
	private long startTimeMillis;
	/**
	 * Key for the time left on the splash, so a recreated activity waits only the remainder.
	 */
	private String REMAINING_SPLASH_TIME_KEY = "remaining_splash_time_key";
	private long mSplashDuration;

	/**
	 * Static, so it is replaced by each new instance in onCreate; onDestroy removes the callback
	 * from whichever handler is current.
	 */
	private static Handler mHandler;

	private Dialog mPrivacyPolicyDialog;

	ImageView backgroundIv;

	ImageView cradleLogo;

	private void gotoNextActivity() {
		// An earlier completed intro goes straight to MainActivity, reusing an existing instance
		// through SINGLE_TOP and CLEAR_TOP.
		if (mConfig.hasIntroBeenCompleted()) {
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

		} else {
			cradleLogo = findViewById(R.id.cradle_logo);

			Intent i = new Intent(this, IntroActivity.class);
			// The shared cradle logo animates into the intro screen; the name given must match the
			// transition name used there.
			ContextCompat.startActivity(this, i,
					ActivityOptionsCompat.makeSceneTransitionAnimation(this, cradleLogo,
							getString(R.string.tn_cradle_logo)).toBundle());
		}
	}

	private Runnable nextActivityRunnable = new Runnable() {
		@Override
		public void run() {
			// The privacy policy must be accepted before either next screen opens.
			if(!mConfig.hasPrivacyPolicyBeenAccepted()) {
				showPrivacyPolicyDialog();
			} else {
				gotoNextActivity();
			}
		}
	};

	private void showPrivacyPolicyDialog() {
		final Dialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
				.setCancelable(false)
				.setTitle(R.string.privacy_policy_title)
				.setMessage(Html.fromHtml(getString(R.string.privacy_policy_text)))
				.setNegativeButton(R.string.privacy_policy_no_thanks, (dialogInterface, which) ->
						dialogInterface.cancel())
				.setPositiveButton(R.string.privacy_policy_ok, (dialogInterface, which) ->
						handlePrivacyPolicyAccepted())
				.create();

		// The dialog cannot be dismissed by outside taps, so the only cancel path is "no thanks",
		// which closes the app's splash.
		dialog.setOnCancelListener(dialogInterface -> finish());
		mPrivacyPolicyDialog = dialog;
		dialog.show();
	}

	private void handlePrivacyPolicyAccepted() {
		// Stored before navigating so the dialog is not shown again on the next launch.
		mConfig.setHasPrivacyPolicyBeenAccepted(true);
		gotoNextActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		ButterKnife.bind(this);

		backgroundIv = findViewById(R.id.background_iv);

		//Only show the splash for an extended amount of time when the user starts the
		//application the first time.
		mSplashDuration = mConfig.hasAppEverBeenLaunched() ? SPLASH_DURATION_MILLIS : SPLASH_DURATION_LONG_MILLIS;
		// Set right after reading so only the very first launch waits 8000 ms; later launches wait
		// 1000 ms.
		mConfig.setHasAppEverBeenLaunched(true);

		//Get remaining splash screen time from instance state
		if(savedInstanceState != null &&
				savedInstanceState.containsKey(REMAINING_SPLASH_TIME_KEY)) {
			// Overrides the launch duration: e.g. a rotation after 3000 ms of an 8000 ms splash
			// resumes with 5000 ms.
			mSplashDuration = savedInstanceState.getLong(REMAINING_SPLASH_TIME_KEY);
		}

		mHandler = new Handler();
		startTimeMillis = System.currentTimeMillis();
		mHandler.postDelayed(nextActivityRunnable, mSplashDuration);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//If the activity is destroyed before the splash timer has finished, cancel the
		//pending move to the next screen.
		if(System.currentTimeMillis() - startTimeMillis < mSplashDuration) {
			mHandler.removeCallbacks(nextActivityRunnable);
		}
		// A dialog still showing (e.g. on rotation) is closed with its window; the recreated
		// splash shows its own.
		if (mPrivacyPolicyDialog != null) {
			mPrivacyPolicyDialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//Get time that splash has been already displayed and remember to show the remaining time left
		long remainingTime = mSplashDuration - (System.currentTimeMillis()-startTimeMillis);
		outState.putLong(REMAINING_SPLASH_TIME_KEY, remainingTime);
	}

	@Override public boolean interceptsEvents() {
		return false;
	}
}
