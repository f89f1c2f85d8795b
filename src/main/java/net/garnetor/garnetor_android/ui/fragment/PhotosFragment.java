package net.garnetor.garnetor_android.ui.fragment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.misc.EventBus;
import net.garnetor.garnetor_android.model.DB;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.adapter.ARecyclerAdapter;
import net.garnetor.garnetor_android.model.adapter.ItemOffsetDecoration;
import net.garnetor.garnetor_android.model.adapter.RecyclerHolder;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.model.entity.UploadedPhoto;
import net.garnetor.garnetor_android.ui.Application;
import net.garnetor.garnetor_android.ui.activity.PhotoDetailActivity;

import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment that has the grid of photos and allows viewing photos along with info about their
 * scan state incl whether or not they are suspicious and whether or not they were uploaded
 *
 * implicitly requires READ_EXTERNAL_STORAGE permission, because it's the default mode of operation.
 * Fragment can still be created without it, but will ask for it to display anything
 */
@SuppressWarnings("unused")
public class PhotosFragment extends APhotosFragment implements LoaderManager.LoaderCallbacks<List<Photo>> {
	public static final String TAG = PhotosFragment.class.getSimpleName();

	private @Nullable InteractionListener mListener;

	@BindView(R.id.main_layout) RelativeLayout mMainLayout;
	@BindView(R.id.permission_required_banner) RelativeLayout mPermissionBanner;
	@BindView(R.id.empty_tv) TextView mEmptyTv;
	GridLayoutManager mLayoutManager;

	private List<Integer> mUploadedPhotoIds; // queried on create, on every load and on every resume

	public PhotosFragment() {}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public int layout() { return R.layout.fragment_photos; }

	@Override public boolean interceptsEvents() { return true; }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// data, empty view:
		if (!hasPermission(READ_EXTERNAL_STORAGE)) {
			// show the banner asking for permission; loading happens once it is granted
			showPermissionBanner(mPermissionBanner,
					new String[]{READ_EXTERNAL_STORAGE},
					new int[]{R.string.to_read_phone_storage},
					R.string.to_have_your_photos_scanned,
					mConfig.getPermissionNeverAskAgainChecked(READ_EXTERNAL_STORAGE),
					2);
		}

		// recycler adapter, layout manager and item decoration
		setupAdapter();

		if (!hasPermission(READ_EXTERNAL_STORAGE)) {
			// defer the load until permission is granted, onResume picks it up
			mPermissionSensitiveLoadStatus = PermissionSensitiveLoadStatus.PENDING;
		} else {
			// query photos on background thread and update adapter when done
			doPermissionSensitiveLoad(false);

			// ids of uploaded photos, used by the adapter for the upload status icon
			mUploadedPhotoIds = UploadedPhoto.toIds(UploadedPhoto.getAll(DB.getInstance(Application.getAppContext())));
		}

		return view;
	}

	public static PhotosFragment newInstance() {
		PhotosFragment frag = new PhotosFragment();
		frag.setArguments(new Bundle());
		return frag;
	}

	@Override
	public void onResume() {
		super.onResume();

		// permission was granted in the meantime: do the deferred load and hide the banner
		if (mPermissionSensitiveLoadStatus == PermissionSensitiveLoadStatus.PENDING
				&& hasPermission(READ_EXTERNAL_STORAGE)) {
			doPermissionSensitiveLoad(true);
			mPermissionBanner.setVisibility(View.GONE);
		}

		if (hasPermission(READ_EXTERNAL_STORAGE)) {
			// reload if the number of photos on the device changed
			if (mLibrary.getPhotoCount(Application.getAppContext()) != mAllPhotos.size()) {
				if (mPermissionSensitiveLoadStatus == PermissionSensitiveLoadStatus.DONE) {
					doPermissionSensitiveLoad(true);
				}
			}

			// refresh the uploaded photo ids
			mUploadedPhotoIds = UploadedPhoto.toIds(UploadedPhoto.getAll(DB.getInstance(Application.getAppContext())));
		}
	}

	/**
	 * query photos on background thread and update adapter when done
	 */
	private void doPermissionSensitiveLoad(boolean forceUpdate) {
		if (!hasPermission(READ_EXTERNAL_STORAGE)) {
			return;
		}

		mUploadedPhotoIds = UploadedPhoto.toIds(UploadedPhoto.getAll(DB.getInstance(Application.getAppContext())));
		// Loader id 8 is shared by every call; restartLoader replaces a loader kept from an earlier
		// call, or from an earlier instance of this fragment, with one reporting to this instance,
		// which loads now while started, or at the next start.
		Loader<List<Photo>> loader = getLoaderManager().getLoader(8);
		// this is the one loading onto mPhotos and mAdapter, only one of them
		if (loader == null) {
			getLoaderManager().initLoader(8, null, this);
		} else {
			getLoaderManager().restartLoader(8, null, this);
		}
	}

	static class PhotoListLoader extends AsyncTaskLoader<List<Photo>> {
		private List<Photo> data = null;

		public PhotoListLoader(Context context) {
			super(context);
			// Flagging changed content up front makes the first onStartLoading force a load even
			// though data is still null.
			onContentChanged();
		}

		/**
		 * Cached data is delivered first so a restarted fragment shows the old list immediately
		 * while a changed flag triggers a fresh background load.
		 */
		@Override protected void onStartLoading() {
			// deliver what we've got already
			if (data != null) {
				deliverResult(data);
			}

			// load anew if content changed or there's nothing yet
			if (takeContentChanged() || data == null) {
				forceLoad();
			}
		}

		/**
		 * Runs off the main thread; it touches only library and context calls, never fragment
		 * fields.
		 */
		@Override public List<Photo> loadInBackground() {
			PhotoLibrary lib = PhotoLibrary.getInstance();
			final Context appCtx = Application.getAppContext();

			// 1) all photos excluding temporary frames
			List<Photo> photos = lib.getAllPhotosExceptTmpFrames(appCtx);

			// 2) set thumbnailPath where a thumbnail is available
			Map<Integer, String> thumbnails = lib.pathsForThumbnails(appCtx, Photo.toIds(photos));
			for (Photo photo : photos) {
				String mediaStoreThumbnailPath = thumbnails.get(photo.id);
				// Photos without a media store thumbnail keep their own path, and the cell falls
				// back to item.path.
				if (mediaStoreThumbnailPath != null) { // ignore if none
					photo.thumbnailPath = mediaStoreThumbnailPath;
				}
			}

			return photos;
		}
	}

	// load photos and fill the adapter
	@Override public Loader<List<Photo>> onCreateLoader(int id, Bundle args) {
		return new PhotoListLoader(Application.getAppContext());
	}
	@Override public void onLoadFinished(Loader<List<Photo>> loader, List<Photo> photos) {
		// remove the spinny icon
		mProgressBar.setVisibility(View.INVISIBLE);
		// show empty text if there's no photos
		mEmptyTv.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);

		// mAllPhotos keeps the full unlabelled list; mPhotos is rebuilt from it or from
		// mSuspiciousPhotos, so clearing and refilling both here keeps the two filters consistent.
		mAllPhotos.clear();
		mAllPhotos.addAll(photos);
		mSuspiciousPhotos.clear();
		// collect the suspicious ones
		for (Photo photo : photos) {
			// State 6 counts as suspicious everywhere in this class: the filter here, the status
			// icon, and the additions in notifyPhotoStateChanged.
			if (photo.state == 6) {
				mSuspiciousPhotos.add(photo);
			}
		}
		if (mListener != null) {
			mListener.onSuspiciousPhotosChanged(mSuspiciousPhotos);
		}

		updateDateLabelsIn(photos);

		mPhotos.clear();
		mPhotos.addAll(photos);
		// updatePhotos() implicitly calls mAdapter.notifyDataSetChanged()
		updatePhotos(mConfig.isShowingSuspiciousOnly());

		// Marking DONE only after delivery makes onResume's photo count check trigger reloads only
		// once a first load has finished.
		mPermissionSensitiveLoadStatus = PermissionSensitiveLoadStatus.DONE;
	}

	@Override public void onLoaderReset(Loader<List<Photo>> loader) {}

	// fill mPhotos with all or only the suspicious photos, plus date labels for the zoom level
	public void updatePhotos(boolean showSuspiciousOnly) {
		if (showSuspiciousOnly) {
			mPhotos.clear();
			mPhotos.addAll(mSuspiciousPhotos);
		} else {
			mPhotos.clear();
			mPhotos.addAll(mAllPhotos);
		}
		refreshDateLabelIndicesUsing(mPhotos);

		// add day/month labels now if needed
		int numLabelsAdded = 0;
		for (int i = 0; i < mPhotos.size(); i++) {
			Photo photo = mPhotos.get(i);

			// The label index sets refer to positions in the unlabelled list, so the labels
			// already inserted are subtracted. Example: after two labels, list index 7 maps to
			// photo index 5. The extra i++ skips past the photo that was just pushed right.
			if (mZoomLevel == 1 && mDayStartIndices.contains(i - numLabelsAdded)) {
				mPhotos.add(i, Photo.placeholder(Photo.TYPE_DATE_LABEL, photo.takenTimestamp));
				numLabelsAdded++;
				i++;
			} else if (mZoomLevel == 2 && mMonthStartIndices.contains(i - numLabelsAdded)) {
				mPhotos.add(i, Photo.placeholder(Photo.TYPE_MONTH_LABEL, photo.takenTimestamp));
				numLabelsAdded++;
				i++;
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * create the adapter for the recycler view, showing photos with their status icons and
	 * date labels, and set up the recycler with it
	 */
	@SuppressWarnings("unchecked")
	protected void setupAdapter() {
		// adapter for photo cells and date label cells
		mAdapter = new ARecyclerAdapterFastScroll<Photo>(mActivity, mPhotos, new Photo.GridHolder(new View(mActivity))) {
			@Override
			public void processHolderAndItemAtIndex(final RecyclerHolder<Photo> holder, final Photo item, View view, int position) {
				Context appCtx = Application.getAppContext();
				// Any non-photo type is treated as a date label cell; the view types 2 and 3 come
				// from the placeholders inserted in updatePhotos.
				if (item.type != Photo.TYPE_PHOTO) {
					Photo.GridHolderDate gridHolder = (Photo.GridHolderDate) holder;
					gridHolder.titleTv.setText(createDateLabel(item.takenTimestamp));
					return;

				} // otherwise must be normal photo

				final Photo.GridHolder gridHolder = (Photo.GridHolder) holder;

				int cellSize = getCellSize();
				// path and thumbnail path
				String path = "file://" + ((item.thumbnailPath != null) ? item.thumbnailPath : item.path);
				int thumbnailWidth = cellSize / 2;

				// The status icon stays hidden until Glide reports the image ready, so it never
				// shows over an empty cell; returning false lets Glide still set the drawable.
				gridHolder.garnetorStatusIv.setVisibility(View.INVISIBLE);
				Glide.with(appCtx)
						.load(path)
						.centerCrop()
						.listener(new RequestListener<String, GlideDrawable>() {
							@Override public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) { return false; }

							@Override public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
								gridHolder.garnetorStatusIv.setVisibility(View.VISIBLE);
								return false;
							}
						})
						.into(gridHolder.photoIv);

				gridHolder.titleTv.setText(createDateLabel(item.takenTimestamp));

				// status icon, tint and background depending on the scan state
				int displayStatusIcon;
				int statusBackground;
				int statusTint = android.R.color.transparent;

				switch (item.state) {
					case 5: displayStatusIcon = R.drawable.ic_more_white;
						statusBackground = R.drawable.gray_circle;
						break;
					case 6: displayStatusIcon = R.drawable.ic_error_white_24dp;
						statusTint = R.color.colorAccent; statusBackground = android.R.color.transparent;
						break;
					case 7: displayStatusIcon = android.R.color.transparent;
						statusBackground = android.R.color.transparent;
						break;
					default: // unknown state
						// With 0 resources the icon is cleared and the tint stays transparent; only
						// in debug builds does an unknown state throw.
						displayStatusIcon = 0; statusBackground = 0; statusTint = android.R.color.transparent;
						Config.throwIfDebugging("Unknown photo state: " + item.state);
						break;
				}

				// also queried and saved on resume
				if (mUploadedPhotoIds.contains(item.id)) {
					gridHolder.uploadStatusIv.setVisibility(View.VISIBLE);
				} else {
					gridHolder.uploadStatusIv.setVisibility(View.GONE);
				}

				// camera source icon for photos taken with the live scan, otherwise show nothing
				if (item.description != null && item.description.equals(getString(R.string.cradle_live_scan_perm))) {
					gridHolder.sourceIv.setVisibility(View.VISIBLE);
					gridHolder.sourceIv.setImageResource(R.drawable.ic_photo_camera_yellow);
				} else {
					gridHolder.sourceIv.setVisibility(View.INVISIBLE);
				}

				// set garnetorStatusIv and tint if necessary, manual margin
				gridHolder.garnetorStatusIv.setImageResource(displayStatusIcon);
				gridHolder.garnetorStatusIv.setColorFilter(ContextCompat.getColor(appCtx, statusTint));
				gridHolder.garnetorStatusIv.setBackgroundResource(statusBackground);

				ImageView[] images = {gridHolder.garnetorStatusIv, gridHolder.sourceIv, gridHolder.uploadStatusIv};
				// Icons shrink as columns grow, capped at 0.7. Example: 6 columns give 3/6 = 0.5,
				// so a 20 px margin becomes 10 px.
				float scale = Math.min(0.7f, 3f / (float) getNumColumns(mZoomLevel, mScreenOrientation));
				int relMargin = appCtx.getResources().getDimensionPixelSize(R.dimen.photo_icon_margin);
				for (ImageView imageView : images) {
					imageView.setScaleX(scale);
					imageView.setScaleY(scale);
					int margin = (int)(relMargin * scale);
					((ViewGroup.MarginLayoutParams) imageView.getLayoutParams())
							.setMargins(margin, margin, margin, margin);
				}

				gridHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = PhotoDetailActivity.buildIntent(mActivity,
								Config.getInstance().isShowingSuspiciousOnly() ? 1 : 2,
								indexIgnoringDateLabels(mPhotos, item),
								Photo.toIdsExcludeDateLabels(mPhotos),
								false, false);
						startActivity(intent);
					}
				});
			}

			@Override
			public RecyclerHolder<Photo> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
				View view;
				RecyclerHolder<Photo> holder;
				switch (viewType) {
					case Photo.TYPE_PHOTO:
						view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_photo, viewGroup, false);
						holder = new Photo.GridHolder(view);
						break;
					case Photo.TYPE_DATE_LABEL:
					case Photo.TYPE_MONTH_LABEL:
						view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_date_label, viewGroup, false);
						holder = new Photo.GridHolderDate(view);
						break;
					default:
						view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_photo, viewGroup, false);
						holder = new Photo.GridHolder(view);
						if (Config.isDebugging()) {
							throw new IllegalStateException("Unknown viewtype: " + viewType);
						}
				}
				holder.setupViews(view);
				return holder;
			}

			@Override public int getItemViewType(int position) {
				return mPhotos.get(position).type;
			}
		};

		// recycler - basic setup
		Context appCtx = Application.getAppContext();
		mRecycler.setAdapter(mAdapter);
		mFastScroller.setRecyclerView(mRecycler); // gotta let scroller know

		mRecycler.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mScaleGestureDetector.onTouchEvent(event);
				// Multi-touch is consumed so pinch zooming doesn't also scroll the recycler;
				// single touches pass through.
				return event.getPointerCount() > 1;
			}
		});

		// recycler - layout
		setupLayoutManager();
		mRecycler.setLayoutManager(getLayoutManager());
		mRecycler.addItemDecoration(new ItemOffsetDecoration(appCtx, R.dimen.photos_grid_padding, numColumns));
	}

	/**
	 * Compares by identity, so item must be the same object held in photos; if absent, the count
	 * of all photos is returned.
	 */
	private int indexIgnoringDateLabels(List<Photo> photos, Photo item) {
		int i = 0;
		for (Photo photo : photos) {
			if (photo == item) {
				return i;
			}
			if (photo.type == Photo.TYPE_PHOTO) {
				i++;
			}
		}
		return i;
	}

	private abstract class ARecyclerAdapterFastScroll<ITEM> extends ARecyclerAdapter<ITEM> implements SectionTitleProvider {
		public ARecyclerAdapterFastScroll(Context context, List<ITEM> items, RecyclerHolder<ITEM> holder) {
			super(context, items, holder);
		}

		@Override public String getSectionTitle(int position) {
			// make sure out of bounds doesn't crash
			if (mPhotos.size() <= position) {
				return "";
			}
			long time = mPhotos.get(position).takenTimestamp;

			// without a timestamp, use the one of the following item
			if (time == 0 && mPhotos.size() > position + 1) {
				time = mPhotos.get(position + 1).takenTimestamp;
			}

			return DateUtils.formatDateTime(mContext, time,
					DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR);
		}
	}

	@Override
	protected void setZoomLevel(int zoomLevel) {
		mZoomLevel = zoomLevel;
		mConfig.setPhotosZoomLevel(zoomLevel);
	}

	@Override protected View getMainLayout() { return mMainLayout; }

	@Override @Subscribe public void onEvent(Event.OrientationChanged e) { super.onEvent(e); }
	@Override @Subscribe
	public void onEvent(Event.PhotosChanged e) {
		notifyPhotosChanged();
	}

	public void notifyPhotosChanged() {
		doPermissionSensitiveLoad(true);
	}

	public void notifyPhotoStateChanged(int photoId, int state) {
		// In the suspicious-only view the photo may be absent from mPhotos, so it's taken from
		// mAllPhotos, moved into or out of the suspicious list and the whole list rebuilt with labels.
		if (mConfig.isShowingSuspiciousOnly()) {
			Photo photo = null;
			for (Photo dbPhoto : mAllPhotos) {
				if (dbPhoto.id == photoId) {
					photo = dbPhoto;
					break;
				}
			}
			if (photo != null) {
				photo.state = state;
				updateSuspiciousListWith(photo);
			}
			updatePhotos(true);
			if (mListener != null) {
				mListener.onSuspiciousPhotosChanged(mSuspiciousPhotos);
			}

		} else {
			for (int i = 0; i < mPhotos.size(); i++) {
				Photo photo = mPhotos.get(i);
				if (photo.id == photoId) {
					photo.state = state;
					if (state == 6) {
						mSuspiciousPhotos.add(photo);
						if (mListener != null) {
							mListener.onSuspiciousPhotosChanged(mSuspiciousPhotos);
						}
					} else if (mSuspiciousPhotos.remove(photo) && mListener != null) {
						mListener.onSuspiciousPhotosChanged(mSuspiciousPhotos);
					}
					// Only the matching row is rebound; positions stay valid since no item is
					// added or removed here.
					mAdapter.notifyItemChanged(i);
					break;
				}
			}
		}
	}

	@Subscribe
	public void onEvent(Event.PhotosStateChanged e) {
		SparseArray<Photo> changed = new SparseArray<>();
		for (Photo updated : e.changedPhotos) {
			changed.put(updated.id, updated);
		}

		// mAllPhotos holds every photo, also those the suspicious-only view leaves out of mPhotos;
		// the suspicious list follows the new states and the shown list is rebuilt from both.
		Set<Integer> changedIds = new HashSet<>(Photo.toIds(e.changedPhotos));
		for (Photo photo : mAllPhotos) {
			if (changedIds.contains(photo.id)) {
				// changed.get can't be null here because changedIds and the sparse array were
				// built from the same photos.
				photo.state = changed.get(photo.id).state;
				updateSuspiciousListWith(photo);
			}
		}
		updatePhotos(mConfig.isShowingSuspiciousOnly());
		if (mListener != null) {
			mListener.onSuspiciousPhotosChanged(mSuspiciousPhotos);
		}
	}

	/** The photo is in the suspicious list, once, when its state is 6, and out of it otherwise. */
	private void updateSuspiciousListWith(Photo photo) {
		mSuspiciousPhotos.remove(photo);
		if (photo.state == 6) {
			mSuspiciousPhotos.add(photo);
		}
	}

	@Override
	protected GridLayoutManager getLayoutManager() {
		return mLayoutManager;
	}

	@Override
	protected void setupLayoutManager() {
		Context appCtx = Application.getAppContext();
		numColumns = getNumColumns(mZoomLevel, mScreenOrientation);
		mLayoutManager = new GridLayoutManager(appCtx, numColumns, GridLayoutManager.VERTICAL, false);
		mLayoutManager.setSpanCount(getNumColumns(mZoomLevel, mScreenOrientation));
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// photos one span, date labels full span
				return (mPhotos.size() <= position ? 1 :
						(mPhotos.get(position).type == Photo.TYPE_PHOTO ? 1
								: APhotosFragment.getNumColumns(mZoomLevel, mScreenOrientation)));
			}
		});
	}

	@Override public void onStart() {
		super.onStart();
		// create interactionlistener
		try {
			// The listener is only held between onStart and onStop, so callbacks from a late load
			// after stop are skipped through the null checks.
			mListener = (InteractionListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement " + InteractionListener.class.getSimpleName());
		}
	}

	@Override public void onStop() {
		super.onStop();
		mListener = null;
	}

	public interface InteractionListener {
		/**
		 * callback for notifying activities when the suspicious photos were changed
		 * @param suspiciousPhotos photos that have the state suspicious
		 */
		void onSuspiciousPhotosChanged(List<Photo> suspiciousPhotos);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// we only ask for one at a time
		if (requestCode == 2 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// hide the banner and let everyone know
				mPermissionBanner.setVisibility(View.GONE);
				// Other subscribers react to the grant; this fragment's own load runs from
				// onResume while its status is PENDING.
				EventBus.getDefault().post(new Event.PermissionGranted(permissions));

			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) { // -1
				// no rationale to show after a denial means "never ask again" was checked
				boolean neverAskAgainChecked = !shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE);
				mConfig.setPermissionNeverAskAgainChecked(permissions, neverAskAgainChecked);

				showPermissionBanner(mPermissionBanner,
						new String[]{READ_EXTERNAL_STORAGE},
						new int[]{R.string.to_read_phone_storage},
						R.string.to_have_your_photos_scanned,
						neverAskAgainChecked,
						requestCode);
			}
		}
	}
}
