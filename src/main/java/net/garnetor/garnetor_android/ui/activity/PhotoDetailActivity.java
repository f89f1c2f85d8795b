/*
 * Shows a chosen set of photos one at a time in a swipeable pager, with a side list of eye crops
 * for the photo on screen and an upload button that appears only for photos not yet uploaded whose
 * state is 6. The photo ids, list type and start index come from the launching intent, and saved
 * state overrides them. They are turned into mPhotos, which the pager adapter, the crop loader,
 * the broadcast receiver and the delete action all read, indexed by mCurrentPhotoIndex. Local
 * broadcasts for finished searches and uploads update photo states and the upload button, and can
 * open the upload dialog.
 */
package net.garnetor.garnetor_android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.background.PhotoSearchIntentService;
import net.garnetor.garnetor_android.detector.FaceDetectorFactory;
import net.garnetor.garnetor_android.detector.GarnetorDetectorFactory;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.misc.EventBus;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.ListUtil;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.adapter.ARecyclerAdapter;
import net.garnetor.garnetor_android.model.adapter.ItemOffsetDecoration;
import net.garnetor.garnetor_android.model.adapter.RecyclerHolder;
import net.garnetor.garnetor_android.model.entity.EyeCrop;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.Application;
import net.garnetor.garnetor_android.ui.BaseActivity;
import net.garnetor.garnetor_android.ui.dialog.UploadDialog;

public class PhotoDetailActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<List<EyeCrop>>, UploadDialog.InteractionListener{
  private static final String TAG = "PhotoDetailActivity";

  /**
   * These keys name both the intent extras written by buildIntent and, for the first three, the
   * values kept across recreation in onSaveInstanceState.
   */
  private static final String KEY_PHOTO_IDS = "key_photo_ids";
  private static final String KEY_PHOTOS_TYPE = "key_photos_type";
  private static final String KEY_CURRENT_PHOTO_INDEX = "key_current_photo_index";
  private static final String KEY_VIBRATE_ON_DIALOG =
      "key_vibrate_on_dialog";
  private static final String KEY_SHOW_UPLOAD_DIALOG_ON_STARTUP =
      "key_show_upload_dialog_on_startup";

  protected final int cellPadingDimenRes = R.dimen.photos_grid_padding;

  @BindView(R.id.main_layout) RelativeLayout mMainLayout;
  @BindView(R.id.view_pager) ViewPager mViewPager;
  @BindView(R.id.toolbar) Toolbar mToolbar;
  @BindView(R.id.middle_toolbar_layout) LinearLayout mMiddleToolbarLayout;
  @BindView(R.id.top_toolbar_tv) TextView mTopToolbarTv;
  @BindView(R.id.bottom_toolbar_tv) TextView mBottomToolbarTv;
  @BindView(R.id.ib_up) ImageButton mIbUp;
  @BindView(R.id.btn_upload) LinearLayout mUploadBtn;
  @BindView(R.id.ib_down) ImageButton mIbDown;
  @BindView(R.id.bottom_layout) FrameLayout mBottomLayout;
  @BindView(R.id.eye_crops_layout) FrameLayout mEyeCropsLayout;
  @BindView(R.id.recycler) RecyclerView mRecycler;
  /**
   * A placeholder image of the starting photo, loaded in loadPhotos and covering the pager until a
   * page image finishes loading or the pager first scrolls.
   */
  @BindView(R.id.mock_iv) ImageView mMockIv;

  private ViewPagerAdapter mPagerAdapter;
  /**
   * Kept so the delete handler can call onPageSelected directly after the pager contents change.
   */
  private ViewPager.OnPageChangeListener mPageChangeListener;
  private ARecyclerAdapter<EyeCrop> mEyeCropsAdapter;

  /**
   * The adapter is built over this exact list, so onLoadFinished refills it in place instead of
   * assigning a new list.
   */
  private List<EyeCrop> mEyeCrops = new ArrayList<>();
  /**
   * Shared by the pager adapter, the receiver and the delete handler, with mCurrentPhotoIndex as
   * the position of the photo on screen.
   */
  private List<Photo> mPhotos = new ArrayList<>();
  private int mCurrentPhotoIndex;
  private boolean mIsDeveloperModeOn;

  private EyeCropsLoader mLoader;
  private int mPhotosType;
  private ArrayList<Integer> mPhotoIds;
  private LinearLayoutManager mLayoutManager;
  private boolean mVibrateOnDialog;
  private boolean mShowUploadDialogOnStartup;
  /**
   * Used only in loadPhotos, to ask whether a cached result already exists for the starting photo.
   */
  ResultsFactory mResultsFactory =
      new ResultsFactory(FaceDetectorFactory.fastInstance(), GarnetorDetectorFactory
          .defaultAccurateDetector());

  /**
   * Registered in onStart and unregistered in onStop, so it only gets broadcasts while the
   * activity is visible.
   */
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("net.garnetor.garnetor_android.service.ACTION_UPLOAD_FINISHED".equals(intent.getAction())) {
        boolean wasSuccessful = intent.getBooleanExtra(
            "net.garnetor.garnetor_android.service.EXTRA_FINISHED_SUCCESSFULLY", false);
        Toast.makeText(PhotoDetailActivity.this, wasSuccessful ? getString(
            R.string.upload_successful)
            : getString(
            R.string.upload_failed), Toast.LENGTH_SHORT).show();
        // After an upload finishes, the button is hidden if the current photo is recorded as
        // uploaded. Unlike the other visibility checks, this one does not test the photo state.
        boolean uploaded =
            UploadedPhoto.existsWithId(mPhotos.get(mCurrentPhotoIndex).id, DB.getInstance(context));
        mUploadBtn.setVisibility(uploaded ? View.INVISIBLE : View.VISIBLE);
      } else if ("net.garnetor.garnetor_android.service.ACTION_SEARCH_FINISHED".equals(intent.getAction())) {

        // The original list names every photo the search looked at. The garnetor list names the
        // subset with a positive result and may be absent; it is then treated as empty.
        int[] originalIdsInt = intent.getIntArrayExtra(
            "net.garnetor.garnetor_android.service.EXTRA_SEARCH_FINISHED_ORIG_LIST");
        int[] garnetorIdsInt = intent.getIntArrayExtra(
            "net.garnetor.garnetor_android.service.EXTRA_SEARCH_FINISHED_GARNETOR_LIST");
        Set<Integer> originalIds = new HashSet<>(ListUtil.intArrayToList(originalIdsInt));
        Set<Integer> garnetorIds = garnetorIdsInt == null
            ? new HashSet<Integer>() : new HashSet<>(ListUtil.intArrayToList(garnetorIdsInt));
        List<Photo> changed = new ArrayList<>();
        // Each photo here that the search covered is set to state 6 if it is in the positive list,
        // or 7 if not. The loader is told its content changed so the crops reload for the current
        // index.
        for (int i = 0; i < mPhotos.size(); i++) {
          Photo photo = mPhotos.get(i);
          if (originalIds.contains(photo.id)) {
            boolean isGarnetor = garnetorIds.contains(photo.id);
            photo.state = isGarnetor ? 6 : 7;
            changed.add(photo);
            mLoader.onContentChanged();

            // Also, if we got a notification, check if the search matches the current photo index
            // and reevaluate the upload button's visibility
            if (i == mCurrentPhotoIndex) {
              mUploadBtn.setVisibility(
                  !UploadedPhoto.existsWithId(photo.id, DB.getInstance(context))
                  && isGarnetor ? View.VISIBLE : View.INVISIBLE);
            }
          }
        }
        // Posted even when no photo on this screen was covered, in which case the list is empty.
        EventBus.getDefault().post(new Event.PhotosStateChanged(changed));

        // Only show/update dialog if we got new garnetor results
        if (!isFinishing() && !garnetorIds.isEmpty()){
          List<Integer> newGarnetorIds =
              UploadedPhoto.filterNotUploaded(DB.getInstance(context), garnetorIds);
          if (newGarnetorIds.size() > 0){
            showUploadDialogOrUpdateCurrent(false, true);
          }
        }
      }
    }
  };

  /**
   * Clamps index into 0..size-1. With 5 crops, -1 becomes 0 and 7 becomes 4. With an empty list
   * the upper bound is -1, so the result is -1.
   */
  private int withinBounds(int index, List<EyeCrop> eyeCrops) {
    if (index < 0) {
      index = 0;
    } else if (index > eyeCrops.size() - 1) {
      index = eyeCrops.size() - 1;
    }
    return index;
  }

  /**
   * If the top visible row is fully shown, scrolls one row earlier. Otherwise it scrolls to the
   * partly hidden top row. With rows 3..6 visible and row 3 whole, this goes to 2. If the last row
   * was visible, the down button is shown again, since moving up leaves the end.
   */
  @OnClick void onUpPressed() {
    int lastPos = mLayoutManager.findLastVisibleItemPosition();
    int firstPos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
    int currentPos = mLayoutManager.findFirstVisibleItemPosition();

    if (currentPos == firstPos) {
      mRecycler.scrollToPosition(withinBounds(firstPos - 1, mEyeCrops));
    } else {
      mRecycler.scrollToPosition(withinBounds(currentPos, mEyeCrops));
    }

    if (lastPos == mEyeCropsAdapter.getItemCount() - 1) {
      mIbDown.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Mirrors onUpPressed. With rows 2..5 visible and row 5 whole, it scrolls to 6. A partly hidden
   * bottom row is scrolled to itself. If row 0 was visible, the up button is shown again.
   */
  @OnClick void onDownPressed() {
    int firstPos = mLayoutManager.findFirstVisibleItemPosition();
    int lastCompletePos = mLayoutManager.findLastCompletelyVisibleItemPosition();
    int lastPos = mLayoutManager.findLastVisibleItemPosition();

    if (lastPos == lastCompletePos) {
      mRecycler.scrollToPosition(withinBounds(lastCompletePos + 1, mEyeCrops));
    } else {
      mRecycler.scrollToPosition(withinBounds(lastPos, mEyeCrops));
    }

    if (firstPos == 0) {
      mIbUp.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A button press opens the dialog as voluntary and without vibration.
   */
  @OnClick
  void onUploadDialogClicked() {
    showUploadDialogOrUpdateCurrent(true, false);
  }

  /**
   * Reuses an existing dialog found by its tag only when its voluntary flag matches, reloading its
   * photos and crops. Otherwise a new dialog for the current photo is created and shown. Vibration
   * for 500 ms happens only on that creation path.
   */
  void showUploadDialogOrUpdateCurrent(boolean isVoluntary, boolean vibrate){

    UploadDialog dialog;
    Fragment currentDialog =
        getSupportFragmentManager().findFragmentByTag(UploadDialog.TAG);

    if (currentDialog != null){
      dialog = (UploadDialog) currentDialog;

      if (dialog.isVoluntary() == isVoluntary){
        dialog.forceReloadPhotosAndCrops();
        return;
      }
    }

    // Create a new dialog
    dialog = UploadDialog.newInstance(mPhotos.get(mCurrentPhotoIndex).id,
        mPhotosType, isVoluntary,
        false);
    // The no-title style is applied only while the activity is not finishing, and show is called
    // either way.
    if (!isFinishing()){
      dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.UploadDialogTheme);
    }
    dialog.show(getSupportFragmentManager(), UploadDialog.TAG);

    if (vibrate) {
      ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
    }
  }

  /**
   * Builds the intent whose extras loadExtras reads back under the same keys.
   */
  public static Intent buildIntent(Context context, int photosType, int currentPhotoIndex,
      ArrayList<Integer> photoIds, boolean showUploadDialogOnStartup, boolean vibrateOnDialog) {
    Intent intent = new Intent(context, PhotoDetailActivity.class);
    intent.putExtra(KEY_PHOTOS_TYPE, photosType);
    intent.putExtra(KEY_CURRENT_PHOTO_INDEX, currentPhotoIndex);
    intent.putIntegerArrayListExtra(KEY_PHOTO_IDS, photoIds);
    intent.putExtra(KEY_SHOW_UPLOAD_DIALOG_ON_STARTUP,
        showUploadDialogOnStartup);
    intent.putExtra(KEY_VIBRATE_ON_DIALOG, vibrateOnDialog);
    return intent;
  }

  /**
   * The -1 defaults mark missing extras. If the id list, the index or the type is missing, all
   * three fall back to an empty list, index 0 and type 2, and Config.throwIfDebugging is called.
   * When the intent has no extras at all, the fields keep their previous values before that check.
   */
  private void loadExtras(){
    Intent intent = getIntent();

    if (intent != null && intent.getExtras() != null) {
      mPhotosType = intent.getIntExtra(KEY_PHOTOS_TYPE, -1);
      mCurrentPhotoIndex = intent.getIntExtra(KEY_CURRENT_PHOTO_INDEX, -1);
      mPhotoIds = intent.getIntegerArrayListExtra(KEY_PHOTO_IDS);
      mVibrateOnDialog = intent.getBooleanExtra(KEY_VIBRATE_ON_DIALOG, false);
      mShowUploadDialogOnStartup = intent.getBooleanExtra
          (KEY_SHOW_UPLOAD_DIALOG_ON_STARTUP,
          false);
    }

    if (mPhotoIds == null || mCurrentPhotoIndex == -1 || mPhotosType == -1) {
      mPhotoIds = new ArrayList<>();
      mCurrentPhotoIndex = 0;
      mPhotosType = 2;

      Config.throwIfDebugging(PhotoDetailActivity.class.getSimpleName() +
          " is missing photos type, initial photo id or photo ids in intent extras");
    }
  }

  /**
   * Each key present replaces the value taken from the intent extras. The dialog flags are not
   * saved here, so after recreation they still come from the intent.
   */
  private void loadSavedState(Bundle savedState){
    if (savedState != null) {
      if (savedState.containsKey(KEY_PHOTOS_TYPE))
        mPhotosType = savedState.getInt(KEY_PHOTOS_TYPE);
      if (savedState.containsKey(KEY_CURRENT_PHOTO_INDEX))
        mCurrentPhotoIndex = savedState.getInt(KEY_CURRENT_PHOTO_INDEX);
      if (savedState.containsKey(KEY_PHOTO_IDS))
        mPhotoIds = savedState.getIntegerArrayList(KEY_PHOTO_IDS);
    }
  }

  /**
   * Keeps the list, type and current index so a recreated activity opens on the same photo.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putIntegerArrayList(KEY_PHOTO_IDS, mPhotoIds);
    outState.putInt(KEY_PHOTOS_TYPE, mPhotosType);
    outState.putInt(KEY_CURRENT_PHOTO_INDEX, mCurrentPhotoIndex);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Both actions go to the same receiver, which tells them apart by the action string.
    IntentFilter filter = new IntentFilter("net.garnetor.garnetor_android.service.ACTION_SEARCH_FINISHED");
    filter.addAction("net.garnetor.garnetor_android.service.ACTION_UPLOAD_FINISHED");
    LocalBroadcastManager.getInstance(this).registerReceiver(
        mBroadcastReceiver, filter);
  }

  @Override
  protected void onStop() {
    super.onStop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(
        mBroadcastReceiver);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_photo_detail, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Views are bound before loadContentFromIntent because loadPhotos and setupTitle write to the
   * upload button, the placeholder image and the toolbar texts. The adapters and the loader are
   * set up after mPhotos is loaded, because both read it.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_detail);
    ButterKnife.bind(this);
    loadContentFromIntent(savedInstanceState);

    setSupportActionBar(mToolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setElevation(0.0f);
    }
    centerToolbarLayout();

    if (mPhotoIds == null) {
      return;
    }

    setupAdapters();
    // Loader id 0. The cast holds because onCreateLoader returns an EyeCropsLoader.
    mLoader = (EyeCropsLoader) getSupportLoaderManager().initLoader(0, null, this);

    // Runs after setAdapter so the pager has pages to select.
    mViewPager.setCurrentItem(mCurrentPhotoIndex);

    if (mShowUploadDialogOnStartup){
      showUploadDialogOrUpdateCurrent(false, mVibrateOnDialog);
    }
  }

  /**
   * setIntent comes first so that loadExtras reads the new extras. No saved state is passed, so
   * nothing overrides them.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    loadContentFromIntent(null);
  }

  /**
   * Extras first, then saved state over them, then the photos and title built from the result.
   * Both setupTitle and loadPhotos depend on mPhotosType, mPhotoIds and mCurrentPhotoIndex being
   * final by then.
   */
  private void loadContentFromIntent(@Nullable Bundle savedState){
    loadExtras();

    if (savedState != null) {
      loadSavedState(savedState);
    }

    // Read once here. It decides whether crop rows show their confidence text.
    mIsDeveloperModeOn = mConfig.isDeveloperModeOn();
    mToolbar = findViewById(R.id.toolbar);
    loadPhotos();
    setupTitle();
  }

  /**
   * Maps the type codes 1 to 4 to their title strings. Any other code uses the all-photos title
   * and calls Config.throwIfDebugging.
   */
  private void setupTitle(){

    int currentTypeName;

    switch (mPhotosType){
      case 1:
        currentTypeName = R.string.suspicious_photos;
        break;
      case 2:
        currentTypeName = R.string.all_photos;
        break;
      case 3:
        currentTypeName = R.string.live_scan_most_prominent_title;
        break;
      case 4:
        currentTypeName = R.string.live_scan_most_recent_title;
        break;
      default:
        currentTypeName = R.string.all_photos;
        Config.throwIfDebugging("Unknown photos type: " + mPhotosType);
        break;
    }

    mTopToolbarTv.setText(currentTypeName);
    mBottomToolbarTv.setText(getCurrentPhotoIndexString());
  }

  /**
   * The addition runs before the string join, so index 0 of 12 photos gives "1/12", not "01/12".
   */
  private String getCurrentPhotoIndexString(){
    return mCurrentPhotoIndex + 1 + "/" + mPhotos.size();
  }

  private void setupAdapters() {

    mPagerAdapter = new ViewPagerAdapter(Application.getAppContext());
    mViewPager.setAdapter(mPagerAdapter);
    // Keeps two pages on each side of the current one alive.
    mViewPager.setOffscreenPageLimit(2);
    mViewPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any scroll means the real pages are in place, so the placeholder is removed.
        hideMockIv();
      }

      @Override
      public void onPageSelected(int position) {

        // Updates the index, the counter text and the loader index before forceLoad, so the new
        // crops belong to this page. The upload button shows only for a photo not yet uploaded
        // whose state is 6.
        mCurrentPhotoIndex = position;

        mBottomToolbarTv.setText(getCurrentPhotoIndexString());

        mLoader.setCurrentIndex(position);
        mLoader.forceLoad();

        Context context = Application.getAppContext();
        Photo photo = mPhotos.get(mCurrentPhotoIndex);

        mUploadBtn.setVisibility(!UploadedPhoto.existsWithId(photo.id, DB.getInstance(context))
            && mPhotos.get(position).state == 6 ?
            View.VISIBLE : View.INVISIBLE);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    mEyeCropsAdapter = new ARecyclerAdapter<EyeCrop>(this, mEyeCrops, new EyeCrop.ListHolder(new View(this))) {
      @Override
      public void processHolderAndItemAtIndex(RecyclerHolder<EyeCrop> holder, EyeCrop item,
          View view, int position) {
        super.processHolderAndItemAtIndex(holder, item, view, position);

        EyeCrop.ListHolder listHolder = (EyeCrop.ListHolder) holder;

        // Positive crops get a red background and others green. The confidence text takes no space
        // unless developer mode is on.
        int bgColor = item.isGarnetor ? R.color.red : R.color.green;
        listHolder.eyeIv.setBackgroundResource(bgColor);
        listHolder.eyeIv.setImageBitmap(item.bitmap);
        listHolder.confidenceTv.setText(Util.getConfidenceString(item.garnetorProbability));
        listHolder.confidenceTv.setVisibility(mIsDeveloperModeOn
            ? View.VISIBLE
            : View.GONE);
      }

      @Override
      public RecyclerHolder<EyeCrop> onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layout = R.layout.row_eye_crop;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layout, parent, false);

        // Rows are inflated from row_eye_crop and get their subviews set up before binding.
        RecyclerHolder<EyeCrop> holder = new EyeCrop.ListHolder(v);
        holder.setupViews(v);
        return holder;
      }
    };

    mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    mRecycler.setLayoutManager(mLayoutManager);
    mRecycler.setAdapter(mEyeCropsAdapter);
    // One column spacing, using the same padding dimension as the photo grid.
    mRecycler.addItemDecoration(new ItemOffsetDecoration(Application.getAppContext(),
        R.dimen.photos_grid_padding,
        1));

    // Hides the up button when row 0 is fully shown, and the down button when the last row is.
    // With 8 crops, a last full row of 7 hides the down button.
    mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int firstCompletePos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompletePos = mLayoutManager.findLastCompletelyVisibleItemPosition();

        mIbUp.setVisibility(firstCompletePos == 0 ? View.GONE : View.VISIBLE);
        mIbDown.setVisibility(lastCompletePos == mEyeCropsAdapter.getItemCount() - 1 ? View.GONE : View.VISIBLE);
      }

    });
  }

  /**
   * Resolves the ids into Photo objects. An empty result returns early, leaving the button, the
   * placeholder and the search untouched. Otherwise the button state and the placeholder image are
   * set from the photo at mCurrentPhotoIndex.
   */
  private void loadPhotos() {
    PhotoLibrary library = PhotoLibrary.getInstance();
    mPhotos = library.getPhotosWithIds(this, mPhotoIds);

    if (mPhotos.isEmpty()) {
      Config.throwIfDebugging("No photos to show!");
      return;
    }

    // Get the current photo
    Photo photo = mPhotos.get(mCurrentPhotoIndex);

    // Update upload button state
    mUploadBtn.setVisibility(!UploadedPhoto.existsWithId(photo.id, DB.getInstance(
        Application.getAppContext()))
        && mCurrentPhotoIndex != -1
        && photo.state == 6 ?
        View.VISIBLE : View.INVISIBLE);

    // Build a mock imageview to avoid flashes when the viewpager does its thing
    int initialPhotoId = mPhotos.get(mCurrentPhotoIndex).id;
    // Picasso fills the placeholder from the photo's file path, sized to the view.
    Picasso.with(this).load(mPhotos.get(mCurrentPhotoIndex).path).fit().into(mMockIv);

    // Invoke a search if a cached result was not found
    if (mResultsFactory.cachedResultsForImage(initialPhotoId) == null){
      // A search is started for the starting photo alone, and only when there is no cached result.
      // Its outcome comes back through ACTION_SEARCH_FINISHED.
      PhotoSearchIntentService
          .startActionImageIdSearch(this,
              new int[]{ initialPhotoId }, false, false, true);
    }
  }

  /**
   * After every toolbar layout, the middle layout's x is moved so its center meets the toolbar's
   * center. A 1080-wide toolbar and a 300-wide title give 540 - 150 = 390. The int cast drops
   * fractions, so a width of 1081 also gives 390.
   */
  private void centerToolbarLayout(){
    mToolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        double toolbarWidth = mToolbar.getWidth();
        double toolbarMidPoint = toolbarWidth /2;
        double titleWidth = mMiddleToolbarLayout.getWidth();
        double half = titleWidth / 2;
        float currentTitleLayoutX = mMiddleToolbarLayout.getX();

        float ideal = (int) (toolbarMidPoint - half);

        // Skipping an unchanged position avoids setting x on every layout pass.
        if (currentTitleLayoutX != ideal){
          mMiddleToolbarLayout.setX(ideal);
        }
      }
    });
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_delete: {
        // Deletion runs only after the user confirms. The delete case then breaks and still
        // reaches the super call.
        new AlertDialog.Builder(this)
            .setCancelable(true)
            .setTitle(getString(R.string.delete_photo))
            .setMessage(getString(R.string.do_you_want_to_delete_this_photo))
            .setPositiveButton(getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    // The index is taken before the list shrinks, so the photo removed from
                    // mPhotos is the same one whose file was removed.
                    int deletedPhotoIndex = mCurrentPhotoIndex;

                    PhotoLibrary.getInstance()
                        .removeImage(mPhotos.get(mCurrentPhotoIndex).path);
                    EventBus.getDefault().post(new Event.PhotosChanged());
                    mPhotos.remove(deletedPhotoIndex);
                    mPagerAdapter.notifyDataSetChanged();

                    // Removing the last photo closes the screen, because there is nothing left to
                    // page to.
                    if (mPhotos.size() == 0) {
                      finish();
                    } else {
                      // The pager now shows the photo that took the deleted one's place, or the
                      // one before it when the last was deleted; select it as if paged to.
                      mPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
                      dialog.dismiss();
                    }
                  }
                })
            .setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
            .create()
            .show();
        break;
      }
      // The toolbar's up arrow acts as back and reports the item handled.
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public boolean interceptsEvents() {
    return false;
  }

  /**
   * The loader keeps a reference to the mPhotos list that exists when it is created.
   */
  @Override public Loader<List<EyeCrop>> onCreateLoader(int id, Bundle bundle) {
    return new EyeCropsLoader(Application.getAppContext(), mPhotos);
  }

  /**
   * Hides the whole crop panel when the current photo has no crops.
   */
  @Override public void onLoadFinished(Loader<List<EyeCrop>> loader, List<EyeCrop> eyeCrops) {
    mEyeCrops.clear();
    mEyeCrops.addAll(eyeCrops);

    if (!mEyeCrops.isEmpty()) {
      mEyeCropsLayout.setVisibility(View.VISIBLE);
    } else {
      mEyeCropsLayout.setVisibility(View.GONE);
    }
    mEyeCropsAdapter.notifyDataSetChanged();
  }

  @Override public void onLoaderReset(Loader<List<EyeCrop>> loader) {

  }

  /**
   * Acts only while the placeholder is visible, and drops its bitmap when hiding it.
   */
  private void hideMockIv() {
    // Hide the mock imageview now that the other one knows what to do
    if (mMockIv.getVisibility() == View.VISIBLE){
      mMockIv.setImageBitmap(null);
      mMockIv.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the crop list for one photo on a background thread by passing the photo list and
   * currentIndex to Util.getEyeCrops. currentIndex starts at 0 and is set by onPageSelected before
   * each forceLoad.
   */
  static class EyeCropsLoader extends AsyncTaskLoader<List<EyeCrop>> {

    private List<Photo> photos;
    private int currentIndex;

    public void setCurrentIndex(int currentIndex){
      this.currentIndex = currentIndex;
    }
    public EyeCropsLoader(Context context, List<Photo> photos) {
      super(context);
      this.photos = photos;
    }

    @Override
    protected void onStartLoading() {
      // The first page gets no onPageSelected, so its crops load when the screen starts.
      if (!photos.isEmpty()) forceLoad();
    }

    @Override
    public List<EyeCrop> loadInBackground() {
      return loadEyeCrops();
    }

    private List<EyeCrop> loadEyeCrops() {
      return Util.getEyeCrops(photos, currentIndex);
    }
  }

  /**
   * Reads mPhotos directly, so after a delete and notifyDataSetChanged the page count follows the
   * shorter list.
   */
  private class ViewPagerAdapter extends PagerAdapter {
    private Context mContext;

    public ViewPagerAdapter(Context context) {
      mContext = context;
    }

    @Override
    public int getCount() {
      return mPhotos.size();
    }

    /**
     * Each page is a tiling, zoomable image view loaded from the photo's file URI and rotated by
     * the photo's orientation. Its load or error callback removes the placeholder. The listener is
     * stored on the Photo and passed to the view.
     */
    @Override public Object instantiateItem(ViewGroup container, int position) {
      SubsamplingScaleImageView view = (SubsamplingScaleImageView)
          getLayoutInflater().inflate(R.layout.photo_detail_item, container, false);
      container.addView(view);

      final Photo photo = mPhotos.get(position);
      photo.listener = new SubsamplingScaleImageView.DefaultOnImageEventListener(){
        @Override public void onImageLoaded() {
          hideMockIv();
        }

        @Override public void onImageLoadError(Exception e) {
          hideMockIv();
        }
      };

      view.setOnImageEventListener(photo.listener);
      // Tiles are loaded at 160 dpi or more, and a double tap zooms to 200 dpi.
      view.setMinimumTileDpi(160);
      view.setDoubleTapZoomDpi(200);
      view.setOrientation(photo.orientation);
      view.setImage(ImageSource.uri("file://" + photo.path));
      return view;
    }

    /**
     * Removes the same view that instantiateItem added and returned as the page key.
     */
    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((SubsamplingScaleImageView) object);
    }

    @Override public int getItemPosition(Object object) {
      // Pages are rebuilt after a delete, so no page keeps showing a removed photo.
      return POSITION_NONE;
    }

    /**
     * The page key is the view itself, so identity is enough.
     */
    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }
}
