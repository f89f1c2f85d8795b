/*
 * Hosts the app's two pages, a photo list shown by PhotosFragment (page 0) and a live camera scan
 * shown by ScreenFragment (page 1), and swaps them in one container through setPage while keeping
 * the toolbar, floating buttons, bottom buttons and drawer in step with mCurrentPage. Between
 * onStart and onStop it binds to PhotoSearchIntentService and listens for its local broadcasts,
 * turning scan progress, finish, cancel and upload results into progress-bar updates and fragment
 * refreshes. Read, write and camera permissions gate most actions: without read access the drawer
 * is locked and the toolbar hidden, and a live-scan request that needs a permission prompt is
 * remembered and completed in onResume. A Timer ticking once a second feeds a main-looper Handler
 * that counts down the entering-live-scan notice before its confirm button unlocks.
 */
package net.garnetor.garnetor_android.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.background.PhotoSearchIntentService;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.misc.EventBus;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.activity.IntroActivity;
import net.garnetor.garnetor_android.ui.dialog.UploadDialog;
import net.garnetor.garnetor_android.ui.fragment.PhotosFragment;
import net.garnetor.garnetor_android.ui.fragment.livescan.ScreenFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is itself the ServiceConnection handed to bindService and unbindService, the
 * drawer's item listener, and the callback target for UploadDialog and PhotosFragment.
 */
public class MainActivity extends BaseActivity
    implements ServiceConnection, NavigationView.OnNavigationItemSelectedListener,
    UploadDialog.InteractionListener, PhotosFragment.InteractionListener {

  private static final String TAG = "MainActivity";


  /**
   * All views below are filled by ButterKnife.bind in onCreate and stay null until then, so
   * nothing may touch them earlier.
   */
  @BindView(R.id.coordinator_layout) CoordinatorLayout mCoordinatorLayout;
  @BindView(R.id.progress_bar_layout) FrameLayout mProgressBarLayout;
  @BindView(R.id.progress_bar) ProgressBar mProgressBar;
  @BindView(R.id.progress_bar_tv) TextView mProgressBarTv;
  @BindView(R.id.middle_toolbar_layout) LinearLayout mMiddleToolbarLayout;
  @BindView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
  @BindView(R.id.sun_tv) TextView mSunTv;
  @BindView(R.id.sun_iv) ImageView mSunIv;
  @BindView(R.id.toolbar_progress_bar) ProgressBar mToolbarProgressBar;
  @BindView(R.id.btn_photo_scan) Button mBtnPhotoScan;
  @BindView(R.id.btn_live_scan) Button mBtnLiveScan;
  @BindView(R.id.nav_view) NavigationView mNavigationView;
  @BindView(R.id.bottom_layout) LinearLayout mBottomLayout;
  @BindView(R.id.fab_toggle_suspicious) FloatingActionButton mFabToggleSuspicious;
  @BindView(R.id.fab_face_eye) FloatingActionButton mFabFaceEye;
  @BindView(R.id.fab_flash) FloatingActionButton mFabFlash;
  @BindView(R.id.fab_switch_camera) FloatingActionButton mFabSwitchCamera;
  @BindView(R.id.top_fabs_layout) LinearLayout mTopFabsLayout;
  @BindView(R.id.fragment_container) FrameLayout mFragmentContainer;
  @BindView(R.id.fab_toggle_suspicious_anchor) View mFabToggleSuspiciousAnchor;

  @BindView(R.id.app_bar_layout) AppBarLayout mAppBarLayout;
  @BindView(R.id.collapsing_toolbar_layout)
  CollapsingToolbarLayout mCollapsingToolbarLayout;


  /**
   * Only the button leading to the other page is active: on page 1 the photo-scan button is
   * enabled at full opacity and the live-scan button is dimmed to 0.4, and on page 0 the reverse,
   * so the current page's button cannot be pressed.
   */
  private void updateBottomButtons() {
    mBtnPhotoScan.setEnabled(mCurrentPage == 1);
    mBtnPhotoScan.setAlpha(mCurrentPage == 1 ? 1f : 0.4f);
    mBtnLiveScan.setEnabled(mCurrentPage == 0);
    mBtnLiveScan.setAlpha(mCurrentPage == 0 ? 1f : 0.4f);
  }

  /**
   * Matched in onRequestPermissionsResult to recognise the camera and write request made by
   * setPage(1).
   */
  private static final int REQUEST_CODE_PERMISSIONS_ACCESSING_LIVE_SCAN_FEATURE = 1;

  private final static String KEY_CURRENT_PAGE = "key_current_page";
  private final static String KEY_OPEN_LIVE_SCAN_REQUESTED = "key_open_live_scan_requested";
  /**
   * -1 means no page chosen yet; updateCurrentPage turns it into 0 on first creation, and after
   * that setPage only ever stores 0 (photos) or 1 (live scan).
   */
  private int mCurrentPage = -1;
  /**
   * Set when setPage(1) has to ask for camera and write permissions; onResume, which runs again
   * once the prompt closes, opens the live scan if both were granted and then clears the flag.
   */
  private boolean mOpenLiveScanRequested;

  DB db;
  PhotoLibrary mPhotoLibrary;

  private Handler mHandler;

  /**
   * Null until onServiceConnected and again after onServiceDisconnected, so every use checks for
   * null first.
   */
  private PhotoSearchIntentService mSearchService;

  /**
   * Only one countdown timer exists at a time; startDismissalDelayCountdown cancels the previous
   * one and onPause stops it.
   */
  private Timer mDialogDismissalDelayTimer;
  private boolean mDismissalDelayInProgress;
  /**
   * Seconds the entering-live-scan notice has been counted down; it is written to and read back
   * from the saved instance state so the countdown resumes after recreation instead of restarting
   * from 0.
   */
  private int mDialogShownSec;
  /**
   * Non-null only while the entering-live-scan notice is open; the Handler updates its positive
   * button each tick and the button's click clears it.
   */
  private AlertDialog mEnteringLiveScanDialog;


  /**
   * The camera FAB clicks are forwarded to ScreenFragment together with the FAB itself so the
   * fragment can restyle it; when no fragment with that tag is found the click is ignored.
   */
  @OnClick void onFabFaceEyeClicked() {
    ScreenFragment screenFragment = getScreenFragment();
    if (screenFragment != null) {
      screenFragment.onFabFaceEyeClicked(mFabFaceEye);
    }
  }

  @OnClick void onFabFlashClicked() {
    ScreenFragment screenFragment = getScreenFragment();
    if (screenFragment != null) {
      screenFragment.onFabFlashClicked(mFabFlash);
    }
  }

  @OnClick void onFabSwitchCameraClicked() {
    ScreenFragment screenFragment = getScreenFragment();
    if (screenFragment != null) {
      screenFragment.onFabSwitchCameraClicked(mFabSwitchCamera);
    }
  }

  /**
   * Switches to the photo page only if it is not already shown, avoiding a needless fragment
   * replace.
   */
  @OnClick void onPhotoScanClicked() {
    if (mCurrentPage != 0) {
      setPage(0);
    }
  }

  @OnClick void onLiveScanClicked() {
    if (mCurrentPage != 1) {
      setPage(1);
    }
  }

  /**
   * The local flag is cleared at once instead of waiting for the ACTION_SEARCH_CANCELLED
   * broadcast, which clears it again when it arrives.
   */
  @OnClick void onCancelScanBtnClicked() {
    if (mSearchService != null)
      mSearchService.cancelSearch();
    mIsScanning = false;
    updateScanProgressLabels(mIsScanning);
  }

  /**
   * Returns silently without read permission; otherwise it toasts when there is nothing new,
   * refuses to start a second user scan while one runs, or starts a full user scan (the false is
   * its reportAll).
   */
  @OnClick void onScanNewPhotosClicked() {
    if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      return;
    }
    List<Integer> unscannedIds = mPhotoLibrary.getUnscannedPhotoIDs(this);
    if (unscannedIds.isEmpty()) {
      Toast.makeText(this, R.string.no_new_photos_to_scan,
          Toast.LENGTH_LONG).show();
    } else if (mSearchService != null && mSearchService.isFullScanInitiatedByUserInProgress()) {
      Config.throwIfDebugging("Scan was in progress when attempted to run another one!");
    } else {
      startSearchAllUnscannedPhotos(false);
    }
  }

  /**
   * Flips the stored "suspicious only" setting, tints the FAB accent when on and gray when off,
   * saves it, refreshes the photo list and toasts the new mode; onSuspiciousPhotosChanged reuses
   * it to leave the mode.
   */
  @OnClick void onToggleSuspiciousClicked() {
    // toggle the value
    boolean suspiciousOnly = !mConfig.isShowingSuspiciousOnly();

    // color FAB accordingly
    ColorStateList fabBg = suspiciousOnly ? toColorStateList(R.color.colorAccent) :
        toColorStateList(R.color.gray);
    mFabToggleSuspicious.setBackgroundTintList(fabBg);

    // save new value
    mConfig.setShowSuspiciousOnly(suspiciousOnly);

    // update photos
    PhotosFragment photosFragment = getPhotosFragment();
    if (photosFragment != null) {
      photosFragment.updatePhotos(suspiciousOnly);
    }

    // show a toast
    int toastRes = suspiciousOnly ? R.string.showing_suspicious_photos_only :
        R.string.showing_all_photos;
    Toast.makeText(this, toastRes, Toast.LENGTH_SHORT).show();
  }

  /**
   * Resolves the color resource against the application context and wraps it in a single-color
   * list, the form setBackgroundTintList needs.
   */
  private ColorStateList toColorStateList(@ColorRes int colorRes) {
    Context ctx = Application.getAppContext();
    @ColorInt int color = ContextCompat.getColor(ctx, colorRes);
    return ColorStateList.valueOf(color);
  }

  /**
   * Returns null when no fragment with the tag is in the manager, for example while the live scan
   * page replaced it; the cast relies on that tag being used only by PhotosFragment.
   */
  private PhotosFragment getPhotosFragment() {
    Fragment fragment = mFragmentManager.findFragmentByTag(PhotosFragment.TAG);
    return fragment == null ? null : (PhotosFragment) fragment;
  }

  /**
   * Same lookup as getPhotosFragment for the live scan fragment; null while the photo page is
   * shown.
   */
  private ScreenFragment getScreenFragment() {
    Fragment fragment = mFragmentManager.findFragmentByTag(ScreenFragment.TAG);
    return fragment == null ? null : (ScreenFragment) fragment;
  }

  /**
   * Registered through LocalBroadcastManager only between onStart and onStop, so it runs on the
   * main thread and may update views directly.
   */
  private final BroadcastReceiver mSearchUpdateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      boolean isFullScan = intent.getBooleanExtra("net.garnetor.garnetor_android.service.EXTRA_IS_FULL_SCAN", false);
      boolean isScanInitiatedByUser = intent.getBooleanExtra("net.garnetor.garnetor_android.service.EXTRA_INITIATED_BY_USER", false);

      int[] imageIdList = intent.getIntArrayExtra("net.garnetor.garnetor_android.service.EXTRA_IMAGE_ID_LIST");
      // A missing id list counts as 0; the count is used only in the finish log line.
      int count = imageIdList == null ? 0 : imageIdList.length;

      if ("net.garnetor.garnetor_android.service.ACTION_SEARCH_PROGRESS".equals(action)) {
        int latestScannedImageId =
            intent.getIntExtra("net.garnetor.garnetor_android.service.EXTRA_LATEST_SCANNED_ID", -1);
        int stateLatestImageWasScannedAs =
            intent.getIntExtra("net.garnetor.garnetor_android.service.EXTRA_LATEST_SCANNED_STATE", -1);

        int numScannedSoFar = intent.getIntExtra("net.garnetor.garnetor_android.service.EXTRA_SEARCH_PROGRESS_NUM_PROCESSED", 0);
        int numLeft = intent.getIntExtra("net.garnetor.garnetor_android.service.EXTRA_SEARCH_PROGRESS_NUM_REMAINING", 0);
        // The total is rebuilt from the two reported parts, e.g. 3 processed and 7 remaining give
        // 10.
        int totalNumToScan = numScannedSoFar + numLeft;
        Log.i(TAG, "search progress happened: " + numScannedSoFar + "/" +  totalNumToScan +
            ", isFullScan: " + isFullScan +
            ", initByUser: " + isScanInitiatedByUser);

        /* update progress bar */
        if (isFullScan && isScanInitiatedByUser && numLeft > 0) {
          // The float cast avoids integer division: 3 of 10 gives 0.3 * 100 = 30, whereas int
          // arithmetic would give 0 until the scan ends.
          int progress = (int) (((float) numScannedSoFar / totalNumToScan) * 100);

          // The animated setProgress overload only exists from Android N, so older devices get the
          // plain call.
          if (Util.isNOrHigher()) {
            mProgressBar.setProgress(progress, true);
          } else {
            mProgressBar.setProgress(progress);
          }

          mProgressBarTv.setText(String.format(getString(R.string.scanned_X_photos_of_Y),
              numScannedSoFar, totalNumToScan));
        }

        /* notify PhotosFragment if exists */
        PhotosFragment photosFragment = getPhotosFragment();
        // An id of 0 or the -1 default, or an unknown state of -1, carries no photo to update, so
        // the fragment is only told about real results.
        if (photosFragment != null && latestScannedImageId != 0) {
          if (latestScannedImageId != -1 && stateLatestImageWasScannedAs != -1) {  // -1 means unknown scanned state
            photosFragment.notifyPhotoStateChanged(
                latestScannedImageId,
                stateLatestImageWasScannedAs);
          }
        }
      } else if ("net.garnetor.garnetor_android.service.ACTION_SEARCH_FINISHED".equals(action)) {
        // Only a user-started full scan owns the scanning labels, so background or partial scans
        // finishing leave them untouched.
        if (isFullScan && isScanInitiatedByUser) {
          mIsScanning = false;
          updateScanProgressLabels(mIsScanning);
        }
        Log.i(TAG, "search FINISHED !!! count: " + count + ", " +
            "isFullScan: " + isFullScan + ", " +
            "initByUser: " + isScanInitiatedByUser);

        // Any finished search, user-started or not, reloads the photo list if it is shown.
        PhotosFragment photosFragment = getPhotosFragment();
        if (photosFragment != null) {
          photosFragment.notifyPhotosChanged();
        }
      } else if ("net.garnetor.garnetor_android.service.ACTION_SEARCH_CANCELLED".equals(action)) {
        mIsScanning = false;
        updateScanProgressLabels(mIsScanning);
      } else if ("net.garnetor.garnetor_android.service.ACTION_UPLOAD_FINISHED".equals(action)) {
        // A missing success extra defaults to false, which shows the failure toast.
        boolean ok = intent.getBooleanExtra("net.garnetor.garnetor_android.service.EXTRA_FINISHED_SUCCESSFULLY", false);
        Toast.makeText(
            MainActivity.this,
            ok ? R.string.photos_successfully_uploaded : R.string.upload_failed,
            Toast.LENGTH_SHORT).show();
        // Only a successful upload changes what the list shows, so a failure skips the refresh.
        if (ok) {
          // The uploaded photos also leave the drawer's upload entry.
          doPermissionSensitiveLoad();
          PhotosFragment photosFragment = getPhotosFragment();
          if (photosFragment != null) {
            photosFragment.notifyPhotosChanged();
          }
        }
      }
    }
  };

  /**
   * mAttemptingToBind stops a second bindService call while one is still pending;
   * onServiceConnected resets it.
   */
  public void bindSearchService() {
    Intent intent = new Intent(this, PhotoSearchIntentService.class);
    if (!mAttemptingToBind) {
      mAttemptingToBind = true;
      bindService(intent, this, Context.BIND_AUTO_CREATE);
    } else Log.i(TAG, "Service binding request ignored - Already attempting to bind");
  }

  /**
   * Always clears the pending flag, and calls unbindService when a connection arrived or a bind
   * is still pending, since unbinding a connection that was never bound is not allowed.
   */
  public void unbindSearchService() {
    if (mIsSearchServiceBound || mAttemptingToBind) {
      unbindService(this);
      mIsSearchServiceBound = false;
    } else Log.i(TAG, "Can not unbind service - No service is bound");
    mAttemptingToBind = false;
  }

  /**
   * Undoes exactly what onStart set up, so no broadcasts or service callbacks reach the activity
   * while it is stopped.
   */
  @Override protected void onStop() {
    super.onStop();

    // stop listening to search updates
    LocalBroadcastManager.getInstance(this)
        .unregisterReceiver(mSearchUpdateReceiver);

    unbindSearchService();
  }



  /**
   * The Handler runs on the main looper because the countdown TimerTask runs on the Timer's own
   * thread and cannot touch views; message 1 carries the elapsed seconds in arg1.
   */
  private void setupHandler() {
    mHandler = new Handler(Looper.getMainLooper()) {
      @Override public void handleMessage(Message message) {
        switch(message.what) {
          case 1:
            if (mEnteringLiveScanDialog != null) {
              Button button = mEnteringLiveScanDialog.getButton(AlertDialog.BUTTON_POSITIVE);
              // Remaining seconds are 10 minus elapsed, e.g. arg1 = 3 shows 7; at 10 or beyond the
              // button unlocks.
              int seconds = 10 - message.arg1;
              if (seconds <= 0) {
                button.setText(getString(R.string.i_understand));
                button.setTextColor(ContextCompat.getColor(MainActivity.this,
                    R.color.colorPrimary));
                button.setEnabled(true);
                // Persisting that the delay was served makes later openings of the notice start
                // with the button already enabled.
                mConfig.setDialogDismissalDelayed(true);
              } else {
                button.setText(
                    String.format(getString(R.string.i_understand_X_sec), seconds));
              }
            }
            break;
        }
      }
    };
  }

  /**
   * Order matters: views are bound first, the Handler exists before any countdown can start,
   * updateCurrentPage picks page 0 on first creation, and mToolbar is found before
   * centerToolbarLayout and setupNavigationDrawer, which both use it.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);

    this.db = DB.getInstance(Application.getAppContext());
    this.mPhotoLibrary = PhotoLibrary.getInstance();

    setupHandler();
    updateCurrentPage();

    // Add Toolbar as ActionBar
    mToolbar = findViewById(R.id.toolbar);
    // The layout listener is attached before the toolbar is laid out so the first layout pass
    // already centers the middle section.
    centerToolbarLayout();
    setSupportActionBar(mToolbar);

    // we don't need the title
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
    }
    setupNavigationDrawer();

    // do not allow screen to lock
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // FABs
    mFabToggleSuspicious.setBackgroundTintList(
        mConfig.isShowingSuspiciousOnly() ?
        toColorStateList(R.color.colorAccent) : toColorStateList(R.color.gray));

    /* don't do permission-sensitive stuff if app is run without permissions */
    if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      // Reading the photo library needs storage access, so the upload entry is only computed when
      // it was granted.
      doPermissionSensitiveLoad();
    }
    updatePermissionSensitiveControlsVisibility();

    // add tab/"page" as the first load starting point
    setPage(mCurrentPage);

    // fix FAB position after this event loop
    fixFabPosition();
  }

  /**
   * Paired with onStop: the receiver is registered and the service bound for the visible lifetime
   * only.
   */
  @Override protected void onStart() {
    super.onStart();

    // listen to updates to keep the progress bar up-to-date
    IntentFilter intentFilter =
        new IntentFilter("net.garnetor.garnetor_android.service.ACTION_SEARCH_PROGRESS");

    intentFilter.addAction("net.garnetor.garnetor_android.service.ACTION_SEARCH_FINISHED");
    intentFilter.addAction("net.garnetor.garnetor_android.service.ACTION_SEARCH_CANCELLED");
    intentFilter.addAction("net.garnetor.garnetor_android.service.ACTION_UPLOAD_FINISHED");

    LocalBroadcastManager.getInstance(this)
        .registerReceiver(mSearchUpdateReceiver, intentFilter);

    bindSearchService();
  }

  /**
   * Some permission needs may have changed while the activity was in background,
   * so check all the permissions and update the necessary controls as needed.
   */
  private void updatePermissionSensitiveControlsVisibility() {
    boolean hasRequiredPermissions = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

    // make the navigation drawer swipeable only if the required permissions are granted
    int drawerLockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    if (hasRequiredPermissions) {
      drawerLockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
    }
    mDrawerLayout.setDrawerLockMode(drawerLockMode);

    // toolbar visible only if the required permissions are granted
    mToolbar = findViewById(R.id.toolbar);
    mToolbar.setVisibility(hasRequiredPermissions ? View.VISIBLE : View.GONE);
  }

  /**
   * The page is derived from whichever fragment the FragmentManager has attached, which after
   * recreation or onRestart may differ from the field; if neither fragment is found the current
   * value is kept.
   */
  private void updateCurrentPage() {
    Fragment screenFragment = getSupportFragmentManager().findFragmentByTag(ScreenFragment.TAG);
    Fragment photosFragment = getSupportFragmentManager().findFragmentByTag(PhotosFragment.TAG);
    if (mCurrentPage == -1) {
      mCurrentPage = 0;
    } else if (screenFragment != null || photosFragment != null) {
      if (screenFragment != null && screenFragment.isAdded()) {
        mCurrentPage = 1;
        setCheckedDrawerItem();
      } else if (photosFragment != null && photosFragment.isAdded()) {
        mCurrentPage = 0;
        setCheckedDrawerItem();
      }
    }
  }

  /**
   * Removing the FAB now and adding it back in a posted Runnable makes the CoordinatorLayout lay
   * it out again after the current layout pass.
   */
  private void fixFabPosition() {
    // remove and then add FAB again
    mCoordinatorLayout.removeView(mFabToggleSuspicious);
    mCoordinatorLayout.post(new Runnable() {
      @Override public void run() {
        mCoordinatorLayout.addView(mFabToggleSuspicious);
      }
    });
  }

  /**
   * Runs after onStart and before onResume; the page, the pending live scan request and the
   * countdown seconds are only restored when the countdown key is present, which
   * onSaveInstanceState always writes.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      String dialogShownSecKey = "key_dialog_dismissal_remaining_millis";
      if (savedInstanceState.containsKey(dialogShownSecKey)) {

        // A missing page key falls back to the photo page.
        mCurrentPage = savedInstanceState.containsKey(KEY_CURRENT_PAGE) ?
            savedInstanceState.getInt(KEY_CURRENT_PAGE) : 0;
        mOpenLiveScanRequested =
            savedInstanceState.containsKey(KEY_OPEN_LIVE_SCAN_REQUESTED) &&
                savedInstanceState.getBoolean(KEY_OPEN_LIVE_SCAN_REQUESTED);

        mDialogShownSec = savedInstanceState.getInt(dialogShownSecKey);
      }
    }
  }

  /**
   * updateCurrentPage runs first so the checks below see the page that is really attached.
   */
  @Override protected void onResume() {
    super.onResume();

    updateCurrentPage();
    boolean hasReadPermission = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

    // Returning to the photo page re-shows its controls and refreshes the upload entry, since
    // photos or permissions may have changed while away.
    if (mCurrentPage == 0 && hasReadPermission) {
      mFabToggleSuspicious.setVisibility(View.VISIBLE);
      mMiddleToolbarLayout.setVisibility(View.VISIBLE);
      doPermissionSensitiveLoad();
    }

    updatePermissionSensitiveControlsVisibility();

    // Completes a live scan request that was waiting on the permission prompt, once both camera
    // and write access are granted.
    if (mOpenLiveScanRequested && hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      setPage(1);
    }

    int eyeModeFabRes = mConfig.isEyeModeOn() ? R.drawable.ic_eye_mode_on :
        R.drawable.ic_eye_mode_off;
    mFabFaceEye.setBackgroundResource(eyeModeFabRes);

    // "mOpenLiveScanRequested" is a one-time thing
    // so reset it to avoid reopening the live scan page on rotation
    mOpenLiveScanRequested = false;

    // start dismissal delay countdown if not in progress and not yet finished
    if (mCurrentPage == 1 && !mDismissalDelayInProgress && !mConfig.wasDialogDismissalDelayed()) {
      startDismissalDelayCountdown();
    }
  }



  @Override protected void onPause() {
    super.onPause();

    // Clearing the flag lets onResume start a new countdown later.
    if (mDialogDismissalDelayTimer != null) {
      mDialogDismissalDelayTimer.cancel();
      mDismissalDelayInProgress = false;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt(KEY_CURRENT_PAGE, mCurrentPage);
    outState.putBoolean(KEY_OPEN_LIVE_SCAN_REQUESTED, mOpenLiveScanRequested);
    outState.putInt("key_dialog_dismissal_remaining_millis", mDialogShownSec);
  }

  /**
   * Clears the fragment's prominent photos on the main thread, then in the background relabels the
   * selected photos, deletes temporary frames and posts PhotosChanged so listeners reload.
   */
  private void saveCheckedImagesAndDiscardUnsaved() {
    Context ctx = Application.getAppContext();
    ScreenFragment screenFragment = getScreenFragment();
    if (screenFragment != null) {
      screenFragment.setMostProminentPhotos(new ArrayList<>());
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {
          // doInBackground runs off the main thread; the screenFragment reference is captured
          // before the page is replaced.
          for (Photo p : screenFragment.getSelectedPhotos()) {
            mPhotoLibrary.updateImageDesc(p.id,
                getString(R.string.cradle_live_scan_perm));
          }
          mPhotoLibrary.deleteTmpFrames(ctx);
          EventBus.getInstance().post(new Event.PhotosChanged());
          return null;
        }
      }.execute();
    } else Config.throwIfDebugging("Screen fragment not found when leaving it!");
  }

  /**
   * Confirms leaving the live scan with unsaved frames; both buttons store the inverse of "don't
   * show again", so a checked box disables the dialog next time.
   */
  private void showLeavingLiveScanDialog(int unsavedPhotosSize) {
    Context ctx = Application.getAppContext();

    LinearLayout layout =
        (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_leaving_live_scan, null);

    CheckBox cb = layout.findViewById(R.id.dont_show_this_again_cb);

    TextView messageTv = layout.findViewById(R.id.message_tv);
    messageTv.setText(
        String.format(getString(R.string.dialog_leaving_live_scan_msg), unsavedPhotosSize));

    TextView titleTv = (TextView) getLayoutInflater().inflate(R.layout.red_dialog_title, null);
    titleTv.setTextColor(ContextCompat.getColor(ctx, R.color.white));
    titleTv.setText(R.string.discard_images);

    AlertDialog dialog =
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
            .setView(layout)
            .setCustomTitle(titleTv)
            .setPositiveButton(
                getString(R.string.discard_and_leave),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface d, int i) {
                    mConfig.setShowUnsavedFramesDialog(!cb.isChecked());
                    saveCheckedImagesAndDiscardUnsaved();
                    // mCurrentPage is still 1 here, so setPage(0) repeats its leaving checks after
                    // the frames were handled.
                    setPage(0);
                    d.dismiss();
                  }
                })
            .setNegativeButton(
                getString(R.string.go_back),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface, int i) {
                    mConfig.setShowUnsavedFramesDialog(!cb.isChecked());
                    dialogInterface.dismiss();
                  }
                })
            .create();
    // The dialog buttons only exist after show, so their colors are set afterwards.
    dialog.show();

    // set the button colors for the dialog
    int positiveBtnTextColor = ContextCompat.getColor(ctx,
        R.color.red_lighter);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(positiveBtnTextColor);

    int negativeBtnTextColor = ContextCompat.getColor(ctx, R.color.dark_gray);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(negativeBtnTextColor);
  }

  /**
   * The notice is not cancelable, so only the positive button closes it; while the delay is
   * unserved that button stays disabled until the countdown ends.
   */
  private void showEnteringLiveScanDialog() {
    Context ctx = Application.getAppContext();

    LinearLayout layout =
        (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_entering_live_scan, null);

    CheckBox cb = layout.findViewById(R.id.dont_show_this_again_cb);

    TextView titleTv = (TextView) getLayoutInflater().inflate(R.layout.red_dialog_title, null);
    titleTv.setTextColor(ContextCompat.getColor(ctx, R.color.white));
    titleTv.setText(R.string.important_please_read);

    AlertDialog dialog =
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
            .setCancelable(false)
            .setView(layout)
            .setCustomTitle(titleTv)
            .setPositiveButton(
                getString(R.string.i_understand),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface, int i) {
                    mConfig.setShowTmpFramesNoticeDialog(!cb.isChecked());
                    mEnteringLiveScanDialog = null;
                    dialogInterface.dismiss();
                  }
                })
            .create();
    // Kept in a field so the Handler can update the button text on each tick.
    mEnteringLiveScanDialog = dialog;
    dialog.show();

    // set the button color for the dialog
    int positiveBtnTextColor = ContextCompat.getColor(ctx, R.color.colorPrimaryDark);
    Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveBtn.setTextColor(positiveBtnTextColor);

    // dismissal of this dialog is delayed by 10 seconds by default
    if (mDialogShownSec < 10 && !mConfig.wasDialogDismissalDelayed()) {
      positiveBtn.setEnabled(false);
      positiveBtn.setText(
          String.format(getString(R.string.i_understand_X_sec), 10 - mDialogShownSec));
      positiveBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray));

      startDismissalDelayCountdown();

    } else {
      positiveBtn.setEnabled(true);
      positiveBtn.setText(getString(R.string.i_understand));
      positiveBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
    }
  }

  /**
   * Resets to the photo page; onResume's updateCurrentPage then switches back to 1 if the live
   * scan fragment is still attached.
   */
  @Override protected void onRestart() {
    super.onRestart();
    mCurrentPage = 0;
  }

  /**
   * Any earlier timer is cancelled so two tasks never increment mDialogShownSec together; the
   * first tick comes after one second, then one per second.
   */
  private void startDismissalDelayCountdown() {
    mDismissalDelayInProgress = true;
    if (mDialogDismissalDelayTimer != null) {
      mDialogDismissalDelayTimer.cancel();
    }

    mDialogDismissalDelayTimer = new Timer();
    mDialogDismissalDelayTimer.schedule(
        new TimerTask() {
          @Override public void run() {
            // cancel only stops future runs, so the tick that finds 10 still increments to 11 and
            // posts it, which the Handler treats as finished.
            if (mDialogShownSec >= 10) {
              cancel();
            }
            ++mDialogShownSec;
            Message message = mHandler.obtainMessage(1);
            message.arg1 = mDialogShownSec;
            message.sendToTarget();
          }
        },
        1000, 1000);
  }

  /* can be called with either 0 or 1 to switch between the tabs */
  private void setPage(int index) {
    switch (index) {
      case 0:
        // The unsaved-frames check only applies when leaving an attached live scan with read
        // permission.
        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
          // live scan page visible
          ScreenFragment screenFragment = getScreenFragment();
          if (screenFragment != null) {
            List<Photo> unsavedPhotos = screenFragment.getUnsavedPhotos();
            if (mCurrentPage == 1) {
              if (unsavedPhotos.size() > 0) {
                // switching from ScreenFragment to PhotosFragment
                if (mConfig.showUnsavedFramesDialog()) {
                  // Returning leaves the page and fragment unchanged; the dialog's positive button
                  // finishes the switch.
                  showLeavingLiveScanDialog(unsavedPhotos.size());

                  // then proceed on dialog button press (call saveUnsaved ...)

                  return;

                } else {
                  // discard unsaved - because dialog was previously OK'd and "don't show again" was checked
                  saveCheckedImagesAndDiscardUnsaved();
                }
              } else {
                // try to discard unsaved frames anyway if no photos are left on the screen
                saveCheckedImagesAndDiscardUnsaved();
              }
            }
          }
        }

        // mCurrentPage must be set before invalidateOptionsMenu and setCheckedDrawerItem below,
        // which both read it.
        mCurrentPage = index;

        mAppBarLayout.setBackgroundResource(R.color.colorPrimary);

        boolean hasReadPermission = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        mFabToggleSuspicious.setVisibility(hasReadPermission ? View.VISIBLE : View.INVISIBLE);
        mMiddleToolbarLayout.setVisibility(hasReadPermission ? View.VISIBLE : View.INVISIBLE);
        mTopFabsLayout.setVisibility(View.GONE);

        PhotosFragment photosFragment = PhotosFragment.newInstance();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // replace removes the live scan fragment, so getScreenFragment returns null from now on.
        fragmentTransaction.replace(R.id.container, photosFragment, PhotosFragment.TAG).commit();

        updateBottomButtons();
        // The menu rebuilt here is chosen from mCurrentPage in onCreateOptionsMenu.
        invalidateOptionsMenu();  // action bar dependent on fragment shown
        setCheckedDrawerItem();

        updateScanProgressLabels(mIsScanning);

        break;
      case 1:
        // Both camera and write access are needed; without them nothing changes on screen and the
        // permission path below runs instead.
        boolean isCameraPermitted = hasPermission(Manifest.permission.CAMERA);
        boolean isWritePermitted = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (isCameraPermitted && isWritePermitted) {
          // The notice is shown on top of the live scan; the page switch continues without waiting
          // for it.
          if (mConfig.showTmpFramesNoticeDialog()) {
            showEnteringLiveScanDialog();
          }

          mCurrentPage = index;

          int eyeModeFabRes = mConfig.isEyeModeOn() ?
              R.drawable.ic_eye_mode_on : R.drawable.ic_eye_mode_off;
          mFabFaceEye.setBackgroundResource(eyeModeFabRes);

          // A transparent app bar lets the camera preview show through behind the toolbar.
          mAppBarLayout.setBackgroundResource(android.R.color.transparent);

          mFabToggleSuspicious.setVisibility(View.INVISIBLE);
          mMiddleToolbarLayout.setVisibility(View.INVISIBLE);
          mTopFabsLayout.setVisibility(View.VISIBLE);

          eyeModeFabRes = mConfig.isEyeModeOn() ?
              R.drawable.ic_eye_mode_on : R.drawable.ic_eye_mode_off;
          mFabFaceEye.setBackgroundResource(eyeModeFabRes);

          ScreenFragment screenFragment = ScreenFragment.newInstance();
          mFragmentManager.beginTransaction()
              .replace(R.id.container, screenFragment, ScreenFragment.TAG)
              .commit();

          updateBottomButtons();
          invalidateOptionsMenu();  // action bar dependent on fragment shown
          setCheckedDrawerItem();

          updateScanProgressLabels(mIsScanning);

        } else {
          // if the user selected "never ask again", display a Toast that says
          //   "You need to allow access to <permission_name> manually in settings"
          if (mConfig.getPermissionNeverAskAgainChecked(Manifest.permission.CAMERA)) {
            String text =
                String.format(
                    getString(R.string.you_need_to_allow_access_X_manually_in_settings_to_use_this_feature),
                    getString(R.string.camera));
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
          } else {
            // Set before requesting, so onResume can open the live scan once the prompt closes
            // with both permissions granted.
            mOpenLiveScanRequested = true;
            String[] permissions = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(MainActivity.this,
                permissions, REQUEST_CODE_PERMISSIONS_ACCESSING_LIVE_SCAN_FEATURE);
          }
        }
        break;
      default:
        Config.throwIfDebugging("Unknown page: " + index);
        break;
    }
  }

  /**
   * Counts saved suspicious photos not yet uploaded; the drawer's upload entry is shown only when
   * the count is above 0, with a title such as "3" photos.
   */
  private void doPermissionSensitiveLoad() {
    // only "suspicious"
    List<Photo> photos = mPhotoLibrary.getSavedSuspiciousPhotos(this);
    photos = UploadedPhoto.filterNotUploaded(db, photos);
    findNavItem(R.id.nav_upload_photos).setVisible(photos.size() > 0);
    findNavItem(R.id.nav_upload_photos).setTitle(
        String.format(getString(R.string.upload_X_photos), photos.size()));
  }

  /**
   * An open drawer consumes the back press; otherwise the default behavior runs.
   */
  @Override public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {

    // The default case reports the unknown page and falls through to the photo menu, so menuLayout
    // is never left at 0.
    int menuLayout = 0;

    switch (mCurrentPage) {
      default:
        Config.throwIfDebugging("Unknown page: " + mCurrentPage);
        // fall through to the photo scan menu
      case 0:
        menuLayout = R.menu.menu_photo_scan;
        break;
      case 1:
        menuLayout = R.menu.menu_live_scan;
        break;
    }

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(menuLayout, menu);

    return true;
  }

  /**
   * With voluntary true and nothing to upload it stays silent; with false it toasts that there
   * is nothing to upload.
   */
  void showUploadDialog(boolean voluntary) {
    List<Photo> photos = mPhotoLibrary.getSavedSuspiciousPhotos(this);
    photos = UploadedPhoto.filterNotUploaded(db, photos);

    if (photos.isEmpty()) {
      if (!voluntary) {
        Toast.makeText(this, getString(R.string.no_suspicious_photos_to_upload),
            Toast.LENGTH_SHORT).show();
      }
    } else {
      UploadDialog uploadDialog = UploadDialog.newInstance(0, 1,
          voluntary, true);
      uploadDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.UploadDialogTheme);
      uploadDialog.show(getSupportFragmentManager(), UploadDialog.TAG);
    }
  }

  /**
   * Without write permission the request is dropped silently; otherwise the dialog opens
   * immediately or a toast says there is nothing new.
   */
  private void onUploadPhotosRequested() {
    // check WRITE_EXTERNAL_STORAGE permission
    if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      return;
    }

    Context ctx = Application.getAppContext();

    // only "suspicious"
    List<Photo> photos = mPhotoLibrary.getSavedSuspiciousPhotos(ctx);
    photos = UploadedPhoto.filterNotUploaded(DB.getInstance(ctx), photos);
    if (!photos.isEmpty()) {
      showUploadDialog(true);
    } else {
      Toast.makeText(ctx, R.string.no_new_suspicious_photos_to_upload, Toast.LENGTH_SHORT).show();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    Context ctx = Application.getAppContext();
    int id = item.getItemId();
    if (id == R.id.action_upload) {
      onUploadPhotosRequested();
    } else if (id == R.id.action_refresh) {
      // notify PhotosFragment if exists
      PhotosFragment photosFragment = getPhotosFragment();
      if (photosFragment != null) {
        photosFragment.notifyPhotosChanged();
        // true is returned only when the refresh reached a fragment; otherwise the item falls
        // through to the checks below and the default handling.
        return true;
      }
    }

    // A separate if rather than an else branch, so it is also reached after the upload item was
    // handled.
    if (item.getItemId() == R.id.action_clear_frames) {
      ScreenFragment screenFragment = getScreenFragment();
      if (screenFragment != null) {
        screenFragment.onClearFramesClicked();
      }
    }

    return super.onOptionsItemSelected(item);
  }


  private ActionBarDrawerToggle mDrawerToggle;
  private Toolbar mToolbar;
  /**
   * Mirrors whether a user-started full scan is running; set when a scan starts, cleared by
   * cancel, finish or cancel broadcasts, and synced from the service on connection.
   */
  private boolean mIsScanning;
  private boolean mAttemptingToBind;
  private boolean mIsSearchServiceBound;

  /**
   * Needs mToolbar already set, since the drawer toggle draws its icon in that toolbar.
   */
  private void setupNavigationDrawer() {
    // Setup Navigation Drawer View
    mDrawerToggle =
        new ActionBarDrawerToggle(
            this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close);
    // Set the drawer toggle as the DrawerListener
    mDrawerLayout.addDrawerListener(mDrawerToggle);
    mDrawerToggle.syncState();

    mNavigationView.setNavigationItemSelectedListener(this);

    CheckBox developerModeCb =
        (CheckBox) findNavItem(R.id.nav_dev_mode).getActionView().findViewById(R.id.cb_dev_mode);
    developerModeCb.setChecked(mConfig.isDeveloperModeOn());
    // Each change is saved first and then applied, so the developer entries and listeners see the
    // new value.
    developerModeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        mConfig.setDeveloperModeOn(isChecked);
        onDeveloperModeChanged(isChecked);
      }
    });

    CheckBox physModeCb = (CheckBox) findNavItem(R.id.nav_phys_mode).getActionView().findViewById(R.id.cb_phys_mode);
    physModeCb.setTextColor(ContextCompat.getColor(Application.getAppContext(), R.color.colorPrimary));
    physModeCb.setChecked(mConfig.isPhysicianModeOn());
    physModeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        mConfig.setPhysicianModeOn(isChecked);
        onPhysicianModeChanged(isChecked);
      }
    });

    // make certain FABs dependent on physician mode
    mFabFaceEye.setVisibility(mConfig.isPhysicianModeOn() ? View.VISIBLE : View.GONE);

    // dev mode "switch" is visible after clicking the version number 7 times
    findNavItem(R.id.nav_dev_mode).setVisible(mConfig.isDeveloperModeCbVisible());
    findNavItem(R.id.nav_dev_mode).setChecked(mConfig.isDeveloperModeOn());
    // The physician mode entry is always hidden and unchecked here, whatever its stored value.
    findNavItem(R.id.nav_phys_mode).setVisible(false);
    findNavItem(R.id.nav_phys_mode).setChecked(false);

    TextView versionTv =
        (TextView) findNavItem(R.id.nav_version).getActionView().findViewById(R.id.tv_version);
    versionTv.setText(String.format(getString(R.string.version_X), "1.4"));

    // Applies the stored developer mode at startup so the developer entries and subscribers match
    // it.
    onDeveloperModeChanged(mConfig.isDeveloperModeOn());
  }

  private void onPhysicianModeChanged(boolean isOn) {
    mFabFaceEye.setVisibility(isOn ? View.VISIBLE : View.GONE);

    // Posted so other screens can react to the mode without a direct reference.
    EventBus.getDefault().post(new Event.PhysicianModeChanged(isOn));
  }

  /**
   * Shows or hides the developer-only drawer entries together and posts the change for other
   * subscribers.
   */
  private void onDeveloperModeChanged(boolean isOn) {
    findNavItem(R.id.nav_wipe_data).setVisible(isOn);
    findNavItem(R.id.nav_export_detection_history).setVisible(isOn);
    findNavItem(R.id.nav_export_debug_log).setVisible(isOn);

    EventBus.getDefault().post(new Event.DeveloperModeChanged(isOn));
  }

  private MenuItem findNavItem(int resId) {
    Menu menu = mNavigationView.getMenu();
    return menu.findItem(resId);
  }

  /**
   * Re-centers on every toolbar layout change, so rotation or width changes keep the middle
   * section centered.
   */
  private void centerToolbarLayout() {
    // keep the middle layout horizontally centered in the toolbar
    View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
          int oldLeft, int oldTop, int oldRight, int oldBottom) {
        double toolbarW = mToolbar.getWidth();
        double layoutW = mMiddleToolbarLayout.getWidth();

        // position x = (toolbar_width / 2 - layout_width / 2)

        float oldX = mMiddleToolbarLayout.getX();
        // Example: a 1080 px toolbar and a 300 px section give x = 540 - 150 = 390, truncated to
        // whole pixels.
        float newX = (int) (toolbarW / 2 - layoutW / 2);

        // Skipping an unchanged position avoids a needless view update inside the layout callback.
        if (oldX != newX) {
          mMiddleToolbarLayout.setX(newX);
        }
      }
    };

    mToolbar.addOnLayoutChangeListener(listener);
  }



  /**
   * An unknown page is reported and falls back to checking the photo scan item.
   */
  public void setCheckedDrawerItem() {
    NavigationView navigationView = findViewById(R.id.nav_view);
    switch (mCurrentPage) {
      default:
        Config.throwIfDebugging("Unknown page: " + mCurrentPage);
        navigationView.setCheckedItem(R.id.nav_photo_scan);
        break;
      case 0:
        navigationView.setCheckedItem(R.id.nav_photo_scan);
        break;
      case 1:
        navigationView.setCheckedItem(R.id.nav_live_scan);
        break;
    }
  }

  /**
   * The View argument is not used; each show method opens its activity with a plain Intent.
   */
  private void showActivity(Class activityClass, View ignored) {
    Intent intent = new Intent(this, activityClass);
    startActivity(intent);
  }

  public void showWhatActivity(View ignored) {
    showActivity(WhatActivity.class, ignored);
  }

  public void showExamplesActivity(View ignored) {
    showActivity(ExamplesActivity.class, ignored);
  }

  public void showHowActivity(View ignored) {
    showActivity(HowActivity.class, ignored);
  }

  public void showBehindActivity(View ignored) {
    showActivity(BehindActivity.class, ignored);
  }

  public void showIntroActivity(View ignored) {
    showActivity(IntroActivity.class, ignored);
  }

  /**
   * Delivered on the main thread, so the upload entry in the drawer can be refreshed whenever
   * photos change.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Event.PhotosChanged event) {
    doPermissionSensitiveLoad();
  }

  // the drawer stays open for the mode toggles, developer actions and the version item
  @Override public boolean onNavigationItemSelected(MenuItem menuItem) {
    int menuItemId = menuItem.getItemId();

    boolean shouldCloseDrawer = true;

    DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

    if (menuItemId == R.id.nav_photo_scan) {
      if (mCurrentPage != 0) {
        setPage(0);
      }
    } else if (menuItemId == R.id.nav_live_scan) {
      if (mCurrentPage != 1) {
        // Without both permissions setPage(1) only asks for them, so the photo scan item stays
        // checked to match the page actually shown.
        if (!hasPermission(Manifest.permission.CAMERA) ||
            !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          mNavigationView.setCheckedItem(R.id.nav_photo_scan);
        }
        setPage(1);
      }
    }
    else if (menuItemId == R.id.nav_upload_photos) {
      onUploadPhotosRequested();
    }
    else {
      NavigationView navigationView = findViewById(R.id.nav_view);
      if (menuItemId == R.id.nav_what) {
        showWhatActivity(navigationView);
      } else if (menuItemId == R.id.nav_examples) {
        showExamplesActivity(navigationView);
      } else if (menuItemId == R.id.nav_how) {
        showHowActivity(navigationView);
      } else if (menuItemId == R.id.nav_behind) {
        showBehindActivity(navigationView);
      } else if (menuItemId == R.id.nav_intro) {
        showIntroActivity(navigationView);
      } else if (menuItemId == R.id.nav_phys_mode || menuItemId == R.id.nav_dev_mode) {
        // do nothing
        shouldCloseDrawer = false;
        // Returns at once so the toggle rows keep the drawer open.
        return true;
      } else if (menuItemId == R.id.nav_wipe_data) {
        // provide null for arguments we are never going to use for deleting cache
        ResultsFactory factory = new ResultsFactory(null, null);
        // The factory is built only to wipe its cache; the returned count goes into the toast.
        int numDeleted = factory.wipeCache();

        if (mSearchService != null) {
          // Notifications are cleared only when the service is bound, since the manager comes from
          // it.
          mSearchService.getNotificationManager().cancelAll();
        }

        Toast.makeText(this,
            String.format(getString(R.string.deleted_X_items_from_cache), numDeleted),
            Toast.LENGTH_SHORT).show();

        // Posting PhotosChanged makes the photo list and the upload entry reload after the wipe.
        EventBus.getDefault().post(new Event.PhotosChanged());
        shouldCloseDrawer = false;
      } else if (menuItemId == R.id.nav_export_detection_history) {
        Util.sendDetectionHistory(this);
        shouldCloseDrawer = false;
      } else if (menuItemId == R.id.nav_export_debug_log) {
        Util.sendDebugLog(this);
        shouldCloseDrawer = false;
      } else if (menuItemId == R.id.nav_version) {
        // After the seventh tap the developer entry becomes visible and is saved as visible, and
        // the count restarts at 0.
        ++mVersionClickedCount;
        if (mVersionClickedCount == 7) {
          // set "developer mode" checkbox visible
          findNavItem(R.id.nav_dev_mode).setVisible(true);
          mConfig.setDeveloperModeCbVisible(true);
          mVersionClickedCount = 0;
        }
        shouldCloseDrawer = false;
      }
    }

    if (shouldCloseDrawer) {
      drawerLayout.closeDrawer(GravityCompat.START);
    }
    return true;
  }

  /**
   * Kept in memory only, so it restarts at 0 when the activity is recreated.
   */
  private int mVersionClickedCount;

  @Override
  protected void onActivityResult(int request, int resultCode, Intent data) {
    super.onActivityResult(request, resultCode, data);
    // For request code 4, every file directly inside exported_logs under the documents directory
    // is deleted.
    if (request == 4) {
      // clear exported logs directory
      File logsDir;
      if (Util.isKitkatOrHigher()) {
        logsDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
      } else {
        logsDir = new File(Environment.getExternalStorageDirectory() + "/Documents");
        // On devices before KitKat the shared Documents folder is created if absent before it is
        // used.
        logsDir.mkdirs();
      }

      File exportedLogsDir = new File(logsDir, "exported_logs");
      if (exportedLogsDir.exists() && exportedLogsDir.canWrite()) {
        // listFiles returns null when the path is not a readable directory, and subfolders are not
        // entered.
        File[] files = exportedLogsDir.listFiles();
        if (files != null) {
          for (final File file : files) {
            file.delete();
          }
        }
      }
    }
  }

  @Override public boolean interceptsEvents() {
    return true;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == REQUEST_CODE_PERMISSIONS_ACCESSING_LIVE_SCAN_FEATURE) {
      // check if user clicked "never ask again"
      if (grantResults.length > 1 && (grantResults[0] != PackageManager.PERMISSION_GRANTED ||
          grantResults[1] != PackageManager.PERMISSION_GRANTED)) {

        // denied
        if (grantResults[0] == PackageManager.PERMISSION_DENIED ||
            grantResults[1] == PackageManager.PERMISSION_DENIED) {
          // A false rationale after a denial means "never ask again" was chosen; only the camera
          // is checked, but the answer is stored for every requested permission.
          boolean neverAskAgainChecked = !ActivityCompat.shouldShowRequestPermissionRationale(
              this, Manifest.permission.CAMERA);
          mConfig.setPermissionNeverAskAgainChecked(permissions, neverAskAgainChecked);
        }
      }
    }
  }

  /**
   * When the suspicious list becomes empty while filtering by it, the filter is switched off and
   * the FAB hidden, since there is nothing to toggle between.
   */
  @Override public void onSuspiciousPhotosChanged(List<Photo> photos) {
    if (mConfig.isShowingSuspiciousOnly() && photos.isEmpty()) {
      // exit "suspicious only" mode
      onToggleSuspiciousClicked();
    }
    mFabToggleSuspicious.setVisibility(photos.isEmpty() ? View.INVISIBLE : View.VISIBLE);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only the live scan page reacts: landscape hides the bottom buttons and portrait shows them
    // again.
    if (mCurrentPage == 1) {
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // landscape
        mBottomLayout.setVisibility(View.GONE);
      } else {
        // portrait
        mBottomLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    // Clearing the pending flag lets a later bindSearchService call bind again after an unbind.
    mAttemptingToBind = false;
    mIsSearchServiceBound = true;
    PhotoSearchIntentService.LocalBinder binder =
        (PhotoSearchIntentService.LocalBinder) iBinder;
    mSearchService = binder.getService();
    // Restores the scanning labels from the service, so a scan started before the activity was
    // stopped still shows as running.
    mIsScanning = mSearchService.isFullScanInitiatedByUserInProgress();
    updateScanProgressLabels(mIsScanning);
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    // The service reference is dropped so later calls skip it through their null checks.
    mIsSearchServiceBound = false;
    mSearchService = null;
  }

  private void startSearchAllUnscannedPhotos(boolean reportAll) {
    // The labels switch to scanning before the service starts, so the UI responds at once.
    mIsScanning = true;

    updateScanProgressLabels(true);

    Context ctx = Application.getAppContext();

    // start search service
    List<Integer> unscannedIds = mPhotoLibrary.getUnscannedPhotoIDs(ctx);
    // The boxed id list is copied into a plain int array for the service call.
    int[] ids = new int[unscannedIds.size()];
    for (int index = 0; index < unscannedIds.size(); ++index) {
      ids[index] = unscannedIds.get(index);
    }
    PhotoSearchIntentService.startActionImageIdSearch(
        this,
        ids,
        reportAll,
        true,
        true);
  }

  /**
   * The progress bar layout appears only on the photo page during a scan, while the toolbar
   * spinner replaces the mSunIv icon on either page.
   */
  private void updateScanProgressLabels(boolean isScanning) {
    mMiddleToolbarLayout.setEnabled(!isScanning);

    int photosPageVisible = mCurrentPage == 0 && isScanning ? View.VISIBLE : View.GONE;
    mProgressBarLayout.setVisibility(photosPageVisible);      // photos page

    mToolbarProgressBar.setVisibility(isScanning ? View.VISIBLE : View.GONE);
    mSunIv.setVisibility(isScanning ? View.GONE : View.VISIBLE);
    @StringRes int text = isScanning ? R.string.scanning_photos : R.string.scan_new;
    mSunTv.setText(getString(text));
  }

}
