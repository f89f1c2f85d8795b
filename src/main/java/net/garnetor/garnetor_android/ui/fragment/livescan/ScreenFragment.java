/*
 * Runs a live camera scan that turns preview frames into bitmaps, scores them, and keeps the
 * best-scoring frames as photos. Camera calls run on a camera HandlerThread, and frame conversion
 * and detection run on a detector HandlerThread. View updates run on the main thread through a
 * static Handler that takes numbered messages. Each preview frame unregisters the preview
 * callback, is converted and scored on the detector thread, and then has the callback put back, so
 * only one frame is in flight at a time. Scored frames update a most-recent photo and a
 * most-prominent list, which detection appends to only while it holds fewer than ten; a semaphore
 * guards both. The camera and threads start only once the preview surface exists and the camera
 * and storage permissions are held.
 */
package net.garnetor.garnetor_android.ui.fragment.livescan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.detector.DecisionModule;
import net.garnetor.garnetor_android.detector.DecisionModuleFactory;
import net.garnetor.garnetor_android.detector.FaceDetector;
import net.garnetor.garnetor_android.detector.FaceDetectorFactory;
import net.garnetor.garnetor_android.detector.GarnetorDetector.Probabilities;
import net.garnetor.garnetor_android.detector.GarnetorDetectorFactory;
import net.garnetor.garnetor_android.detector.Results;
import net.garnetor.garnetor_android.detector.Results.FaceResult;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.misc.EventBus;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.ListUtil;
import net.garnetor.garnetor_android.misc.util.VisualUtil;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.adapter.ARecyclerAdapter;
import net.garnetor.garnetor_android.model.adapter.ItemOffsetDecoration;
import net.garnetor.garnetor_android.model.adapter.RecyclerHolder;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.ui.Application;
import net.garnetor.garnetor_android.ui.BaseActivity;
import net.garnetor.garnetor_android.ui.ScreenOverlayView;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;
import net.garnetor.garnetor_android.ui.fragment.BaseFragment;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the autofocus callback to restore the scanning hint after a tap focus, the loader
 * callbacks that fill the prominent list from stored temporary frames, and the touch listener set
 * on the overlay view for focus on tap.
 */
public class ScreenFragment extends BaseFragment implements Camera.AutoFocusCallback, LoaderManager.LoaderCallbacks<List<Photo>>,
	View.OnTouchListener {

	/**
	 * Applied in setContinuousFocusIfSupported only when the camera lists it among its supported
	 * focus modes.
	 */
	static String DEFAULT_CAMERA_FOCUS_MODE = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
	public static String TAG = "ScreenFragment";
	static String LIVE_SCAN_CAMERA_THREAD_NAME = "live_scan_camera_thread";
	private static String LIVE_SCAN_DETECTOR_THREAD_NAME = "live_scan_detector_thread";
	private long mLastPreviewTimeDebug = 0;

	/**
	 * Mirrors the eye mode flag stored in mConfig. The detector thread reads it to choose eye mode
	 * detection and the centre crop, and the UI thread reads it for the hint text.
	 */
	boolean mIsEyeModeOn;
	@BindView(R.id.debug_view)
	ImageView mDebugView;
	/**
	 * Shared by updateFrames, doUpdateFrames and the adapter to decide whether probabilities count
	 * as garnetor and to rank photos by their highest garnetor probability.
	 */
	private final DecisionModule mDecisionModule = DecisionModuleFactory.defaultInstance();
	@BindView(R.id.susp_frames_labels)
	FrameLayout mSuspFramesLabels;
	@BindView(R.id.susp_frames_layout)
	FrameLayout mSuspFramesLayout;
	@BindView(R.id.most_prominent_layout)
	FrameLayout mMostProminentLayout;
	@BindView(R.id.most_prominent_tv)
	TextView mMostProminentTv;
	@BindView(R.id.recycler_most_prominent)
	RecyclerView mRecyclerMostProminent;
	@BindView(R.id.red_light_iv)
	ImageView mRedLightIv;
	@BindView(R.id.scanning_progress_bar_layout)
	LinearLayout mScanningProgressBarLayout;
	@BindView(R.id.scanning_progress_bar_tv)
	TextView mScanningProgressBarTv;
	@BindView(R.id.confidence_tv)
	TextView mMostRecentConfidenceTv;
	@BindView(R.id.most_recent_cb)
	CheckBox mMostRecentCb;
	@BindView(R.id.most_recent_iv)
	ImageView mMostRecentIv;
	@BindView(R.id.permission_required_banner)
	RelativeLayout mPermissionBanner;
	@BindView(R.id.bottom_layout_bg)
	View mBottomLayoutFiller;
	@BindView(R.id.top_cover)
	View mTopCover;
	@BindView(R.id.bot_cover)
	View mBotCover;
	@BindView(R.id.left_cover)
	View mLeftCover;
	@BindView(R.id.right_cover)
	View mRightCover;
	@BindView(R.id.main_layout)
	FrameLayout mMainLayout;
	@BindView(R.id.progress_bar)
	ProgressBar mProgressBar;
	@BindView(R.id.progress_bar_main)
	ProgressBar mProgressBarMain;
	@BindView(R.id.expand_susp_layout_ib)
	ImageButton mExpandSuspLayoutIb;

	private BaseActivity mActivity;
	private boolean mIsSuspLayoutExpanded;
	private boolean mIsFocusOnTapSupported;
	/**
	 * Photo ids restored from the saved state in onCreate; restorePhotoSelection matches them
	 * against the loaded list to rebuild mSelectedPhotos.
	 */
	private int[] mPreviouslySelectedPhotoIds;
	/**
	 * First visible recycler position, or -1 when none is stored; saved in onSaveInstanceState and
	 * scrolled to again in onCreateView.
	 */
	private int mStoredRecyclerPosition = -1;
	private LinearLayoutManager mLayoutManager;
	/**
	 * Backing list of mMostProminentAdapter, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	private List<Photo> mMostProminentPhotos = new ArrayList<>();
	/**
	 * Photos the user ticked to keep. doUpdateFrames keeps the file of a replaced prominent photo
	 * if it is in this list, and getUnsavedPhotos excludes these.
	 */
	private List<Photo> mSelectedPhotos = new ArrayList<>();
	private PhotoLibrary mPhotoLibrary = PhotoLibrary.getInstance();
	/**
	 * Used on the UI and detector threads for the results cache of stored photos. It is a separate
	 * instance from m_resultsFactory, which runs the per-frame detection.
	 */
	private ResultsFactory mResultsFactory = new ResultsFactory(FaceDetectorFactory.fastInstance(),
		GarnetorDetectorFactory.defaultFastDetector());
	private ARecyclerAdapter<Photo> mMostProminentAdapter;
	/**
	 * One permit, guarding the photo lists and files between runDetectionAndUpdateFrames on the
	 * detector thread and onClearFramesClicked on the UI thread.
	 */
	private Semaphore mFramesSemaphore = new Semaphore(1);
	private Photo mMostRecentGarnetorPhoto;
	/**
	 * Replaced with a new Timer in each onResume, because a cancelled java.util.Timer cannot
	 * schedule again.
	 */
	private Timer mRedLightTimer = new Timer();
	private boolean isRedLightOn = false;
	/**
	 * Size of the preview frames chosen by getBestPreviewSize; it sets the callback buffer size
	 * and the NV21 conversion size.
	 */
	private int mPreviewWidth;
	private int mPreviewHeight;
	/**
	 * Time of the last blinkRedLight call; the UI handler switches the light off once more than
	 * 500 ms have passed since then.
	 */
	private long mRedLightBlinkStart = 0;
	/**
	 * Set once detection has something to show, so the scanning hint is hidden only once;
	 * setEyeModeOn resets it.
	 */
	private boolean mDoWeHaveAnyResultsYet = false;
	/**
	 * True from a tap that opens the photo detail until the next onResume; while it is set,
	 * updateFrames discards frames without storing them.
	 */
	private boolean mIsOpeningPhotoDetail;

	private OnZoomChangeListener zoomChangeListener = new OnZoomChangeListener();
	private FocusOnTapHandler focusOnTapHandler = new FocusOnTapHandler();

	private Semaphore openCameraSemaphore = new Semaphore(1);

	private TextView m_noCameraErrorTextView = null;
	private RelativeLayout m_previewRelativeLayout = null;
	private SurfaceView m_previewSurfaceView = null;
	private SurfaceHolder m_previewSurfaceHolder = null;
	private ScreenOverlayView m_overlayView = null;

	/**
	 * Created in surfaceCreated and quit in surfaceDestroyed. While the handler is null,
	 * runOnCameraThread drops its runnable.
	 */
	private HandlerThread mCameraThread = null;
	private android.os.Handler mCameraHandler = null;

	private HandlerThread mDetectorThread = null;
	/**
	 * Frame conversion and detection run on this thread, so the camera thread is not held up by
	 * scoring.
	 */
	private android.os.Handler mDetectorHandler = null;

	/**
	 * Index passed to Camera.open; nextCamera wraps it to 0 and initCamera clamps it to the camera
	 * count.
	 */
	private int m_cameraIndex = 0;
	/**
	 * Wanted torch state; applied only when canTurnOnLED finds torch support.
	 */
	private boolean m_isLedOn = true;
	private int m_numCameras = 0;
	private Camera m_camera = null;
	private int m_frameNumber = 0;
	/**
	 * Set in releaseCamera and cleared once a camera has opened; ledStateUpdated and setEyeModeOn
	 * skip parameter changes while it is set.
	 */
	private boolean isCameraReleased;
	private int mScreenRotation;
	/**
	 * Rotation of the camera frames relative to the display, taken from
	 * getCameraCallbackRotationDegrees at open time; it drives the NV21 conversion and the preview
	 * fit.
	 */
	private int mCameraCallbackDegrees = 0;
	/**
	 * Ratio of on-screen preview width to the frame's short side, passed with each result to the
	 * overlay view.
	 */
	private float m_previewScaledFactor = 1.0f;
	/**
	 * True for a front-facing camera, so the converted frame is mirrored.
	 */
	private boolean m_callbackNeedsMirror = false;
	/**
	 * Runs detection on each preview frame in runDetectionAndUpdateFrames.
	 */
	private final ResultsFactory m_resultsFactory =
		new ResultsFactory(FaceDetectorFactory.fastInstance(), GarnetorDetectorFactory.defaultFastDetector());

	/**
	 * RGB pixel buffer reused between frames by convertFromNV21 and reallocated only when the
	 * pixel count changes; only the detector thread uses it.
	 */
	private int[] m_rgb_buffer = null;

	/**
	 * Static so the Timer thread and the worker threads can post to it. It is recreated on each
	 * onCreateView, so runOnUiThread and the message senders depend on that call having run.
	 */
	private static Handler mUiHandler;

	public static ScreenFragment newInstance() {
		ScreenFragment fragment = new ScreenFragment();
		Bundle arguments = new Bundle();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public boolean interceptsEvents() {
		return true;
	}

	@Override
	public int layout() {
		return R.layout.fragment_screen;
	}

	/**
	 * Runs under mFramesSemaphore so the detector thread cannot add a frame while the temporary
	 * files and lists are cleared. An interrupt is only logged, and the clearing still goes ahead.
	 */
	public void onClearFramesClicked() {
		try {
			mFramesSemaphore.acquire();
		} catch (InterruptedException e) {
			Log.w(TAG, "Unable to clear frames, interrupted on semaphore");
		}
		mPhotoLibrary.deleteTmpFrames(Application.getAppContext());
		mMostProminentPhotos.clear();
		mMostProminentAdapter.notifyDataSetChanged();

		mMostRecentGarnetorPhoto = null;
		mMostRecentIv.setImageBitmap(null);
		updateSuspFramesLayout();
		mFramesSemaphore.release();
	}

	@OnClick(R.id.expand_susp_layout_ib)
	void onExpandSuspLayoutClicked() {
		// Flips the stored config value rather than the field, then copies the result into the
		// field.
		mIsSuspLayoutExpanded = !mConfig.isSuspFramesLayoutExpanded();
		mConfig.setSuspFramesLayoutExpanded(mIsSuspLayoutExpanded);
		updateSuspFramesLayout();
	}

	private void updateSuspFramesLayout() {
		boolean hasPhotos = hasPhotos();
		mSuspFramesLabels.setVisibility(hasPhotos ? View.VISIBLE : View.GONE);
		// The labels show whenever there is any photo; the frame strip also needs the expanded
		// state, and the arrow icon follows that state.
		mSuspFramesLayout.setVisibility(hasPhotos && mIsSuspLayoutExpanded ? View.VISIBLE : View.GONE);
		mExpandSuspLayoutIb.setImageResource(mIsSuspLayoutExpanded ? R.drawable.ic_expand_more_white_36px
			: R.drawable.ic_expand_less_white_36px);
	}

	@OnClick(R.id.most_recent_cb)
	void onMostRecentCbClicked() {
		// Nothing to keep or release before the first garnetor frame.
		if (mMostRecentGarnetorPhoto == null) {
			return;
		}
		if (mMostRecentCb.isChecked()) {
			keepPhoto(mMostRecentGarnetorPhoto);
		} else {
			releasePhoto(mMostRecentGarnetorPhoto);
		}
		// Posts an event so other subscribers can react to the changed set of kept photos.
		EventBus.getDefault().post(new Event.PhotosChanged());
	}

	@OnClick(R.id.most_recent_iv)
	void onMostRecentIvClicked() {
		if (mMostRecentGarnetorPhoto != null) {
			// Stops updateFrames from storing frames while the detail screen is open; onResume
			// clears the flag.
			mIsOpeningPhotoDetail = true;
			Intent i = new Intent(mActivity, PhotoDetailActivity.class);
			// Type 4 with the single most-recent id at index 0; the prominent list uses type 3
			// with all its ids instead.
			i.putExtra("key_photos_type", 4);
			i.putExtra("key_current_photo_index", 0);
			ArrayList<Integer> list = new ArrayList<>();
			list.add(mMostRecentGarnetorPhoto.id);
			i.putIntegerArrayListExtra("key_photo_ids", list);

			// Shared element transition from the thumbnail to the detail image, using the
			// tn_photo_detail transition name.
			ActivityOptionsCompat options = ActivityOptionsCompat.
				makeSceneTransitionAnimation(mActivity, mMostRecentIv, getString(R.string.tn_photo_detail));
			startActivity(i, options.toBundle());
		}
	}

	public void onFabFaceEyeClicked(FloatingActionButton fab) {
		// Toggles from the stored config value; setEyeModeOn saves the new value.
		setEyeModeOn(!mConfig.isEyeModeOn());
	}

	public void onFabSwitchCameraClicked(FloatingActionButton fabSwitchCamera) {
		// hide the FABs and show a progress bar while the camera switches
		LinearLayout fabsLayout = mActivity.findViewById(R.id.top_fabs_layout);
		LinearLayout fabsProgressBar = mActivity.findViewById(R.id.fabs_progress_bar_layout);
		// The FABs come back when the UI handler gets message 4, which initCamera sends after the
		// next camera is set up.
		fabsLayout.setVisibility(View.INVISIBLE);
		fabsProgressBar.setVisibility(View.VISIBLE);
		// Closes the current camera on the camera thread, then opens the next index, wrapping to
		// 0.
		nextCamera();
	}

	public void onFabFlashClicked(FloatingActionButton fabFlash) {
		// No toggle without an open camera, so the icon and the saved state stay in step with the
		// torch.
		if (m_camera == null || isCameraReleased) {
			return;
		}
		m_isLedOn = !m_isLedOn;
		mConfig.setIsLedOn(m_isLedOn);
		// The icon shows the action: flashlight-off while the torch is on.
		fabFlash.setImageResource(m_isLedOn ? R.drawable.ic_flashlight_off
			: R.drawable.ic_flashlight);
		// Applies the torch change on the camera thread.
		ledStateUpdated();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		getArguments();
		if (savedInstanceState != null) {
			// Saved state wins for the camera index and LED, and it also carries the selected
			// photo ids. With no saved state, only the LED comes from config.
			m_cameraIndex = savedInstanceState.getInt("net.garnetor.ScreenFragment.CAMERA_INDEX_KEY", m_cameraIndex);
			m_isLedOn = savedInstanceState.getBoolean("net.garnetor.ScreenFragment.CAMERA_LED_ON_KEY", m_isLedOn);
			mPreviouslySelectedPhotoIds = savedInstanceState.getIntArray("net.garnetor.ScreenFragment.SELECTED_PHOTOS_KEY");
		} else {
			m_isLedOn = mConfig.isLedOn();
		}
		// Stored so that onConfigurationChanged can compare it against later configuration
		// changes.
		mScreenRotation = getDisplayRotation();
    }

	private void setupUiHandler() {
		// Bound to the main looper so messages from the Timer, camera and detector threads run on
		// the UI thread. Codes: 1 is the red-light tick, 2 a frame update result, 3 hides the
		// scanning hint, and 4 means the camera is ready.
		mUiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1:
						long now = System.currentTimeMillis();
						mRedLightIv.setVisibility(isRedLightOn ? View.VISIBLE : View.INVISIBLE);
						// Each tick shows the light as it stands, then turns it off once the blink
						// is older than 500 ms. A blink therefore stays visible across two ticks
						// before a third tick hides it.
						if (now - mRedLightBlinkStart > 500L) {
							isRedLightOn = false;
						}
						break;
					case 2:
						UpdateFramesResult updateResult = (UpdateFramesResult) msg.obj;
						onFramesUpdated(updateResult);
						break;
					case 3:
						mScanningProgressBarLayout.setVisibility(View.GONE);
						break;
					case 4:
						// Reapplies eye mode so zoom and covers suit the newly opened camera, then
						// swaps the FAB progress bar back for the FABs.
						setEyeModeOn(mIsEyeModeOn);
						LinearLayout fabsLayout = mActivity.findViewById(R.id.top_fabs_layout);
						LinearLayout fabsProgressBar =
							mActivity.findViewById(R.id.fabs_progress_bar_layout);
						fabsLayout.setVisibility(View.VISIBLE);
						fabsProgressBar.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
		};
	}

	private void loadMostRecent() {
		// Takes the first photo labelled as live-scan most recent and attaches its results from
		// the cache, so the thumbnail and confidence can be drawn.
		Context appContext = Application.getAppContext();
		List<Photo> liveScansMostRecent = mPhotoLibrary.getPhotosWithDescription(appContext,
			getString(R.string.cradle_live_scan_most_recent));
		if (!liveScansMostRecent.isEmpty()) {
			mMostRecentGarnetorPhoto = liveScansMostRecent.get(0);
			mMostRecentGarnetorPhoto.results = mResultsFactory.cachedResultsForImage(mMostRecentGarnetorPhoto.id);
			setCroppedPhoto(mMostRecentGarnetorPhoto, mMostRecentIv);
		}
		if (mMostRecentGarnetorPhoto != null) {
			mMostRecentConfidenceTv.setText(Util.getConfidenceString(mMostRecentGarnetorPhoto
				.highestGarnetorProbability(mDecisionModule)));
		}
		// The confidence text shows only in developer mode.
		mMostRecentConfidenceTv.setVisibility(!mConfig.isDeveloperModeOn() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mLayoutManager exists from setupAdapter in onCreateView. These keys match the ones read
		// in onCreate and onCreateView.
		mStoredRecyclerPosition = mLayoutManager.findFirstVisibleItemPosition();
		outState.putInt("net.garnetor.ScreenFragment.CAMERA_INDEX_KEY", m_cameraIndex);
		outState.putBoolean("net.garnetor.ScreenFragment.CAMERA_LED_ON_KEY", m_isLedOn);
		outState.putInt("net.garnetor.ScreenFragment.RECYCLER_POSITION_KEY", mStoredRecyclerPosition);
		outState.putIntArray("net.garnetor.ScreenFragment.SELECTED_PHOTOS_KEY", Photo.toIdsArray(mSelectedPhotos));
	}

	@Override
	public void onResume() {
		super.onResume();
		startRedLightTimer();
		mIsOpeningPhotoDetail = false;
		// Covers permissions granted while the fragment was paused: with the load still pending,
		// it hides the banner, clears the never-ask flags and runs the load.
		if (mPermissionSensitiveLoadStatus == PermissionSensitiveLoadStatus.PENDING
			&& hasPermission(Manifest.permission.CAMERA)
			&& hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			mPermissionBanner.setVisibility(View.GONE);
			mConfig.setPermissionNeverAskAgainChecked(
				new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, false);
			doPermissionSensitiveLoad();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the blink timer; onResume starts a fresh one.
		stopRedLightTimer();
	}

	private void showPermissionsBanner(boolean neverAskAgain) {
		// Passes 1 as the last argument, and onRequestPermissionsResult reacts only to request
		// code 1.
		showPermissionBanner(mPermissionBanner,
			new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[]{R.string.to_camera, R.string.to_write_storage},
			R.string.to_use_live_scan, neverAskAgain, 1);
	}

	@NonNull
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mIsEyeModeOn = mConfig.isEyeModeOn();

		// Without both permissions, the load is marked pending and the banner is shown; a
		// never-ask-again flag on either permission changes the banner.
		if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			doPermissionSensitiveLoad();
		}
		else {
			mPermissionSensitiveLoadStatus = PermissionSensitiveLoadStatus.PENDING;
			boolean neverAskAgainCamera = mConfig.getPermissionNeverAskAgainChecked(Manifest.permission.CAMERA);
			boolean neverAskAgainWriteStorage = mConfig.getPermissionNeverAskAgainChecked
				(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			boolean neverAskAgain = neverAskAgainCamera || neverAskAgainWriteStorage;
			showPermissionsBanner(neverAskAgain);
		}

		// Must come before the scrollToPosition below, which uses the layout manager created here.
		setupAdapter();
		m_previewRelativeLayout = v.findViewById(R.id.screen_preview_relative_layout);

		m_overlayView = v.findViewById(R.id.screen_overlay_view);

		m_noCameraErrorTextView = v.findViewById(R.id.screen_no_camera_error_text_view);
		m_noCameraErrorTextView.setVisibility(View.INVISIBLE);
		FloatingActionButton fab = mActivity.findViewById(R.id.fab_flash);
		fab.setImageResource(m_isLedOn ? R.drawable.ic_flashlight_off : R.drawable.ic_flashlight);
		m_previewSurfaceView = v.findViewById(R.id.screen_preview_surface_view);
		m_previewSurfaceHolder = m_previewSurfaceView.getHolder();
		// The camera's life follows the preview surface: the threads and camera start when the
		// surface appears and stop when it goes.
		m_previewSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {
				mCameraThread = new HandlerThread(LIVE_SCAN_CAMERA_THREAD_NAME);
				mCameraThread.start();
				mCameraHandler = new android.os.Handler(mCameraThread.getLooper());
				mDetectorThread = new HandlerThread(LIVE_SCAN_DETECTOR_THREAD_NAME);
				mDetectorThread.start();
				mDetectorHandler = new android.os.Handler(mDetectorThread.getLooper());
				// initCamera returns at once while the handler is missing, so the camera can only
				// open from this point on.
				initCamera();
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
				destroyCamera();

				// destroyCamera only posts its work, so a marker runnable posted after it is
				// awaited. The camera looper runs tasks in order, so once the marker runs, the
				// camera is released and the threads can quit.
				final Semaphore semaphore = new Semaphore(0);
				runOnCameraThread(new Runnable() {
					@Override
					public void run() {
						semaphore.release();
					}
				});
				while (true) {
					try {
						semaphore.acquire();
						break;
					} catch (InterruptedException e) {
						// retry until the camera thread has drained its queue
					}
				}
				// Nulling the handlers makes later runOnCameraThread calls do nothing.
				mCameraThread.quit();
				mCameraThread = null;
				mCameraHandler = null;
				mDetectorThread.quit();
				mDetectorThread = null;
				mDetectorHandler = null;
			}
		});

		setupSuspFramesLayout();
		m_overlayView.setOnTouchListener(this);
		focusOnTapHandler.setAutoFocusCallback(this);
		// A position saved by onSaveInstanceState overrides any value kept in the field.
		if (savedInstanceState != null && savedInstanceState.containsKey("net.garnetor.ScreenFragment.RECYCLER_POSITION_KEY")) {
			mStoredRecyclerPosition  = savedInstanceState.getInt("net.garnetor.ScreenFragment.RECYCLER_POSITION_KEY");
		}
		if (mStoredRecyclerPosition != -1) mLayoutManager.scrollToPosition(mStoredRecyclerPosition);
		// Set up here, before onResume starts the red-light timer that posts to it.
		setupUiHandler();
		// If photos survive from an earlier view, the scanning hint is not needed.
		if (!(mMostProminentPhotos.isEmpty() && mMostRecentGarnetorPhoto == null)) {
			mScanningProgressBarLayout.setVisibility(View.GONE);
			mDoWeHaveAnyResultsYet = true;
		}
		mScanningProgressBarTv.setText(mIsEyeModeOn ? getString(R.string.point_camera_to_eye) :
			getString(R.string.point_camera_to_face));
		return v;
	}

	private void blinkRedLight() {
		// Called on the detector thread; the UI handler's next tick shows the light.
		isRedLightOn = true;
		mRedLightBlinkStart = System.currentTimeMillis();
	}

	private void startRedLightTimer() {
		mRedLightTimer = new Timer();
		// Posts message 1 every 500 ms, starting at once. The task runs on the Timer thread, so
		// the view work happens in the UI handler.
		mRedLightTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mUiHandler.obtainMessage(1).sendToTarget();
			}
		}, 0, 500);
	}

	private void stopRedLightTimer() {
		mRedLightTimer.cancel();
	}

	private void setupSuspFramesLayout() {
		ViewGroup.LayoutParams layoutParams = mSuspFramesLayout.getLayoutParams();
		// The strip is one cell high, the same height the adapter gives each photo cell.
		int cellHeight = getCellHeight();
		layoutParams.height = cellHeight;
		mSuspFramesLayout.setLayoutParams(layoutParams);
		int padding = getResources().getDimensionPixelSize(R.dimen.tiny_padding);
		mMostRecentIv.setPadding(padding, padding, padding, padding);
		// Reads the expanded state from config before the first layout update.
		mIsSuspLayoutExpanded = mConfig.isSuspFramesLayoutExpanded();
		updateSuspFramesLayout();
		updateBottomFiller();
	}

	private boolean hasPhotos() {
		return !mMostProminentPhotos.isEmpty() || mMostRecentGarnetorPhoto != null;
	}

	private void doPermissionSensitiveLoad() {
		// Re-checks both permissions, because onResume and the permission result also call this.
		if (!hasPermission(Manifest.permission.CAMERA) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return;
		}
		// Runs at most once until the status returns to pending; a running or finished load is
		// left alone.
		if (mPermissionSensitiveLoadStatus == PermissionSensitiveLoadStatus.RUNNING
			|| mPermissionSensitiveLoadStatus == PermissionSensitiveLoadStatus.DONE) {
			return;
		}
		mPermissionSensitiveLoadStatus = PermissionSensitiveLoadStatus.RUNNING;
		loadMostRecent();
		// Loader 10 is created on first use. If it already exists, it is told its content changed,
		// so FramesLoader reloads the temporary frames.
		Loader<List<Photo>> loader = getLoaderManager().getLoader(10);
		if (loader == null) {
			getLoaderManager().initLoader(10, null, this);
		} else {
			getLoaderManager().getLoader(10).onContentChanged();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Acts only on request code 1 with at least two results, since both index 0 and index 1
		// are read below.
		if (requestCode != 1 || grantResults.length <= 1) {
			return;
		}

		// Both granted: hide the banner, announce the grant, and run the load if it was waiting.
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED
			&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			mPermissionBanner.setVisibility(View.GONE);
			EventBus.getDefault().post(new Event.PermissionGranted(permissions));
			if (mPermissionSensitiveLoadStatus == PermissionSensitiveLoadStatus.PENDING) {
				doPermissionSensitiveLoad();
			}
		} else if (grantResults[0] == PackageManager.PERMISSION_DENIED
			|| grantResults[1] == PackageManager.PERMISSION_DENIED) {
			// After a denial, a false rationale answer marks that permission as never ask again.
			// The flags are stored per permission, and either one changes the banner.
			boolean neverAskAgainCamera =
				!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
			boolean neverAskAgainWriteStorage =
				!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			mConfig.setPermissionNeverAskAgainChecked(new String[]{Manifest.permission.CAMERA},
				neverAskAgainCamera);
			mConfig.setPermissionNeverAskAgainChecked(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				neverAskAgainWriteStorage);
			boolean neverAskAgain = neverAskAgainCamera || neverAskAgainWriteStorage;
			showPermissionsBanner(neverAskAgain);
		}
	}

	@Override
    public void onDestroyView() {
		// Drops pending UI messages and posts before the views go, so none of them run against a
		// destroyed view.
		mUiHandler.removeCallbacksAndMessages(null);
        destroyCamera();
        super.onDestroyView();
    }

	private void setCroppedPhoto(Photo photo, ImageView into) {
		// Cropping to the face box applies only to eye mode results with a face whose garnetor sum
		// is above 0. mostProminentFaceResult gives null for null results, so those and face mode
		// results take the Picasso path.
		Results.FaceResult mostProminent = mostProminentFaceResult(photo.results);
		if ((photo.results == null || photo.results.isFromEyeMode()) && mostProminent != null &&
			mostProminent.getFace() != null) {
			FaceDetector.Face face = mostProminent.getFace();
			if (face != null) {
				Bitmap cropped = VisualUtil.decodeCrop(face.getRect(), photo.path);
				into.setImageBitmap(cropped);
			}
		} else {
			// Loads the whole file, sized to one cell and centre cropped.
			Picasso.with(Application.getAppContext()).load("file://" + photo.path)
				.resize(getCellWidth(), getCellHeight()).centerCrop().into(into);
		}

	}

	/**
	 * Keeps a frame only when a face eye, or the eye in eye mode, is judged garnetor. The bitmap is
	 * always recycled before returning, so doUpdateFrames must copy what it needs from it first.
	 */
	private void updateFrames(Bitmap bitmap, Results results) {
		// While the detail screen opens, frames are dropped.
		if (mIsOpeningPhotoDetail) {
			bitmap.recycle();
			return;
		}
		if (results != null) {
            if (!results.isFromEyeMode()) {
                if (results.getFaceResults() != null) {
                    FaceResult[] faceResults = results.getFaceResults();
                    int faceCount = 0;
                    // doUpdateFrames runs once for each face with either eye judged garnetor, so a
                    // frame with two such faces is stored twice.
                    for (FaceResult faceResult : faceResults) {
                        if (faceResult != null && faceResult.getFace() != null) {
                            faceCount++;
                            Probabilities right = faceResult.getRightProbabilities(),
                                left = faceResult.getLeftProbabilities();
                            boolean leftIsGarnetor = mDecisionModule.isGarnetor(left);
                            boolean rightIsGarnetor = mDecisionModule.isGarnetor(right);
                            if (leftIsGarnetor || rightIsGarnetor) {
                                doUpdateFrames(bitmap, results, left.getGarnetor(), right.getGarnetor());
                            }
                        }
                    }
                    // Hides the scanning hint once on the first frame with any face, whether or
                    // not it is garnetor.
                    if (faceCount > 0 && !mDoWeHaveAnyResultsYet) {
                        mUiHandler.obtainMessage(3).sendToTarget();
                        mDoWeHaveAnyResultsYet = true;
                    }
                }
            } else {
                // Eye mode has one set of probabilities; it goes in as the left value, with 0 for
                // the right.
                Probabilities eyeProbs = results.getEyeModeProbs();
                if (mDecisionModule.isGarnetor(eyeProbs)) {
                    // In eye mode the hint is hidden only once a garnetor frame is found, since there
                    // is no face count to go on.
                    if (!mDoWeHaveAnyResultsYet) {
                        mUiHandler.obtainMessage(3).sendToTarget();
                        mDoWeHaveAnyResultsYet = true;
                    }
                    // Only eye mode garnetor frames blink the red light.
                    blinkRedLight();
                    doUpdateFrames(bitmap, results, eyeProbs.getGarnetor(), 0);
                }
            }
		}
        bitmap.recycle();
	}

	private void doUpdateFrames(Bitmap bitmap, Results results, double leftGarnetor, double rightGarnetor) {
		// isAdded guards getString and the views used below, which need an attached fragment.
		if (bitmap == null || !isAdded()) {
			return;
		}

		UpdateFramesResult updateResult = null;
		Photo photo = null;

		// update most recent
		Photo mostRecentCopy = mMostRecentGarnetorPhoto;
		// An unchecked most-recent photo is being replaced, so its file and cache entry are
		// removed; a checked one stays on disk.
		if (!mMostRecentCb.isChecked() && mMostRecentGarnetorPhoto != null) {
			mMostRecentGarnetorPhoto = null;
			mPhotoLibrary.removeImage(mostRecentCopy.path);
			mResultsFactory.removeFromCache(mostRecentCopy.id);
		}
		// Each call that gets here stores a new most-recent photo from the bitmap, whatever
		// happens to the prominent list.
		Photo mostRecentPhoto = mPhotoLibrary.insertImage(bitmap,
			getString(R.string.cradle_live_scan_most_recent));
		if (mostRecentPhoto != null) {
			mostRecentPhoto.results = results;
			mMostRecentGarnetorPhoto = mostRecentPhoto;
			mResultsFactory.putInCache(results, mostRecentPhoto.id);
		}

		// update most prominent
		boolean hasReplaced = false;
		int replaceIndex = -1;
		// Replaces the first stored frame whose best garnetor probability is below either of the new
		// eye probabilities, not the lowest one. A replaced frame that the user selected keeps its
		// file and cache entry.
		for (int i = 0; i < mMostProminentPhotos.size(); i++) {
			Photo prominentPhoto = mMostProminentPhotos.get(i);

			double prominentGarnetorProb = prominentPhoto.highestGarnetorProbability(mDecisionModule);
			// Example: stored best values 0.7 and 0.9 with a new left of 0.8 and right of 0.6
			// replace index 0, since 0.8 > 0.7. If storing the image fails, the loop goes on to
			// the next stored frame.
			if (leftGarnetor > prominentGarnetorProb || rightGarnetor > prominentGarnetorProb){
				photo = mPhotoLibrary.insertImage(bitmap, getString(R.string.cradle_live_scan_tmp));
				if (photo != null) {
					if (!mSelectedPhotos.contains(prominentPhoto)) {
						mPhotoLibrary.removeImage(prominentPhoto.path);
						mResultsFactory.removeFromCache(prominentPhoto.id);
					}
					mResultsFactory.putInCache(results, photo.id);
					photo.results = results;
					updateResult = new UpdateFramesResult(true, photo, i);
					hasReplaced = true;
					replaceIndex = i;
					break;
				}
			}
		}
		// With no replacement, the frame is appended while fewer than ten are held. With ten held
		// and none beaten, only the most-recent photo changes.
		if (!hasReplaced && mMostProminentPhotos.size() < 10) {
			photo = mPhotoLibrary.insertImage(bitmap, getString(R.string.cradle_live_scan_tmp));
			if (photo != null) {
				mResultsFactory.putInCache(results, photo.id);
				photo.results = results;
				updateResult = new UpdateFramesResult(false, photo, -1);
			} else {
				Log.e(TAG, "did NOT put results to cache as photo adding failed!");
			}
		}
		// Every path past the isAdded check sends a result, so the UI refreshes the most-recent
		// thumbnail.
		if (updateResult == null) {
			updateResult = new UpdateFramesResult(false, null, -1);
		}
		// The list itself changes only on the UI thread, in onFramesUpdated.
		mUiHandler.obtainMessage(2, updateResult).sendToTarget();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Taps are used only when the camera reports focus areas; otherwise the event is not
		// consumed.
		if (mIsFocusOnTapSupported) {
			v.performClick();
			setFocusingTextToScanningProgressBar();
			// the framework recycles the event once this returns, so the camera thread gets a copy
			MotionEvent tap = MotionEvent.obtain(event);
			// The focus work runs on the camera thread beside the other camera calls; onAutoFocus
			// later restores the hint.
			runOnCameraThread(() -> {
				focusOnTapHandler.handleTap(v, tap);
				tap.recycle();
			});
			return true;
		}
		return false;
	}

	@Override
	public void onAutoFocus(boolean focused, Camera camera) {
			// runOnUiThread runs this inline on the main thread, or posts it from any other
			// thread.
			runOnUiThread(() -> setDefaultTextToScanningProgressBar());
	}

	private void setDefaultTextToScanningProgressBar() {
		mScanningProgressBarTv.setText(mIsEyeModeOn ? getString(R.string.point_camera_to_eye) :
			getString(R.string.point_camera_to_face));
	}

	private void setFocusingTextToScanningProgressBar() {
		mScanningProgressBarTv.setText(getString(R.string.refocusing));
	}

	/**
	 * Applies a result from doUpdateFrames on the UI thread. The most-recent view is refreshed even
	 * when there is no new prominent photo, since doUpdateFrames stored a new most-recent one.
	 */
	private void onFramesUpdated(UpdateFramesResult updateResult) {
		// Nothing to show without a most-recent photo, for instance when onClearFramesClicked ran
		// before this message was handled.
		if (mMostRecentGarnetorPhoto == null) {
			return;
		}
		// The new most-recent photo starts out unkept.
		mMostRecentCb.setChecked(false);
		// Brings the strip back if it was hidden, and shows the labels now that there is a photo.
		if (mSuspFramesLayout.getVisibility() != View.VISIBLE) {
			updateSuspFramesLayout();
			mSuspFramesLabels.setVisibility(View.VISIBLE);
		}
		setCroppedPhoto(mMostRecentGarnetorPhoto, mMostRecentIv);
		double highestGarnetorProbability = mMostRecentGarnetorPhoto.highestGarnetorProbability(mDecisionModule);
		mMostRecentConfidenceTv.setText(Util.getConfidenceString(highestGarnetorProbability));
		// A replaced photo that had been selected stays selected (its file was kept in
		// doUpdateFrames), so leaving the live scan keeps it.
		if (updateResult.didReplaceExistingMostProminent) {
			// Same index as the stored frame that doUpdateFrames replaced.
			mMostProminentPhotos.remove(updateResult.replacementIndex);
			mMostProminentPhotos.add(updateResult.replacementIndex, updateResult.newMostProminent);
		} else if (updateResult.newMostProminent != null) {
			mMostProminentPhotos.add(updateResult.newMostProminent);
		}

		mMostProminentAdapter.notifyDataSetChanged();
		mMostProminentTv.setText(String.format(getString(R.string.most_prominent), mMostProminentPhotos.size()));
	}

	/**
	 * Picks the face whose left plus right garnetor probabilities is highest. Returns null when no
	 * face sums to more than 0.
	 */
	private Results.FaceResult mostProminentFaceResult(Results results) {
		FaceResult mostProminent = null;
		if (results != null && results.getFaceResults() != null) {
			FaceResult[] faceResults = results.getFaceResults();
			double heighestGarnetorProb = 0;
			for (FaceResult faceResult : faceResults) {
				if (faceResult != null && faceResult.getFace() != null) {
					double  currentProb = faceResult.getLeftProbabilities().getGarnetor() +
						faceResult.getRightProbabilities().getGarnetor();
					// Example: faces summing 0.3 + 0.4 and 0.9 + 0.1 give 0.7 and 1.0, so the
					// second wins. On a tie, the earlier face stays.
					if (currentProb > heighestGarnetorProb) {
						heighestGarnetorProb = currentProb;
						mostProminent = faceResult;
					}
				}
			}
		}
		return mostProminent;
	}

	public List<Photo> getSelectedPhotos() {
		return mSelectedPhotos;
	}

	/** The list is refilled rather than replaced, because the adapter holds this same list. */
	public void setMostProminentPhotos(List<Photo> mostProminentPhotos) {
		mMostProminentPhotos.clear();
		mMostProminentPhotos.addAll(mostProminentPhotos);
		if (mMostProminentAdapter != null) {
			mMostProminentAdapter.notifyDataSetChanged();
		}
	}

	public List<Photo> getUnsavedPhotos() {
		List<Photo> unsaved = new ArrayList<>();
		// Prominent photos that were not ticked to keep.
		for (Photo photo : mMostProminentPhotos) {
			if (!mSelectedPhotos.contains(photo)) {
				unsaved.add(photo);
			}
		}
		return unsaved;
	}

	private void keepPhoto(Photo photo) {
		mSelectedPhotos.add(photo);
		Toast.makeText(Application.getAppContext(), getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();
	}

	private void releasePhoto(Photo photo) {
		mSelectedPhotos.remove(photo);
		Toast.makeText(Application.getAppContext(), getString(R.string.photo_released),
			Toast.LENGTH_SHORT).show();
	}

	private int getCellWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Eight tiny paddings are taken off each side before a quarter is used. Example: 1080 by
		// 1920 pixels with a 4 px padding gives margins of 32 and a width of 1048 × 0.25 = 262.
		int margins = getResources().getDimensionPixelSize(R.dimen.tiny_padding) * 8;
		return (int) ((Math.min(dm.widthPixels - margins, dm.heightPixels - margins)) * 0.25f);
	}

	private int getCellHeight() {
		// Same margins, but on the longer side: 1888 × 0.25 = 472 in that example, so cells are
		// taller than wide in either orientation.
		int margins = getResources().getDimensionPixelSize(R.dimen.tiny_padding) * 8;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return (int) ((Math.max(dm.widthPixels - margins, dm.heightPixels - margins)) * 0.25f);
	}

	private void setupAdapter() {
		// The adapter reads mMostProminentPhotos directly, which is why that list is only ever
		// changed in place.
		mMostProminentAdapter = new ARecyclerAdapter<Photo>(mActivity, mMostProminentPhotos,
			new Photo.ListHolderLiveScan(new View(mActivity))) {

			@Override
			public void processHolderAndItemAtIndex(RecyclerHolder<Photo> holder, Photo item, View view, int index) {
				super.processHolderAndItemAtIndex(holder, item, view, index);
				final Photo photo = item;
				final Photo.ListHolderLiveScan h = (Photo.ListHolderLiveScan) holder;
				final int cellWidth = getCellWidth();
				final int cellHeight = getCellHeight();
				h.itemView.setMinimumWidth(cellWidth);
				h.itemView.setMinimumHeight(cellHeight);
				h.photoIv.setMaxWidth(cellWidth);
				h.photoIv.setMaxHeight(cellHeight);

				setCroppedPhoto(photo, h.photoIv);
				// The checkbox state is rebuilt from mSelectedPhotos on each bind, and ticks
				// update that list.
				h.saveCb.setChecked(mSelectedPhotos.contains(photo));
				h.saveCb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean checked = ((CheckBox) v).isChecked();
						if (checked) {
							keepPhoto(photo);
						} else {
							releasePhoto(photo);
						}
					}
				});
				h.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opening detail pauses frame storing; the intent carries photos type 3
						// with all prominent ids and the tapped index.
						mIsOpeningPhotoDetail = true;
						ViewCompat.setTransitionName(h.photoIv, getString(R.string.tn_photo_detail));
						Intent i = new Intent(mActivity, PhotoDetailActivity.class);
						i.putExtra("key_photos_type", 3);
						i.putExtra("key_current_photo_index", index);
						i.putIntegerArrayListExtra("key_photo_ids", Photo.toIds(mMostProminentPhotos));
						startActivity(i);
					}
				});
				boolean isDeveloperModeOn = mConfig.isDeveloperModeOn();
				h.confidenceTv.setVisibility(isDeveloperModeOn ? View.VISIBLE : View.GONE);
				if (isDeveloperModeOn) {
					h.confidenceTv.setText(Util.getConfidenceString(photo
						.highestGarnetorProbability(mDecisionModule)));
				}
			}

			@Override
			public RecyclerHolder<Photo> onCreateViewHolder(ViewGroup parent, int viewType) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.col_photo_live_scan, parent, false);
				holder = new Photo.ListHolderLiveScan(v);
				holder.setupViews(v);
				return holder;
			}

			@Override
			public int getItemViewType(int position) {
				// The view type is the photo's own type value.
				return mMostProminentPhotos.get(position).type;
			}
		};
		Context context = Application.getAppContext();
		mRecyclerMostProminent.setAdapter(mMostProminentAdapter);
		mLayoutManager = new LinearLayoutManager(Application.getAppContext(), LinearLayoutManager.HORIZONTAL, false);

		mRecyclerMostProminent.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.tiny_padding, 3));
		mRecyclerMostProminent.setLayoutManager(mLayoutManager);
	}

	/**
	 * Picks the smallest supported size that covers the preview area in camera orientation.
	 * Example: a 1080 by 1920 area at 90 degrees becomes 1920 by 1080; of 1280x720, 1920x1080 and
	 * 3840x2160, the last two cover it and 1920x1080 is smaller.
	 */
	private Point getBestPreviewSize(Camera.Parameters parameters) {
		int rotationDegrees = getCameraCallbackRotationDegrees();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		int bestWdith = Integer.MAX_VALUE;
		int bestHeight = Integer.MAX_VALUE;
		int maxWidth = 0;
		int maxHeight = 0;
		int minWidth = m_previewRelativeLayout.getWidth();
		int minHeight = m_previewRelativeLayout.getHeight();
		if (rotationDegrees == 90 || rotationDegrees == 270) {
			// swap to match the rotated camera frame
			int temp = minWidth;
			minWidth = minHeight;
			minHeight = temp;
		}
		for(Camera.Size size : sizes) {
			if(size.width >= minWidth && size.height >= minHeight) {
				// A candidate must be smaller on both sides to replace the current best.
				if(size.width < bestWdith && size.height < bestHeight) {
					bestWdith = size.width;
					bestHeight = size.height;
				}
			}
			if(maxWidth < size.width && maxHeight < size.height) {
				maxWidth = size.width;
				maxHeight = size.height;
			}
		}
		// No size covered the area, so the largest size found is used.
		if(bestWdith == Integer.MAX_VALUE && bestHeight == Integer.MAX_VALUE) {
			bestWdith = maxWidth;
			bestHeight = maxHeight;
		}
		return new Point(bestWdith, bestHeight);
	}

	private void makePreviewFitIntoScreen(int rotationDegrees) {
		ensureCameraThread();
		Camera.Parameters parameters = m_camera.getParameters();
		int previewSizeWidth = parameters.getPreviewSize().width;
		int previewSizeHeight = parameters.getPreviewSize().height;
		int relativeLayoutWidth = m_previewRelativeLayout.getWidth();
		int relativeLayoutHeight = m_previewRelativeLayout.getHeight();
		boolean shouldSwap = rotationDegrees == 90 || rotationDegrees == 270;
		int shortSide = 0;
		// At 90 or 270 degrees, the width becomes the layout's shorter side. At 0 or 180, it
		// becomes the longer side, and the preview sides are swapped to match.
		if (shouldSwap) {
			shortSide = Math.min(relativeLayoutWidth, relativeLayoutHeight);
		} else {
			shortSide = Math.max(relativeLayoutWidth, relativeLayoutHeight);
		}
		relativeLayoutHeight = relativeLayoutHeight == shortSide ? relativeLayoutWidth : relativeLayoutHeight;
		relativeLayoutWidth = shortSide;
		if (!shouldSwap) {
			int temp = previewSizeWidth;
			previewSizeWidth = previewSizeHeight;
			previewSizeHeight = temp;
		}
		// Example at 90 degrees: layout 1080 by 1800, preview 1920 by 1080. Since 1080/1920 =
		// 0.5625 is not above 1080/1800 = 0.6, the width becomes 1800 × 1080 / 1920 = 1012 and the
		// scale 1012 / 1080, about 0.94.
		boolean tooSkinny = (double) previewSizeHeight / previewSizeWidth > (double) relativeLayoutWidth / relativeLayoutHeight;
		if (tooSkinny) {
			relativeLayoutHeight = previewSizeWidth * relativeLayoutWidth / previewSizeHeight;
		} else {
			relativeLayoutWidth = relativeLayoutHeight * previewSizeHeight / previewSizeWidth;
		}

		float previewScaledFactor = (float)relativeLayoutWidth / (float) previewSizeHeight;

		int width = relativeLayoutWidth;
		int height = relativeLayoutHeight;
		// The sizes are computed on the camera thread, but the views change on the UI thread.
		runOnUiThread(() -> {
			ViewGroup.LayoutParams previewParams = m_previewSurfaceView.getLayoutParams();
			ViewGroup.LayoutParams overlayParams = m_overlayView.getLayoutParams();
			previewParams.width = width;
			previewParams.height = height;
			overlayParams.width = width;
			overlayParams.height = height;
			m_previewSurfaceView.setLayoutParams(previewParams);
			m_overlayView.setLayoutParams(overlayParams);
		});

		m_previewScaledFactor = previewScaledFactor;
	}

	private void nextCamera() {
		destroyCamera();
		// Example: with two cameras, index 1 becomes 2, which wraps to 0.
		if (++m_cameraIndex >= m_numCameras) {
			m_cameraIndex = 0;
		}
		initCamera();
	}

	private void ledStateUpdated() {
		// The LED flag was already flipped on the UI thread; the camera thread reads it when this
		// runs.
		runOnCameraThread(() -> {
			if (m_camera == null || isCameraReleased) {
				return;
			}
			Camera.Parameters parameters = m_camera.getParameters();
			// Also shows or hides the flash FAB for the open camera.
			updateFlashButtonState(parameters);
			if (m_isLedOn) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			m_camera.setParameters(parameters);
		});
	}

	private void setEyeModeOn(boolean eyeMode) {
		mIsEyeModeOn = eyeMode;
		// UI half: shows the hint again, saves the mode and resizes the black covers.
		runOnUiThread(() -> {
			((FloatingActionButton) mActivity.findViewById(R.id.fab_face_eye))
				.setImageResource(mIsEyeModeOn ? R.drawable.ic_eye_mode_on
					: R.drawable.ic_eye_mode_off);
			mDoWeHaveAnyResultsYet = false;
			mScanningProgressBarLayout.setVisibility(View.VISIBLE);
			setDefaultTextToScanningProgressBar();
			mConfig.setEyeModeOn(eyeMode);
			updateBlackCoversVisibility(eyeMode);
			if (!eyeMode) {
				mRedLightIv.setVisibility(View.INVISIBLE);
			}
		});

		// Camera half, skipped with no camera or a released one: eye mode zooms to 35 % of the
		// maximum (for example 21 of 60), face mode to 0, then the preview restarts.
		runOnCameraThread(() -> {
			if (m_camera == null) {
				return;
			}
			if (!isCameraReleased) {
				Camera.Parameters parameters = m_camera.getParameters();
				int maxZoom = parameters.getMaxZoom();
				trySetZoom(eyeMode ? (int) (maxZoom * 0.35f) : 0, parameters);
				m_camera.setParameters(parameters);
				m_camera.startPreview();
			}
		});
	}

	/**
	 * Runs inline when already on the handler's thread, which keeps the order of nested calls such
	 * as those in initCamera; a null handler drops the runnable.
	 */
	private void postToHandler(Runnable r, android.os.Handler h) {
		if (h == null) {
			return;
		}
		if (Looper.myLooper() == h.getLooper()) {
			r.run();
		} else {
			h.post(r);
		}
	}

	private void runOnCameraThread(Runnable r) {
		postToHandler(r, mCameraHandler);
	}

	private void runOnUiThread(Runnable r) {
		// Uses the static mUiHandler when called off the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mUiHandler.post(r);
		}
	}

	private void updateBlackCoversVisibility(boolean eyeModeOn) {
		boolean isPortrait = VisualUtil.getScreenOrientation(mActivity)
			== Configuration.ORIENTATION_PORTRAIT;
		// The covers leave a centred square the size of the preview's short side. Example: 1080 by
		// 1920 gives covers of (1920 - 1080) / 2 = 420 each.
		int minSide = Math.min(m_previewRelativeLayout.getWidth(), m_previewRelativeLayout.getHeight());
		int maxSide = Math.max(m_previewRelativeLayout.getWidth(), m_previewRelativeLayout.getHeight());
		int coverSize = (int) ((maxSide - minSide) / 2f);
		View topOrLeftCover = isPortrait ? mTopCover : mLeftCover;
		View botOrRightCover = isPortrait ? mBotCover : mRightCover;
		if (isPortrait) {
			topOrLeftCover.getLayoutParams().height = coverSize;
			botOrRightCover.getLayoutParams().height = coverSize;
		} else {
			topOrLeftCover.getLayoutParams().width = coverSize;
			botOrRightCover.getLayoutParams().width = coverSize;
		}
		topOrLeftCover.requestLayout();
		botOrRightCover.requestLayout();

		// covers of the other orientation are always hidden
		topOrLeftCover.setVisibility(eyeModeOn ? View.VISIBLE : View.GONE);
		botOrRightCover.setVisibility(eyeModeOn ? View.VISIBLE : View.GONE);
		if (isPortrait) {
			mLeftCover.setVisibility(View.GONE);
			mRightCover.setVisibility(View.GONE);
		} else {
			mTopCover.setVisibility(View.GONE);
			mBotCover.setVisibility(View.GONE);
		}
	}

	private void trySetZoom(int zoomValue, Camera.Parameters cameraParameters) {
		ensureCameraThread();
		// Zoom is set only when supported, and the callers apply the parameters themselves.
		if (cameraParameters.isZoomSupported()) {
			cameraParameters.setZoom(zoomValue);
		}
	}

	/**
	 * Unlike trySetZoom, this applies at once and does not check zoom support; the smooth zoom
	 * listener uses it.
	 */
	private void setZoom(int zoomValue) {
		ensureCameraThread();
		if (m_camera == null) {
			return;
		}
		Camera.Parameters cameraParameters = m_camera.getParameters();
		cameraParameters.setZoom(zoomValue);
		m_camera.setParameters(cameraParameters);
	}

	@Subscribe
	public void onEvent(Event.DeveloperModeChanged event) {
		// Rebinding shows or hides each cell's confidence text; skipped before the adapter exists.
		if (mMostProminentAdapter != null) {
			mMostProminentAdapter.notifyDataSetChanged();
			mMostRecentConfidenceTv.setVisibility(event.isOn ? View.VISIBLE : View.GONE);
		}
	}

	@Subscribe
	public void onEvent(Event.PhysicianModeChanged event) {
		// Eye mode is turned off when the event reports the mode switched off.
		if (!event.isOn) {
			setEyeModeOn(false);
		}
	}

	private void initCamera() {
		// Needs the camera permission and the camera thread from surfaceCreated; if either is
		// missing, the call ends.
		if (!hasPermission(Manifest.permission.CAMERA)) {
			return;
		}
		if (mCameraHandler == null) {
			return;
		}
		m_numCameras = Camera.getNumberOfCameras();
		FloatingActionButton fabSwitchCamera =
			mActivity.findViewById(R.id.fab_switch_camera);
		// With no camera, the error text shows and the switch button hides; the switch button
		// shows only with more than one camera.
		if (m_numCameras == 0) {
			m_noCameraErrorTextView.setVisibility(View.VISIBLE);
			fabSwitchCamera.setVisibility(View.GONE);
			return;
		} else if (m_numCameras > 1) {
			fabSwitchCamera.setVisibility(View.VISIBLE);
		} else {
			fabSwitchCamera.setVisibility(View.GONE);
		}
		if (m_numCameras > 0) {
			// Clamps an index that is out of range, for example 2 with two cameras becomes 1.
			if (m_cameraIndex >= m_numCameras) {
				m_cameraIndex = m_numCameras - 1;
			}
			runOnCameraThread(() -> {
				// Opening runs on the camera thread; a failure leaves m_camera null, and the error
				// text is shown.
				try {
					m_camera = Camera.open(m_cameraIndex);
				} catch (RuntimeException e) {
					// another app holds the camera, or it is disabled: no preview, and the error text
					m_camera = null;
				}
				boolean opened = m_camera != null;
				runOnUiThread(() -> m_noCameraErrorTextView.setVisibility(opened ? View.INVISIBLE : View.VISIBLE));
				if (!opened) {
					return;
				}
				// Already on the camera thread, so postToHandler runs this inline straight after
				// the open.
				runOnCameraThread(() -> {
					try {
						m_previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						setCameraErrorCallback();
						m_camera.setZoomChangeListener(zoomChangeListener);
						isCameraReleased = false;
						m_frameNumber = 0;
						Camera.Parameters cameraParameters = m_camera.getParameters();
						// Rotation and preview size must be known before setupCameraPreview, which
						// sizes the views and callback buffers from them.
						mCameraCallbackDegrees = getCameraCallbackRotationDegrees();
						cameraParameters.setPreviewFormat(ImageFormat.NV21);
						setContinuousFocusIfSupported(cameraParameters);
						Point bestPreviewSize = getBestPreviewSize(cameraParameters);
						cameraParameters.setPreviewSize(bestPreviewSize.x, bestPreviewSize.y);

						mPreviewWidth = bestPreviewSize.x;
						mPreviewHeight = bestPreviewSize.y;

						updateFlashButtonState(cameraParameters);
						if (m_isLedOn && canTurnOnLED(cameraParameters)) {
							cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						}
						m_camera.setParameters(cameraParameters);
						// Display orientation uses the index set above.
						setCameraDisplayOrientation();
						// if the camera is a front facing camera, then the recorded image/streaming
						// frames will be mirrored
						m_callbackNeedsMirror = isFrontFacingCamera(m_cameraIndex);
						setupCameraPreview(cameraParameters);
						// Focus on tap is turned on only when the camera supports at least one
						// focus area.
						mIsFocusOnTapSupported = cameraParameters.getMaxNumFocusAreas() > 0;
						focusOnTapHandler.setCamera(m_camera);
					} catch (IOException e) {
						// A failed preview display setup releases the camera and leaves it null,
						// which also skips message 4 below.
						if (m_camera != null) {
							m_camera.release();
						}
						m_camera = null;
					} finally {
						// Message 4 tells the UI the camera is ready: eye mode is reapplied and
						// the FABs return.
						if (m_camera != null) {
							mUiHandler.obtainMessage(4)
								.sendToTarget();
						}
					}
				});
			});
		}
	}

	private void setContinuousFocusIfSupported(Camera.Parameters parameters) {
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if(supportedFocusModes.contains(DEFAULT_CAMERA_FOCUS_MODE)) {
			parameters.setFocusMode(DEFAULT_CAMERA_FOCUS_MODE);
		}
	}

	private void setupCameraPreview(Camera.Parameters cameraParameters) throws IOException {
		makePreviewFitIntoScreen(mCameraCallbackDegrees);
		m_camera.setPreviewDisplay(m_previewSurfaceHolder);
		// NV21 uses 12 bits per pixel, so 1920 by 1080 needs 1920 × 1080 × 1.5 = 3,110,400 bytes
		// per buffer; two buffers are queued.
		int dataBufferSize = (int) (mPreviewWidth * mPreviewHeight *
			(ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8.0));
		for (int k = 0; k < 2; k++) {
			m_camera.addCallbackBuffer(new byte[dataBufferSize]);
		}
		// Each frame goes to processFrame, and its buffer is handed back to the camera afterwards.
		m_camera.setPreviewCallback((data, camera1) -> {
			processFrame(data, camera1);
			camera1.addCallbackBuffer(data);
		});
		m_camera.startPreview();
	}

	private void setCameraErrorCallback() {
		ensureCameraThread();
		m_camera.setErrorCallback((error, camera1) -> {
			// When the camera service dies, the camera is released and opened again.
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				releaseCamera();
				initCamera();
			}
		});
	}

	private void updateFlashButtonState(Camera.Parameters parameters) {
		FloatingActionButton fab = mActivity.findViewById(R.id.fab_flash);
		// The button visibility changes on the UI thread, since this is called from the camera
		// thread.
		if(canTurnOnLED(parameters)) {
			runOnUiThread(() -> {
				fab.show();
			});
		} else {
			runOnUiThread(() -> {
				fab.hide();
			});
		}
	}

	private void updateBottomFiller() {
		int displayRotation = getDisplayRotation();
		// In landscape the filler has no height; in portrait it takes the bottom layout height.
		boolean isLandscapeOrientation = (displayRotation == Surface.ROTATION_90)
			|| (displayRotation == Surface.ROTATION_270);
		int height = isLandscapeOrientation ? 0 :
			getResources().getDimensionPixelSize(R.dimen.bottom_layout_height);
		mBottomLayoutFiller.getLayoutParams().height = height;
		mBottomLayoutFiller.requestLayout();
	}

	private int getDisplayRotation() {
		WindowManager windowManager = mActivity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		return display.getRotation();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Compares against the value stored last time; the stored value is updated afterwards on
		// either branch.
		if (newConfig.orientation != mScreenRotation) {
			updateBottomFiller();
			setEyeModeOn(mIsEyeModeOn);
			// Recomputes rotation, display orientation, preview size and view fit for the new
			// orientation on the camera thread.
			runOnCameraThread(() -> {
				if (m_camera == null) {
					return;
				}
				Camera.Parameters cameraParameters = m_camera.getParameters();
				onOrientationChanged(newConfig.orientation);
				setCameraDisplayOrientation();
				Point bestPreviewSize = getBestPreviewSize(cameraParameters);
				cameraParameters.setPreviewSize(bestPreviewSize.x, bestPreviewSize.y);
				mPreviewWidth = bestPreviewSize.x;
				mPreviewHeight = bestPreviewSize.y;
				m_camera.setParameters(cameraParameters);
				makePreviewFitIntoScreen(getCameraCallbackRotationDegrees());
			});
		}
		mScreenRotation = newConfig.orientation;
	}

	private void destroyCamera() {
		// Stops the preview and detaches the callback and display before releasing; a failure to
		// detach the display is ignored, so the release still happens.
		runOnCameraThread(() -> {
			if (m_camera != null) {
				m_camera.stopPreview();
				m_camera.setPreviewCallbackWithBuffer(null);
				try {
					m_camera.setPreviewDisplay(null);
				} catch (IOException e) {
				}
				releaseCamera();
				m_camera = null;
			}
		});
	}

	private void releaseCamera() {
		ensureCameraThread();
		// Taps stop reaching the camera before it is released, and the flag makes later parameter
		// changes skip it.
		focusOnTapHandler.setCamera(null);
		isCameraReleased = true;
		m_camera.release();
	}

	/**
	 * Returns a new bitmap; the caller recycles the source.
	 */
	private Bitmap createRotatedBitmap(Bitmap bitmap, float orientation) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		return Bitmap.createBitmap(bitmap , 0 , 0 , bitmap.getWidth(),
			bitmap.getHeight() , matrix , true);
	}

	private void processFrame(byte[] data, Camera camera) {
		// Unregisters the callback so no new frame arrives until this one is scored; the end of
		// the detector task registers it again.
		m_camera.setPreviewCallback(null);
		// Captured so that the callback is not put back after a camera switch.
		final int localCameraIndex = m_cameraIndex;
		final DataWrapper dataWrapper = new DataWrapper(data);
		mDetectorHandler.post(() -> {
			ScaleRecord scaleRecord = convertFromNV21(dataWrapper.data, mPreviewWidth, mPreviewHeight,
				mCameraCallbackDegrees, m_callbackNeedsMirror);
			dataWrapper.clearData();														// for gc...
			int displayRotation = getDisplayRotation();
			boolean isLandscape = (displayRotation == Surface.ROTATION_90) || (displayRotation
				== Surface.ROTATION_270);

			// In landscape the frame is turned by -90 degrees for display rotation 90 and by 90
			// degrees for 270, and the old bitmap is recycled.
			if (isLandscape) {
				Bitmap bm = scaleRecord.bitmap;
				if (displayRotation == Surface.ROTATION_90) {
					scaleRecord.bitmap = createRotatedBitmap(bm, -90);
				} else {
					scaleRecord.bitmap = createRotatedBitmap(bm, 90);
				}
				bm.recycle();
			}
			// Eye mode scores only the centre square of the frame.
			if (mIsEyeModeOn) {
				scaleRecord.bitmap = VisualUtil.cropCenterSquare(scaleRecord.bitmap);
			}
			runDetectionAndUpdateFrames(scaleRecord);
			runOnCameraThread(() -> {
				// Skips re-registering if the camera closed or the index changed; a newly opened
				// camera gets its own callback in setupCameraPreview.
				if (m_camera == null || localCameraIndex != m_cameraIndex) {
					return;
				}
				m_camera.setPreviewCallback((d, c) -> {
					processFrame(d, c);
					c.addCallbackBuffer(d);
				});
			});
		});
	}

	private void runDetectionAndUpdateFrames(ScaleRecord scaleRecord) {
		long t = System.currentTimeMillis();
		// Scoring runs on the detector thread with the current eye mode.
		Results results = m_resultsFactory.resultsForImage(scaleRecord.bitmap, mIsEyeModeOn);
		results.applyScaleFactor(scaleRecord.scaleFactor);
		// The photo lists and files change under mFramesSemaphore.
		try {
			mFramesSemaphore.acquire();
			updateFrames(scaleRecord.bitmap, results);
			mFramesSemaphore.release();
		} catch (InterruptedException e){
			Log.e(TAG, "Unable to update frames, interrupted on semaphore!");
		}
		// The overlay draws the results with the preview scale; postInvalidate requests a redraw
		// from this non-UI thread.
		m_overlayView.setResults(results, m_previewScaledFactor);
		m_overlayView.postInvalidate();
	}

	private boolean canTurnOnLED(Camera.Parameters parameters) {
		// The torch needs both the flash system feature and FLASH_MODE_TORCH in the supported
		// list; a null list counts as none.
		if(!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			return false;
		}
		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		if(supportedFlashModes != null) {
			return supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		}
		return false;
	}

	private int getDisplayRotationInDegrees() {
		int displayRotation = getDisplayRotation();
		// Unknown values count as 0.
		switch (displayRotation) {
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	}

	public void setCameraDisplayOrientation() {
		ensureCameraThread();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(m_cameraIndex, info);
		int degrees = getDisplayRotationInDegrees();
		int result;
		// Example: a front camera with orientation 270 and the display at 0 gives 270, then 90
		// after the mirror step; a back camera with orientation 90 and the display at 90 gives 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		m_camera.setDisplayOrientation(result);
	}

	/**
	 * Rounds the given orientation to a multiple of 90 degrees and passes the
	 * matching rotation to the camera parameters.
	 *
	 * @param orientation
	 *          orientation value, can be OrientationEventListener.ORIENTATION_UNKNOWN.
	 */
	private void onOrientationChanged(int orientation) {
		ensureCameraThread();
		if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		// Rounds to the nearest 90: 44 gives 0, 100 gives 90 and 315 gives 360.
		orientation = ((int)((float)(orientation + 45) / 90f)) * 90;
		m_camera.getParameters().setRotation(getCameraRotationRelativeToDisplayOrientation(orientation));
	}

	/**
	 * Compute the picture orientation relative to the display rotation.
     *<BR><BR>
     * The result of this method can be used in {@link android.hardware.Camera.Parameters#setRotation(int)}
     *
	 * @param screenOrientationDegrees
	 *          0, 90, 180 or 270
	 * @return int
	 */
	private int getCameraRotationRelativeToDisplayOrientation(int screenOrientationDegrees) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(m_cameraIndex, info);
		// Example: front orientation 270 at screen 90 gives 180, and back orientation 90 at screen
		// 90 also gives 180.
		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation - screenOrientationDegrees + 360) % 360;
		}
		return (info.orientation + screenOrientationDegrees) % 360;
	}

	/**
	 * Unlike setCameraDisplayOrientation, there is no mirror step. Example: front 270 at display 0
	 * gives 270 and back 90 at display 0 gives 90; convertFromNV21 turns these into 3 and 1
	 * quarter turns.
	 */
	private int getCameraCallbackRotationDegrees() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(m_cameraIndex, info);
		int displayOrientationDegrees = getDisplayRotationInDegrees();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + displayOrientationDegrees) % 360;
		} else {
			return (info.orientation - displayOrientationDegrees + 360) % 360;
		}
	}

	private static boolean isFrontFacingCamera(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private void restorePhotoSelection(List<Photo> data) {
		if (mPreviouslySelectedPhotoIds == null) {
			return;
		}

		// Saved ids are matched against the loaded photos; ids that are not found are ignored.
		Set<Integer> intSet = new HashSet<>(ListUtil.intArrayToList(mPreviouslySelectedPhotoIds));
		if (intSet.size() > 0) {
			for (Photo photo : data) {
				if (intSet.contains(photo.id)) {
					mSelectedPhotos.add(photo);
				}
			}
		}
	}

	@Override
	public Loader<List<Photo>> onCreateLoader(int id, Bundle args) {
		return new FramesLoader(Application.getAppContext());
	}

	@Override
	public void onLoadFinished(Loader<List<Photo>> loader, List<Photo> data) {
		mProgressBar.setVisibility(View.GONE);
		// Replaces the list with the loaded frames and tells the adapter of the removal and
		// insertion. It then restores the selection and marks the load done.
		final int oldSize = mMostProminentPhotos.size();
		if (oldSize > 0) {
			mMostProminentPhotos.clear();
			mMostProminentAdapter.notifyItemRangeRemoved(0, oldSize);
		}
		mMostProminentPhotos.addAll(data);
		mMostProminentAdapter.notifyItemRangeInserted(0, data.size());
		mMostProminentAdapter.notifyItemRangeChanged(0, data.size());
		mMostProminentTv.setText(String.format(getString(R.string.most_prominent), mMostProminentPhotos.size()));
		restorePhotoSelection(data);
		mPermissionSensitiveLoadStatus = PermissionSensitiveLoadStatus.DONE;
	}

	@Override
	public void onLoaderReset(Loader<List<Photo>> loader) {

	}

	/**
	 * The bitmap is not final because rotation and the eye mode crop replace it.
	 */
	private class ScaleRecord {
		Bitmap bitmap;
		final float scaleFactor;

		ScaleRecord(Bitmap bitmap, float scaleFactor) {
			this.bitmap = bitmap;
			this.scaleFactor = scaleFactor;
		}
	}

	/**
	 * Carries the preview bytes into the detector task; clearData drops the task's reference once
	 * the bytes are converted.
	 */
	private static class DataWrapper {

		private byte[] data;

		public DataWrapper(byte[] data) {
			this.data = data;
		}

		void clearData() {
			data = null;
		}
	}

	private ScaleRecord convertFromNV21(byte[] data, int width, int height,
										int rotationDegrees, boolean isCameraMirrored) {
		int imageWidth = (int)(width * 1.0f);
		int imageHeight = (int)(height * 1.0f);
		// Rounds degrees to quarter turns: 0 gives 0, 90 gives 1, 180 gives 2 and 270 gives 3.
		int convertOrientation = (rotationDegrees + 45) / 90;
		if (m_rgb_buffer == null || m_rgb_buffer.length != imageWidth * imageHeight) {
			m_rgb_buffer = new int[imageWidth * imageHeight];
		}
		Util.convert_NV21_to_RGB(data, width, height, m_rgb_buffer, imageWidth, imageHeight, convertOrientation, isCameraMirrored);
		Bitmap bitmap = null;
		// Quarter turns 1 and 3 swap the sides, so a 1920 by 1080 frame becomes a 1080 by 1920
		// bitmap.
		if (convertOrientation == 0 || convertOrientation == 2) {
			bitmap = Bitmap.createBitmap(m_rgb_buffer, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(m_rgb_buffer, imageHeight, imageWidth, Bitmap.Config.ARGB_8888);
		}
		// Frames are not scaled, so the factor passed to applyScaleFactor is 1.
		float scaleFactor = 1;
		return new ScaleRecord(bitmap, scaleFactor);
	}


	private class OnZoomChangeListener implements Camera.OnZoomChangeListener {
		/**
		 * -1 means no zoom is waiting for the smooth zoom to stop.
		 */
		private int zoomToSetWhenSmoothZoomStopped = -1;
		private int smoothZoomTargetValue;
		private boolean isSmoothZoomInProgress;

		@Override
		public void onZoomChange(int newZoomValue, boolean stopped, Camera camera) {
			// On stop, a waiting zoom is applied and becomes the target; otherwise the reported
			// value becomes the target.
			if (stopped) {
				isSmoothZoomInProgress = false;
				if (zoomToSetWhenSmoothZoomStopped != -1) {
					smoothZoomTargetValue = zoomToSetWhenSmoothZoomStopped;
					setZoom(zoomToSetWhenSmoothZoomStopped);
					zoomToSetWhenSmoothZoomStopped = -1;
				} else {
					smoothZoomTargetValue = newZoomValue;
				}
			} else {
				isSmoothZoomInProgress = newZoomValue == smoothZoomTargetValue;
			}
		}
	}

	/**
	 * Three shapes: replace is (true, photo, index), append is (false, photo, -1), and no change
	 * to the list is (false, null, -1).
	 */
	private class UpdateFramesResult {
		public boolean didReplaceExistingMostProminent;
		public Photo newMostProminent;
		int replacementIndex;

		public UpdateFramesResult(boolean didReplaceExistingMostProminent, Photo newMostProminent, int replacementIndex) {
			this.didReplaceExistingMostProminent = didReplaceExistingMostProminent;
			this.newMostProminent = newMostProminent;
			this.replacementIndex = replacementIndex;
		}
	}

	private void ensureCameraThread() {
		// intentionally empty, no thread check is performed
	}

	/**
	 * Reads the temporary live-scan frames and their cached results on a background thread for
	 * onLoadFinished.
	 */
	static class FramesLoader extends AsyncTaskLoader<List<Photo>> {

		private final ResultsFactory mResultsFactory;
		private List<Photo> data = null;

		public FramesLoader(Context context) {
			super(context);
			mResultsFactory = new ResultsFactory(FaceDetectorFactory.fastInstance(),
				GarnetorDetectorFactory.defaultFastDetector());
		}

		@Override
		protected void onStartLoading() {
			// Delivers any held list, then loads again when the content changed or no list is
			// held.
			if (data != null) {
				deliverResult(data);
			}
			if (takeContentChanged() || data == null) {
				forceLoad();
			}
		}

		@Override public List<Photo> loadInBackground() {
			PhotoLibrary library = PhotoLibrary.getInstance();
			Context applicationContext = Application.getAppContext();
			// Each photo gets its results from this loader's own ResultsFactory cache.
			List<Photo> photos = library.getPhotosWithDescription(applicationContext,
				applicationContext.getString(R.string.cradle_live_scan_tmp));
			for (Photo photo : photos) {
				photo.results = mResultsFactory.cachedResultsForImage(photo.id);
			}
			return photos;
		}
	}
}
