/*
 * Shows a dialog that lists photos of one type not yet uploaded in a selectable grid and, on
 * confirmation, starts a background upload of the selected photos' ids with an optional contact
 * email. Two loaders fill it: loader 10 supplies the photo list, and loader 11 supplies up to two
 * of each photo's eye crops with the highest probability. Both loaders start only once storage
 * read permission is held. The selection lives in mSelectedPhotos, which the two radio buttons,
 * each cell's click and checkbox listeners, and onLoadFinished all change, and each change ends in
 * onSelectedPhotosChanged to refresh the upload button and counter. The selection survives
 * recreation as a list of ids that is matched back to photos when the list loads, and the grid has
 * 3 columns in portrait and 6 otherwise.
 */
package net.garnetor.garnetor_android.ui.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.background.UploadIntentService;
import net.garnetor.garnetor_android.detector.DecisionModule;
import net.garnetor.garnetor_android.detector.DecisionModuleFactory;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.misc.NetworkUtil;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.SimpleCallback;
import net.garnetor.garnetor_android.misc.util.VisualUtil;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.adapter.ARecyclerAdapter;
import net.garnetor.garnetor_android.model.adapter.ItemOffsetDecoration;
import net.garnetor.garnetor_android.model.adapter.RecyclerHolder;
import net.garnetor.garnetor_android.model.entity.EyeCrop;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.Application;
import net.garnetor.garnetor_android.ui.fragment.BaseFragment;

import org.greenrobot.eventbus.Subscribe;

public class UploadDialog extends BaseDialog implements LoaderManager.LoaderCallbacks {

    public static final String TAG = "UploadDialog";

    @BindView(R.id.recycler) RecyclerView mRecycler;
    @BindView(R.id.btn_upload) Button mUploadBtn;
    
    @BindView(R.id.icon_iv) ImageView mIconIv;
    @BindView(R.id.title_tv) TextView mTitleTv;
    @BindView(R.id.subtitle_tv) TextView mSubtitleTv;
    
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;
    
    @BindView(R.id.rb_select_all) RadioButton mSelectAllRb;
    @BindView(R.id.rb_select_indiv) RadioButton mSelectIndividualRb;
    
    @BindView(R.id.main_layout) RelativeLayout mMainLayout;

    // state:
    private ARecyclerAdapter mAdapter;
    /**
     * Set in onStart from the host activity and cleared in onStop, so it is non-null only while
     * the dialog is started.
     */
    private InteractionListener mListener;
    /**
     * One of the Configuration orientation constants; it drives the span count through
     * getNumColumns and is updated by OrientationChanged events.
     */
    private int mScreenOrientation;
    /**
     * Backing list of the adapter; it is cleared and refilled in place on each list load, so the
     * adapter keeps the same list instance.
     */
    private List<Photo> mPhotos = new ArrayList<>();
    /**
     * Photo to the two most probable eye crops, replaced whole by each crop load; lookups rely on
     * Photo equality because the keys come from a separate photo load.
     */
    private Map<Photo, Pair<EyeCrop, EyeCrop>> mCrops = new HashMap<Photo, Pair<EyeCrop, EyeCrop>>();
    protected final PhotoLibrary mLibrary = PhotoLibrary.getInstance();
    /**
     * Decides per crop probability whether a crop is highlighted in its cell.
     */
    private DecisionModule mDecisionModule = DecisionModuleFactory.defaultInstance();

    // param
    private boolean mVoluntary;
    /**
     * Dimension resource read by getCellPadding; the same resource also sets the item decoration's
     * spacing.
     */
    protected final int cellPadingDimenRes = R.dimen.photos_grid_padding;
    /**
     * Starts at 3 and is used for the initial layout manager, the cell size and the item
     * decoration; updateLayout changes only the layout manager's span count, not this field.
     */
    public int numColumns = 3;

    /**
     * Ids restored from saved state. When non-null, the restored selection wins and the trigger
     * photo is not auto-selected on load.
     */
    private ArrayList<Integer> mSelectedPhotoIds;
    /**
     * Current selection; the upload button is enabled exactly when it is non-empty.
     */
    private Set<Photo> mSelectedPhotos = new HashSet<>();
    /**
     * Either SELECT_ALL or SELECT_INDIVIDUAL; it is written by the radio handlers and switched
     * back to individual when a photo is deselected in select-all mode.
     */
    private int mSelectionMode;
    private int SELECT_ALL = 1;
    private int SELECT_INDIVIDUAL = 2;
    /**
     * Chooses which photos loadPhotos gathers: 1 and 2 give saved suspicious photos, 3 gives
     * temporary and permanent cradle scans, and 4 gives the most recent and permanent cradle
     * scans.
     */
    private int mPhotosType;
    private static final String KEY_PHOTOS_TYPE = "key_photos_type";
    
    private static final String KEY_PRESELECT_ALL = "key_preselect_all";
    private static final String SELECTION_MODE_KEY = "selection_mode_key";
    private static final String SELECTED_PHOTO_IDS_KEY = "selected_photo_ids";
    private static final String KEY_VOLUNTARY = "key_voluntary";
    
    private static final String TRIGGER_PHOTO_ID_KEY = "trigger_photo_id_key";
    /**
     * Id of the photo that opened the dialog, or -1 for none; when that photo is in the list, it
     * is moved to the front.
     */
    private int mTriggerPhotoId = -1;
    
    GridLayoutManager mLayoutManager;

    /**
     * Stores all four values as fragment arguments, so they are still there when the framework
     * recreates the dialog; onCreate reads them back.
     */
    public static UploadDialog newInstance(int triggerPhotoId, int photosType, boolean voluntary, boolean preselectAll) {
        UploadDialog fragment = new UploadDialog();
        Bundle args = new Bundle();

        args.putInt(TRIGGER_PHOTO_ID_KEY, triggerPhotoId);
        args.putInt(KEY_PHOTOS_TYPE, photosType);
        args.putBoolean(KEY_VOLUNTARY, voluntary);
        args.putBoolean(KEY_PRESELECT_ALL, preselectAll);
        
        fragment.setArguments(args);

        return fragment;
    }
    
    public UploadDialog() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Defaults to individual selection. Saved state is read first and the arguments after; a
        // preselectAll argument applies only to a new dialog, so a restored mode stays.
        // KEY_PHOTOS_TYPE is never saved, so the argument is what supplies it.
        mSelectionMode = SELECT_INDIVIDUAL;

        // restore saved state:
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTION_MODE_KEY))
                mSelectionMode = savedInstanceState.getInt(SELECTION_MODE_KEY);
            if (savedInstanceState.containsKey(SELECTED_PHOTO_IDS_KEY))
                mSelectedPhotoIds = savedInstanceState.getIntegerArrayList(SELECTED_PHOTO_IDS_KEY);
            if (savedInstanceState.containsKey(KEY_PHOTOS_TYPE))
                mPhotosType = savedInstanceState.getInt(KEY_PHOTOS_TYPE);
        }
        
        // get passed arguments:
        Bundle args = this.getArguments();
        if (args != null) {
            if (args.containsKey(TRIGGER_PHOTO_ID_KEY))
                mTriggerPhotoId = args.getInt(TRIGGER_PHOTO_ID_KEY);
            if (args.containsKey(KEY_PHOTOS_TYPE))
                mPhotosType = args.getInt(KEY_PHOTOS_TYPE);
            if (args.containsKey(KEY_VOLUNTARY))
                mVoluntary = args.getBoolean(KEY_VOLUNTARY);
            if (savedInstanceState == null && args.containsKey(KEY_PRESELECT_ALL) && args.getBoolean(KEY_PRESELECT_ALL))
                mSelectionMode = SELECT_ALL;
        }
    }
    
    /**
     * Only the mode and the selected ids are saved; the photos and crops are rebuilt by the
     * loaders after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Persist state between orientation changes
        bundle.putInt(SELECTION_MODE_KEY, mSelectionMode);
        // Photo objects are saved as their ids, which onCreate restores into mSelectedPhotoIds and
        // onLoadFinished turns back into photos.
        bundle.putIntegerArrayList(SELECTED_PHOTO_IDS_KEY, Photo.toIds(mSelectedPhotos));

        super.onSaveInstanceState(bundle);
    }
    
    /**
     * Checks connectivity with a quick test, then asks for an optional contact email before
     * queuing the upload. If the check fails, only a toast is shown and nothing is uploaded.
     */
    @OnClick void onUploadBtnClicked() {
        if (!NetworkUtil.isNetworkAvailableQuick()) {
            Toast.makeText(mActivity, getString(R.string.check_your_internet_connection), Toast.LENGTH_LONG).show();
            
        } else {
            // ask user for a contact email before uploading:
            final EditText editText = new EditText(mActivity);

            // define a margin defined in an XML resource
            final int margin = getResources().getDimensionPixelSize(R.dimen.medium_padding);

            // build the window
            FrameLayout container = new FrameLayout(mActivity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin;
            params.rightMargin = margin;
            editText.setLayoutParams(params);
            container.addView(editText);

            // set up input edit text:
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Prefills the previously entered address so a repeat upload needs no retyping.
            String prevEmail = mConfig.getEmailForUploading();
            if (!TextUtils.isEmpty(prevEmail))
                editText.setText(prevEmail);

            // show dialog
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(true)
                    .setTitle(getString(R.string.result_upload_email_prompt_title))
                    .setMessage(getString(R.string.result_upload_email_prompt_message))
                    .setView(container)
                    .setPositiveButton(getString(R.string.result_upload_email_prompt_entered),
                            new DialogInterface.OnClickListener() {
                                // Runs a second, slower connectivity check before uploading. On
                                // success, it stores the entered address for next time, queues the
                                // upload of the selected ids with the selection count, and closes
                                // this dialog. On failure it shows a toast and leaves the upload
                                // dialog open.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    NetworkUtil.isNetworkAvailableSlow(
                                        new SimpleCallback() {
                                            @Override
                                            public void onSuccess() {
                                                String userContact = editText.getText().toString();
                                                mConfig.setEmailForUploading(userContact);
                                                UploadIntentService.startActionUploadResults(
                                                        mActivity,
                                                        Photo.toIdsArray(mSelectedPhotos),
                                                        editText.getText().toString(), "search", mSelectedPhotos.size());
                                                dismiss();
                                            }

                                            @Override
                                            public void onFailure() {
                                                Toast.makeText(mActivity,
                                                        getString(R.string.check_your_internet_connection),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.result_upload_email_prompt_declined),
                            new DialogInterface.OnClickListener() {
                                // Declining still uploads, passing null as the contact; the
                                // selection and count are the same as on the positive path.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // user declined giving contact, go ahead and upload anyways
                                    UploadIntentService.startActionUploadResults(mActivity,
                                            Photo.toIdsArray(mSelectedPhotos), null,
                                            "search", mSelectedPhotos.size());
                                    dismiss();
                                }
                            }
                    )
                    .create();
            dialog.show();
        }
    }

    @OnClick void onCancelBtnClicked() {
        dismiss();
    }
    
    /**
     * Checking select-all adds every loaded photo to the selection. Unchecking removes nothing
     * here, because the individual handlers decide what happens to the set.
     */
    @OnCheckedChanged void onSelectAllChecked(boolean isChecked) {
        if (isChecked) {
            mSelectionMode = SELECT_ALL;
            mSelectedPhotos.addAll(mPhotos);
        }
        
        // The adapter does not exist until setupAdapter runs in onCreateView, so handlers fired
        // earlier only update the mode and labels.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        
        onSelectedPhotosChanged();
    }
    
    /**
     * A click on the individual button after it is checked empties the selection, so the user
     * starts picking from none. Cells that switch the mode call setChecked directly, which fires
     * the checked-change handler but not this click handler, so their remaining selection is kept.
     */
    @OnClick void onSelectIndividualClicked() {
        if (mSelectIndividualRb.isChecked()) {
            mSelectedPhotos.clear();
            
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
            
            onSelectedPhotosChanged();
        }
    }
    
    /**
     * Only records the mode and refreshes; it keeps the current selection, so moving from
     * select-all to individual by deselecting one cell leaves the rest selected.
     */
    @OnCheckedChanged void onSelectIndividualChecked(boolean isChecked) {
        if (isChecked) {
            mSelectionMode = SELECT_INDIVIDUAL;
        }
        
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        
        onSelectedPhotosChanged();
    }

    /**
     * The radio buttons are set from the mode chosen in onCreate before the adapter exists.
     * Loading starts at once if storage read permission is held; otherwise it is marked pending
     * and resumed in onResume or by a PermissionGranted event.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        mScreenOrientation = VisualUtil.getScreenOrientation(mActivity);

        mSelectAllRb.setChecked(mSelectionMode == SELECT_ALL);
        mSelectIndividualRb.setChecked(mSelectionMode == SELECT_INDIVIDUAL);
        
        setupAdapter();

        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // wait for permission to be granted in onResume()
            mPermissionSensitiveLoadStatus = BaseFragment.PermissionSensitiveLoadStatus.PENDING;
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.to_read_phone_storage, R.string.to_use_this_functionality, 2);
        } else {
            doPermissionSensitiveLoad(false);
        }
        
        setupTitles();
        
        return v;
    }
    
    /**
     * Picks the icon and texts by mVoluntary from the arguments: one set for a voluntary upload
     * and a warning set otherwise.
     */
    private void setupTitles() {
        if (mVoluntary) {
            mIconIv.setImageResource(R.drawable.ic_upload);
            mTitleTv.setText(R.string.dialog_upload_title);
            mSubtitleTv.setText(R.string.dialog_upload_subtitle);
        } else {
            mIconIv.setImageResource(R.drawable.ic_warning_white_24dp);
            mTitleTv.setText(R.string.dialog_upload_auto_title);
            mSubtitleTv.setText(R.string.dialog_upload_auto_subtitle);
        }
    }

    public int getCellPadding() {
        return getResources().getDimensionPixelSize(cellPadingDimenRes);
    }
    
    /**
     * Splits the layout width into numColumns cells after removing padding on both sides of each
     * gap and at the edges. For example, a width of 1000 with a padding of 8 and 3 columns gives
     * (1000 - 2*2*8 - 2*8) / 3 = 952 / 3, which truncates to 317.
     */
    public int getCellSize() {
        int cellPadding = getCellPadding();
        int containerWidth = mMainLayout.getWidth();

        return (int) (((float)(containerWidth - (numColumns-1) * 2 * cellPadding - 2 * cellPadding)) / numColumns);
    }
    
    /**
     * Keeps the button and labels in step with mSelectedPhotos, so every path that changes the
     * selection must call it. In individual mode, the label shows the count, for example 4
     * selected photos format the string with 4; in select-all mode, it shows the plain label.
     */
    private void onSelectedPhotosChanged() {
        Context c = Application.getAppContext();
        
        // enable the upload button as necessary
        mUploadBtn.setEnabled(!mSelectedPhotos.isEmpty());
        int colorId = mUploadBtn.isEnabled() ? R.color.colorPrimaryText : R.color.lighter_gray;
        mUploadBtn.setTextColor(ContextCompat.getColor(c, colorId));
        
        if (mSelectionMode == SELECT_INDIVIDUAL)
            mSelectIndividualRb.setText(String.format(getString(R.string.select_individual_num), mSelectedPhotos.size()));
        else if (mSelectionMode == SELECT_ALL)
            mSelectIndividualRb.setText(getString(R.string.select_individual));
    }

    protected void setupAdapter() {
        // Binds each photo cell to the shared selection and crop state; the cell size is computed
        // from the current layout width at each binding.
        mAdapter = new ARecyclerAdapter<Photo>(mActivity, mPhotos, new Photo.GridHolder(new View(mActivity))) {
            @Override
            public RecyclerHolder<Photo> onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_photo_upload_dialog, parent, false);

                holder = new Photo.GridHolderUploadDialog(v);
                holder.setupViews(v);

                return holder;
            }

            @Override
            public void processHolderAndItemAtIndex(RecyclerHolder<Photo> holder, final Photo photo, View v, int position) {
                Context c = Application.getAppContext();
                final Photo.GridHolderUploadDialog photoHolder = (Photo.GridHolderUploadDialog) holder;

                // With a cell width of 317, the image below is decoded at 158 by 158 pixels and
                // center-cropped into the cell.
                int width = getCellSize();
                
                // prepare photoIv:
                String path = mLibrary.pathForThumbnail(c, photo.id);
                
                if (path == null) {
                    path = photo.path;
                }
                
                // Without a path Picasso is given none: it cancels the holder's earlier load and
                // clears its image, and the checkbox and listeners below are still set for this
                // photo.
                if (path == null) {
                    // something went wrong, we found no path to this image
                    Log.w(TAG, "No path found for image " + photo.id + ", showing no image");
                }

                int max = width / 2; // smaller sample size (decrease quality)
                // The image is rotated by the photo's stored orientation, so sideways captures
                // appear upright.
                Picasso.with(c).load(path == null ? null : "file://" + path).resize(max, max).rotate(photo.orientation).centerCrop().into(photoHolder.photoIv);

                // Recycled holders still carry the listener of the photo they showed before, and
                // setting the checkbox with it attached would change that other photo's selection.
                photoHolder.photoCb.setOnCheckedChangeListener(null);
                
                photoHolder.photoCb.setChecked(mSelectedPhotos.contains(photo));
                
                // Tapping anywhere on the cell toggles the photo. The setChecked calls here also
                // run the checkbox listener installed below, which repeats the same add or remove
                // and has no further effect on the set.
                photoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedPhotos.contains(photo)) {
                            mSelectedPhotos.remove(photo);
                            photoHolder.photoCb.setChecked(false);
                            
                            // Deselecting any photo in select-all mode means the selection is no
                            // longer all, so the mode and radio button switch to individual
                            // without clearing the other photos.
                            if (mSelectionMode == SELECT_ALL) {
                                mSelectionMode = SELECT_INDIVIDUAL;
                                mSelectIndividualRb.setChecked(true);
                            }
                            
                        } else {
                            mSelectedPhotos.add(photo);
                            photoHolder.photoCb.setChecked(true);
                        }
                        
                        onSelectedPhotosChanged();
                    }
                });
                
                photoHolder.photoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mSelectedPhotos.add(photo);
                            
                        } else {
                            mSelectedPhotos.remove(photo);
                            
                            if (mSelectionMode == SELECT_ALL) {
                                mSelectionMode = SELECT_INDIVIDUAL;
                                mSelectIndividualRb.setChecked(true);
                            }
                        }
                        
                        onSelectedPhotosChanged();
                    }
                });

                // update eye crops:
                Pair<EyeCrop, EyeCrop> eyeCrops = mCrops.get(photo);
                boolean showEyeCrops = false;

                if (eyeCrops != null) {
                    // we might not have a crop/garnetor probability yet
                    if (eyeCrops.first != null && mDecisionModule.isGarnetor(eyeCrops.first.garnetorProbability)) {
                        showEyeCrops = true;
                        photoHolder.eyeCropIv1.setImageBitmap(eyeCrops.first.bitmap);
                        photoHolder.eyeCropIv1.setBackgroundColor(ContextCompat.getColor(c, R.color.red_lighter));
                        photoHolder.eyeCropIv1.setVisibility(View.VISIBLE);
                    } else {
                        photoHolder.eyeCropIv1.setVisibility(View.GONE);
                    }

                    if (eyeCrops.second != null && mDecisionModule.isGarnetor(eyeCrops.second.garnetorProbability)) {
                        showEyeCrops = true;
                        photoHolder.eyeCropIv2.setImageBitmap(eyeCrops.second.bitmap);
                        photoHolder.eyeCropIv2.setBackgroundColor(ContextCompat.getColor(c, R.color.red_lighter));
                        photoHolder.eyeCropIv2.setVisibility(View.VISIBLE);
                    } else {
                        photoHolder.eyeCropIv2.setVisibility(View.GONE);
                    }
                }

                // hide entire layout if nothing to show:
                photoHolder.eyeCropsLayout.setVisibility(showEyeCrops ? View.VISIBLE : View.GONE);
            }

            @Override
            public int getItemViewType(int position) {
                // The photo's own type is the view type, so the adapter can tell cell kinds apart.
                return mPhotos.get(position).type;
            }
        };
        
        Context c = Application.getAppContext();

        mRecycler.setAdapter(mAdapter);
        // The span count is replaced at once by the orientation's value, for example 6 in
        // landscape, while the decoration below is built with the field's 3.
        mLayoutManager = new GridLayoutManager(Application.getAppContext(), numColumns, GridLayoutManager.VERTICAL, false);
        mLayoutManager.setSpanCount(getNumColumns(mScreenOrientation));
        mRecycler.setLayoutManager(mLayoutManager);

        mRecycler.addItemDecoration(new ItemOffsetDecoration(c, R.dimen.photos_grid_padding, numColumns));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers a permission granted while the dialog was paused, for example by the system
        // permission prompt; a status other than pending skips this.
        if (mPermissionSensitiveLoadStatus == BaseFragment.PermissionSensitiveLoadStatus.PENDING && hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
            doPermissionSensitiveLoad(true);

        // dim the content behind the dialog:
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    
    /**
     * Creates the loader with the photos type if it is new; initLoader ignores the bundle for a
     * loader that already exists, so a retained loader keeps the type it was built with.
     */
    private void setupOrRunLoader(int loaderId) {
        // init the loader with the photos type if it doesn't exist yet:
        Loader loaderMedia = getLoaderManager().getLoader(loaderId);
        if (loaderMedia == null) {
            Bundle loaderBundle = new Bundle();
            loaderBundle.putInt(KEY_PHOTOS_TYPE, mPhotosType);
            getLoaderManager().initLoader(loaderId, loaderBundle, this);
        }

        Loader loader = getLoaderManager().getLoader(loaderId);
        if (loader == null) {
            getLoaderManager().initLoader(loaderId, null, this);

        } else {
            // mark content as changed so the loader reloads; initLoader hands a loader kept from
            // before a recreation this dialog's callbacks, else its loads never reach this dialog
            getLoaderManager().initLoader(loaderId, null, this).onContentChanged();
        }
    }

    /**
     * The status guard makes repeat calls from onCreateView, onResume and the permission event
     * start the loaders once; the status becomes DONE when the photo list arrives.
     */
    private void doPermissionSensitiveLoad(boolean force) {
        // kickoff loaders, though this might have been done already or might be in progress
        if (mPermissionSensitiveLoadStatus != BaseFragment.PermissionSensitiveLoadStatus.RUNNING && mPermissionSensitiveLoadStatus != BaseFragment.PermissionSensitiveLoadStatus.DONE) {
            mPermissionSensitiveLoadStatus = BaseFragment.PermissionSensitiveLoadStatus.RUNNING;
            
            setupOrRunLoader(10);
            setupOrRunLoader(11);
        }
    }
    
    /**
     * Id 10 is the photo list and id 11 the eye crops; any other id fails in debug builds and
     * otherwise falls back to a photo list loader.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == 10) {
            return new PhotoListLoader(mActivity, args);
            
        } else if (id == 11) {
            return new EyeCropLoader(mActivity, args);
            
        } else {
            Config.throwIfDebugging("Unknown loader id to create: " + id);
            return new PhotoListLoader(mActivity, args);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Raw loader callbacks, so the data is cast by loader id.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 10) {
            List<Photo> photos = (List<Photo>) data;
            
            mProgressBar.setVisibility(View.INVISIBLE);
            
            // Only the list is replaced; mSelectedPhotos is not cleared, so entries from earlier
            // loads and selections stay in the set.
            mPhotos.clear();
            mPhotos.addAll(photos);
            
            // reorder list such that the trigger photo appears first:
            if (mTriggerPhotoId != -1) {
                // put trigger cell first, and select it unless a restored selection says otherwise:
                for (int i = 0; i < photos.size(); i++) {
                    // mPhotos holds the same order as photos here, so index i names the same photo
                    // in both lists. For example, a trigger photo at index 3 is removed there and
                    // reinserted at index 0.
                    Photo p = photos.get(i);
                    
                    if (p.id == mTriggerPhotoId) {
                        mPhotos.remove(i);
                        mPhotos.add(0, p);
                        if (mSelectedPhotoIds == null)
                            mSelectedPhotos.add(p);
                        break;
                    }
                }
            }

            // Restored ids are matched against the newly loaded photos; ids whose photos are no
            // longer in the list are dropped.
            if (mSelectedPhotoIds != null) {
                HashSet<Integer> selectedPhotoIdsSet = new HashSet<Integer>(mSelectedPhotoIds);

                for (Photo p : mPhotos) {
                    if (selectedPhotoIdsSet.contains(p.id))
                        mSelectedPhotos.add(p);
                }
            }
            
            // Select-all is applied after the list is in place, so photos added since the last
            // load are selected too.
            if (mSelectionMode == SELECT_ALL) {
                mSelectedPhotos.addAll(mPhotos);
            }
            
            onSelectedPhotosChanged();
            
            mAdapter.notifyDataSetChanged();

            // Marks the load complete; the crop load does not affect this status.
            mPermissionSensitiveLoadStatus = BaseFragment.PermissionSensitiveLoadStatus.DONE;
            
        } else if (loader.getId() == 11) {
            // The new map replaces the old one whole, and rebinding lets each cell show or hide
            // its crops.
            mCrops = (Map<Photo, Pair<EyeCrop, EyeCrop>>) data;

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The local count shadows the field, so only the layout manager's span count changes here.
     */
    protected void updateLayout() {
        int numColumns = getNumColumns(mScreenOrientation);
        mLayoutManager.setSpanCount(numColumns);
    }

    @Subscribe
    public void onEvent(Event.OrientationChanged ev) {
        mScreenOrientation = ev.orientation;
        updateLayout();
    }

    /**
     * Any orientation other than portrait, landscape included, gets 6 columns.
     */
    public static int getNumColumns(int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 6;
    }

    @Subscribe
    public void onEvent(Event.PermissionGranted ev) {
        // An event may carry several permissions; only storage read permission triggers the load.
        for (String permission : ev.permissions) {
            // Runs the loads that waited for the permission; the status guard skips loads already
            // running or done.
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                doPermissionSensitiveLoad(true);
        }
    }

    /**
     * The cast fails for any host activity that does not implement InteractionListener, and the
     * rethrown exception names that activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            mListener = (InteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement "
                    + InteractionListener.class.getSimpleName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mListener = null;
    }

    @Override
    public boolean interceptsEvents() {
        return true;
    }

    @Override
    public int layout() {
        return R.layout.dialog_upload;
    }

    public interface InteractionListener {}

    /**
     * Supplies the dialog's photo list. Construction marks the content changed, so the first start
     * always runs a load, and later starts redeliver the cached list first. A missing type falls
     * back to 2 and fails in debug builds.
     */
    static class PhotoListLoader extends AsyncTaskLoader<List<Photo>> {

        private List<Photo> data = null;
        private int mPhotosType;

        public PhotoListLoader(Context context, Bundle args) {
            super(context);
            onContentChanged();

            if (args != null && args.containsKey(KEY_PHOTOS_TYPE))
                mPhotosType = args.getInt(KEY_PHOTOS_TYPE);
            else {
                mPhotosType = 2;
                Config.throwIfDebugging("No photos type given to PhotoListLoader");
            }
        }

        @Override
        protected void onStartLoading() {
            if (data != null)
                deliverResult(data);

            // Reloads when onContentChanged was called, which setupOrRunLoader does on each run,
            // or when nothing has been loaded yet.
            if (takeContentChanged() || data == null)
                forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public List<Photo> loadInBackground() {
            Context c = Application.getAppContext();
            // The cached list is the result of loadPhotos, and the returned list is filtered
            // against uploaded photos once more before delivery.
            data = loadPhotos(c, mPhotosType);

            return UploadedPhoto.filterNotUploaded(DB.getInstance(c), data);
        }
    }

    /**
     * Computes the eye crops of each photo in the background for the same photos type, separately
     * from the photo list, and caches the map for redelivery on later starts.
     */
    static class EyeCropLoader extends AsyncTaskLoader<Map<Photo, Pair<EyeCrop, EyeCrop>>> {
        private Map<Photo, Pair<EyeCrop, EyeCrop>> data = null;
        private int mPhotosType;

        public EyeCropLoader(Context context, Bundle args) {
            super(context);
            onContentChanged();

            if (args != null && args.containsKey(KEY_PHOTOS_TYPE))
                mPhotosType = args.getInt(KEY_PHOTOS_TYPE);
            else {
                mPhotosType = 2;
                Config.throwIfDebugging("No photos type given to PhotoListLoader");
            }
        }

        @Override
        protected void onStartLoading() {
            if (data != null)
                deliverResult(data);

            if (takeContentChanged() || data == null)
                forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public Map<Photo, Pair<EyeCrop, EyeCrop>> loadInBackground() {
            Context c = Application.getAppContext();
            data = new HashMap<Photo, Pair<EyeCrop, EyeCrop>>();
            List<Photo> photos = loadPhotos(c, mPhotosType);

            // Each photo's crops come from Util.getEyeCrops with the whole list and the photo's
            // index.
            for (int i = 0; i < photos.size(); i++) {
                Photo p = photos.get(i);
                Pair<EyeCrop, EyeCrop> eyeCropsPair = getMostProminent(Util.getEyeCrops(photos, i));

                if (eyeCropsPair != null)
                    data.put(p, eyeCropsPair);

            }

            return data;
        }

        /**
         * Returns the crop with the highest probability first and the next highest second. For
         * example, probabilities 0.2, 0.9 and 0.5 give 0.9 and 0.5. Comparisons are strict against
         * a start of 0, so crops with probability 0 or below are never chosen and a slot with no
         * candidate is null.
         */
        private Pair<EyeCrop, EyeCrop> getMostProminent(List<EyeCrop> eyeCrops) {
            double max = 0;
            EyeCrop ec1 = null, ec2 = null;
            for (EyeCrop ec : eyeCrops) {
                if (ec.garnetorProbability > max) {
                    max = ec.garnetorProbability;
                    ec1 = ec;
                }
            }

            // The first pick is removed from the given list so the second pass finds the next
            // highest.
            eyeCrops.remove(ec1);
            max = 0;

            for (EyeCrop ec : eyeCrops) {
                if (ec.garnetorProbability > max) {
                    max = ec.garnetorProbability;
                    ec2 = ec;
                }
            }

            return new Pair<EyeCrop, EyeCrop>(ec1, ec2);
        }
    }
    
    /**
     * Gathers photos by type and removes any already recorded as uploaded. An unknown type fails
     * in debug builds and otherwise yields an empty list.
     */
    private static List<Photo> loadPhotos(Context c, int photosType) {
        List<Photo> data = new ArrayList<>();
        PhotoLibrary library = PhotoLibrary.getInstance();
        
        switch (photosType) {
            case 1:
            case 2:
                data = library.getSavedSuspiciousPhotos(c);
                break;
            case 3:
                // use the cradle images:
                data = library.getPhotosWithDescription(c, c.getString(R.string.cradle_live_scan_tmp));
                // The permanent scans are appended after the temporary ones on the list returned
                // by the library.
                data.addAll(library.getPhotosWithDescription(c, c.getString(R.string.cradle_live_scan_perm)));
                break;
            case 4:
                // use just the most recent cradle image
                data = library.getPhotosWithDescription(c, c.getString(R.string.cradle_live_scan_most_recent));
                data.addAll(library.getPhotosWithDescription(c, c.getString(R.string.cradle_live_scan_perm)));
                break;
            default:
                Config.throwIfDebugging("Unknown photos type in dialog: " + photosType);
                break;
        }

        // filter out those we have uploaded already:
        data = UploadedPhoto.filterNotUploaded(DB.getInstance(Application.getAppContext()), data);
        
        return data;
    }

    /**
     * True when the dialog was opened with voluntary set, which also picks the upload titles.
     */
    public boolean isVoluntary() {
        return mVoluntary;
    }

    /**
     * Forces a fresh load only for loaders that already exist; before permission is granted,
     * neither exists and nothing happens. Results arrive through onLoadFinished as usual.
     */
    public void forceReloadPhotosAndCrops() {
        Loader loaderMedia = getLoaderManager().getLoader(10);
        if (loaderMedia != null)
            loaderMedia.forceLoad();

        Loader loaderCrops = getLoaderManager().getLoader(11);
        if (loaderCrops != null)
            loaderCrops.forceLoad();
    }
}
