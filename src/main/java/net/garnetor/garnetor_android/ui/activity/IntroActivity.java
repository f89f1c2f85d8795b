/*
 * Runs a two-page introduction and then hands off to MainActivity. onCreate binds the views, fills
 * a ViewPager from IntroPagerAdapter and lets PageChangeListener keep mCurrentItem and the
 * Previous, Skip and Next/Finish buttons in step with the page. Finishing or skipping marks the
 * intro completed and, if storage read access is missing, requests it first.
 * onRequestPermissionsResult then sets mPermissionsResultDelivered, which is saved across
 * recreation, and the following onResume launches MainActivity in a fresh task.
 */
package net.garnetor.garnetor_android.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.ui.BaseActivity;
import net.garnetor.garnetor_android.ui.MainActivity;
import net.garnetor.garnetor_android.ui.fragment.intro.Intro1Fragment;
import net.garnetor.garnetor_android.ui.fragment.intro.Intro2Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Activity that displays two introductory screens in a pager.
 *
 * <p>The bottom of the screen first shows a "Read more" bar. Once it is clicked or the
 * first fragment is scrolled, it is swapped with a bar that contains buttons to go
 * back, forward or skip the introduction.</p>
 */
public class IntroActivity extends BaseActivity implements Intro1Fragment.InteractionListener {
	private static final String TAG = "IntroActivity";

	private IntroPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;

	@BindView(R.id.bottom_layout_read_more) LinearLayout mBottomLayoutReadMore;
	@BindView(R.id.bottom_layout_next) LinearLayout mBottomLayoutNext;
	@BindView(R.id.btn_previous) Button mPreviousBtn;
	@BindView(R.id.btn_next) Button mNextBtn;
	@BindView(R.id.btn_skip) Button mSkipBtn;

	/**
	 * Index of the page on screen, 0 or 1; only PageChangeListener writes it, and the button
	 * handlers read it.
	 */
	private int mCurrentItem;
	/**
	 * Set when any permission result arrives, granted or not; onResume reads it to move on to
	 * MainActivity.
	 */
	private boolean mPermissionsResultDelivered = false;

	/**
	 * IntroActivity_ViewBinding ties this to the bottom_layout_read_more click; EventBus
	 * subscribers are told of the click before the bottom bars are swapped.
	 */
	@OnClick void onReadMoreLayoutClicked() {
		EventBus.getDefault().post(new Event.ReadMoreClickedInIntro());
		hideReadMoreShowNextLayout();
	}

	@OnClick void onNextBtnClicked(){
		// On page 0 Next pages forward; on page 1 the button reads Finish and leaves the intro.
		if (mCurrentItem == 0) {
			mViewPager.setCurrentItem(1);
		} else if (mCurrentItem == 1) {
			startMainActivity();
		}
	}

	private void startMainActivity() {
		// Completion is stored before the permission check, so the intro counts as done even when
		// the request dialog is shown next.
		mConfig.setIntroHasBeenCompleted(true);

		if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// This branch does not launch MainActivity itself; the flow continues through
			// onRequestPermissionsResult and then onResume.
			requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.to_read_phone_storage,
					R.string.to_have_your_photos_scanned, 2);
		} else {
			doStartMainActivity();
		}
	}

	private void doStartMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK with CLEAR_TASK removes this activity and everything under it from the task, so
		// Back from MainActivity cannot return to the intro.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@OnClick void onPreviousBtnClicked(){
		// Previous is hidden on page 0, and this check also ignores a click there.
		if (mCurrentItem == 1) {
			mViewPager.setCurrentItem(0);
		}
	}

	@OnClick void onSkipBtnClicked(){
		startMainActivity();
	}

	/**
	 * Hides the "Read more" layout and displays the next layout at the bottom.
	 */
	private void hideReadMoreShowNextLayout() {
		mBottomLayoutReadMore.setVisibility(View.GONE);
		mBottomLayoutNext.setVisibility(View.VISIBLE);
	}


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);

		ButterKnife.bind(this);

		//Restore state variables
		if(savedInstanceState != null) {
			// Keeps a result that arrived before a recreation, so the next onResume still moves
			// on.
			mPermissionsResultDelivered = savedInstanceState.getBoolean("key_permissions_result_delivered", false);
		}

		// Instantiate a ViewPager and a PagerAdapter.
		mPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
		mViewPager = findViewById(R.id.view_pager);
		mViewPager.setAdapter(mPagerAdapter);

		PageChangeListener pageChangeListener = new PageChangeListener();
		mViewPager.addOnPageChangeListener(pageChangeListener);

		mCurrentItem = 0;
		// ViewPager does not report the starting page to its listeners, so the listener is called
		// by hand to set the buttons for page 0.
		pageChangeListener.onPageSelected(mCurrentItem);
	}

	class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			mCurrentItem = position;
			// Page 0 hides Previous; page 1 hides Skip and labels Next as Finish. INVISIBLE keeps
			// each button's space, so the bar does not reflow.
			mPreviousBtn.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			mSkipBtn.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);
			mNextBtn.setText(getString(position == 1 ? R.string.finish : R.string.next));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//Once the permissions result has been delivered, resume with main activity
		if(mPermissionsResultDelivered) {
			doStartMainActivity();
		}
	}

	@Override
	public void onFirstScrollInFragment() {
		// The check makes the swap happen only once; later scrolls leave the bars as they are.
		if (mBottomLayoutReadMore.getVisibility() == View.VISIBLE) {
			hideReadMoreShowNextLayout();
		}
	}

	class IntroPagerAdapter extends FragmentPagerAdapter {

		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch(position) {
				case 0: return Intro1Fragment.newInstance();
				case 1: return Intro2Fragment.newInstance();
			}

			// getCount returns 2, so the pager asks only for 0 or 1; any other index ends here.
			throw new IllegalArgumentException("Unknown fragment identifier in pager: "+position);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Same key that onCreate reads back.
		outState.putBoolean("key_permissions_result_delivered", mPermissionsResultDelivered);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		//Record that the permissions result was received so that onResume() continues
		//with the main activity.
		mPermissionsResultDelivered = true;
	}

	@Override public boolean interceptsEvents() {
		return false;
	}


}
