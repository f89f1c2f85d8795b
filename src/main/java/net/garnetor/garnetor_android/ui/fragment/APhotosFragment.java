package net.garnetor.garnetor_android.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Event;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.VisualUtil;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.adapter.ARecyclerAdapter;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.ui.Application;

import org.greenrobot.eventbus.Subscribe;

/**
 * Base for photo grid screens: keeps mPhotos as real photos interleaved with date label
 * placeholders, and the grid column count is derived from zoom level, orientation and screen size.
 */
public abstract class APhotosFragment extends BaseFragment {
    public static final String TAG = "APhotosFragment";

    @BindView(R.id.fast_scroller)
    FastScroller mFastScroller;

    @BindView(R.id.photos_grid)
    RecyclerView mRecycler;

    @BindView(R.id.photos_progress_bar)
    ProgressBar mProgressBar;

    protected ScaleGestureDetector mScaleGestureDetector;
    protected ARecyclerAdapter<Photo> mAdapter;
    protected List<Photo> mPhotos = new ArrayList<>();
    protected List<Photo> mAllPhotos = new ArrayList<>();
    protected List<Photo> mSuspiciousPhotos = new ArrayList<>();
    protected final PhotoLibrary mLibrary = PhotoLibrary.getInstance();
    protected int mScreenOrientation;


    public int numColumns = 3;
    protected final int cellPadingDimenRes = R.dimen.photos_grid_padding;
    protected final String KEY_ZOOM_LEVEL = "zoom_level";
    /**
     * Only 1 and 2 are handled elsewhere; any other value trips Config.throwIfDebugging and falls
     * back to level 1 behaviour.
     */
    protected int mZoomLevel = 1; // 1 -> day labels, 2 -> month labels
    // Indices to all the photos in mPhotos which begin a Month/Day.
    // Populated every time when mPhotos updates.
    protected Set<Integer> mDayStartIndices = new HashSet<>();
    protected Set<Integer> mMonthStartIndices = new HashSet<>();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getArguments();

        if (savedState != null) {
            // A missing key means level 1, so a state saved before the zoom level existed still
            // restores.
            mZoomLevel = savedState.containsKey(KEY_ZOOM_LEVEL) ? savedState.getInt(KEY_ZOOM_LEVEL) : 1;
        }

        mScreenOrientation = VisualUtil.getScreenOrientation(mActivity);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, new ZoomLevelListener());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass is not called here, so only the zoom level is written into outState by
        // this method.
        outState.putInt(KEY_ZOOM_LEVEL, mZoomLevel);
    }

    @Subscribe
    public void onEvent(Event.OrientationChanged event) {
        mScreenOrientation = event.orientation;
        // Span count and date labels depend on orientation, so both are rebuilt before the adapter
        // redraws.
        updateGridLayout();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(Event.PhotosChanged event) {
    }

    /**
     * Example: zoom 2 in landscape on an xlarge screen gives 8 * 2 = 16 columns; zoom 1 in
     * portrait on a normal screen gives 3.
     */
    public static int getNumColumns(int zoomLevel, int orientation) {
        // We use double the amount of columns for xlarge screen sizes.
        int largeScreenFactor = VisualUtil.getScreenSizeName(Application.getAppContext()).equals("xlarge")
                ? 2
                : 1;
        int relativeNumColumns;

        switch (zoomLevel) {
            case 1:
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        relativeNumColumns = 3;
                        break;

                    default:
                        relativeNumColumns = 6;
                        break;
            }
            break;

            case 2:
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        relativeNumColumns = 4;
                        break;

                    default:
                        relativeNumColumns = 8;
                        break;
                }
            break;

            default:
                Config.throwIfDebugging("Unknown zoom level: " + zoomLevel);
                relativeNumColumns = 3;
        }

        return relativeNumColumns * largeScreenFactor;
    }

    /**
     * Stores the column count in the field, so getCellSize follows the span count.
     */
    protected void updateGridLayout() {
        numColumns = getNumColumns(mZoomLevel, mScreenOrientation);
        getLayoutManager().setSpanCount(numColumns);
        // Labels are rebuilt because zoom level 1 shows day labels and level 2 shows month labels.
        updateDateLabelsIn(mPhotos);
    }

    /*-************************************************************************
     * Abstract methods
     **************************************************************************/

    abstract protected GridLayoutManager getLayoutManager();
    abstract protected void setupLayoutManager();
    abstract protected void setZoomLevel(int zoom);
    abstract protected View getMainLayout();

    /*-************************************************************************
     * Date Labels
     **************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Updates the date label start indices using the provided photo list. Must be called every time
     * a change is made to the list, or it will give wrong results.
     *
     * @param photos list of real photos.
     */
    protected void refreshDateLabelIndicesUsing(List<Photo> photos) {
        mDayStartIndices.clear();
        mMonthStartIndices.clear();
        Calendar cal = Calendar.getInstance();
        int lastMonthProcessed = -1;
        int lastDayProcessed = -1;

        for (int i = 0; i < photos.size(); i++) {
            Photo p = photos.get(i);

            if (p.type != Photo.TYPE_PHOTO) {
                Config.throwIfDebugging("Non-photo passed to refreshDateLabelIndicesUsing!");
                continue;
            }

            cal.setTimeInMillis(p.takenTimestamp);
            // The year is part of both keys, so photos a year apart never share a label.
            int currentDay = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
            int currentMonth = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);

            // First photo of the month
            if (lastMonthProcessed != currentMonth) {
                mMonthStartIndices.add(i);
            }

            // First photo of the day
            if (lastDayProcessed != currentDay) {
                mDayStartIndices.add(i);
            }

            lastDayProcessed = currentDay;
            lastMonthProcessed = currentMonth;
        }
    }

    /**
     * Deletes every entry whose type is not 1, in place.
     */
    protected void removeDateLabels(List<Photo> photos) {
        for (int i = 0; i < photos.size(); i++) {
            Photo p = photos.get(i);

            // Remove this item because it's not a photo type
            if (p.type != Photo.TYPE_PHOTO) {
                photos.remove(i);
                // Steps back so the element shifted into slot i is examined next; when the list
                // becomes empty the loop ends anyway.
                if (!photos.isEmpty()) i--;
            }
        }
    }

    /**
     * Updates the provided list by adding and removing date labels as needed.
     *
     * @param photos list of real photos
     */
    // TODO: Maybe this method should only be given real photos without placeholders?
    protected void updateDateLabelsIn(List<Photo> photos) {
        // Labels are stripped first so the indices computed below count real photos only.
        removeDateLabels(photos); // Remove any previous labels, if any

        // Paranoia check to ensure we don't have any labels left
        for (Photo p : photos) {
            if (p.type != Photo.TYPE_PHOTO) {
                Config.throwIfDebugging("updateDateLabelsIn - labels left after deletion");
            }
        }

        refreshDateLabelIndicesUsing(photos);

        // indexOffset counts labels inserted so far, so i - indexOffset maps a list position back
        // to the index of the real photo.
        int indexOffset = 0;
        for (int i = 0; i < photos.size(); i++) {
            Photo p = photos.get(i);

            if (mZoomLevel == 1 && mDayStartIndices.contains(i - indexOffset)) {
                // Insert a day label before the first photo of the day
                photos.add(i, Photo.placeholder(Photo.TYPE_DATE_LABEL, p.takenTimestamp));
                indexOffset++;
                // After the insert the photo sits at i + 1; the increment moves to it, and the
                // loop increment then moves past it. Example: day starts {0, 2} turn [a, b, c]
                // into [L, a, b, L, c].
                i++; // Avoid running the same modified element
            }
            else if (mZoomLevel == 2 && mMonthStartIndices.contains(i - indexOffset)) {
                photos.add(i, Photo.placeholder(Photo.TYPE_MONTH_LABEL, p.takenTimestamp));
                indexOffset++;
                i++;
            }
        }
    }


    /*-************************************************************************
     * Grid cell sizing
     **************************************************************************/

    public int getCellPadding() {
        return getResources().getDimensionPixelSize(cellPadingDimenRes);
    }

    public int getCellSize() {
        int cellPadding = getCellPadding();
        // Each cell has padding on both sides: 2 for the outer edges plus 2 for each of the
        // numColumns - 1 inner gaps. Example: 3 columns gives 6 paddings.
        float extraCellSpace = 2 + (numColumns-1)*2;
        return (int) ((getMainLayout().getWidth() - (extraCellSpace * cellPadding)) / numColumns);
    }


    /*-************************************************************************
     * Context menu
     **************************************************************************/

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.menu_photo_grid, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.action_delete:
                // menuInfo.position indexes mPhotos, which also holds label placeholders; the
                // library removal uses that entry's path.
                mLibrary.removeImage(mPhotos.get(menuInfo.position).path);
                mPhotos.remove(menuInfo.position);
                mAdapter.notifyItemRemoved(menuInfo.position);
                // Rebinds the items after the removed one so their positions stay current.
                mAdapter.notifyItemRangeChanged(menuInfo.position, mAdapter.getItemCount() - menuInfo.position);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /*-************************************************************************
     * Helpers
     **************************************************************************/

    /**
     * Creates an appropriate label for the current zoom level and the photo's
     * timestamp.
     *
     * @param timestamp of photo in milliseconds since epoch
     * @return date label of photo
     */
    protected String createDateLabel(long timestamp) {
        // Stays empty when the zoom level is unknown.
        String label = "";
        Context ctx = Application.getAppContext();

        Calendar cal = Calendar.getInstance();
        // The current year is read before the calendar is moved to the timestamp; photos from the
        // current year omit the year in their label.
        int yearNow = cal.get(Calendar.YEAR); // Year now
        cal.setTimeInMillis(timestamp);
        int photoYear = cal.get(Calendar.YEAR);

        switch (mZoomLevel) {
            // Day label - e.g. March 25, 2017
            case 1:
                int flags;
                if (photoYear == yearNow) flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
                else flags = DateUtils.FORMAT_SHOW_DATE;
                label = DateUtils.formatDateTime(ctx, timestamp, flags);
            break;

            // Month label - e.g. March 2017
            case 2:
                if (photoYear == yearNow) {
                    // "LLLL" is the standalone full month name.
                    label = DateFormat.format("LLLL", new Date(timestamp)).toString();
                    label = Util.capitalizeFirstLetter(label);
                }
                else {
                    label = DateUtils.formatDateTime(ctx, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
                }
            break;

            default:
                Config.throwIfDebugging("Unknown zoom level: " + mZoomLevel);
        }

        return label;
    }

    /**
     * Zooming in always gives level 1 and zooming out always gives level 2; there are only two
     * levels.
     */
    private int nextZoomLevel(boolean zoomIn) {
        switch (mZoomLevel) {
            case 1:
                return zoomIn ? 1 : 2;
            case 2:
                return zoomIn ? 1 : 2;
            default:
                    Config.throwIfDebugging("Unknown zoom level: " + mZoomLevel);
                    return 1;
        }
    }

    /*-************************************************************************
     * Listeners
     **************************************************************************/

    private class ZoomLevelListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only switch zoom levels once the span and the time since the last event are large
            // enough, so rapid zooming doesn't switch levels constantly.
            if (detector.getCurrentSpan() > 120 && detector.getTimeDelta() > 120) {
                // Scrolling is stopped before the layout changes, because the span count and item
                // list are both about to be replaced.
                mRecycler.stopScroll(); // Stop all scrolling

                // Zoom in if the span grew, zoom out otherwise.
                boolean zoomIn = detector.getCurrentSpan() - detector.getPreviousSpan() > 0;
                setZoomLevel(nextZoomLevel(zoomIn));
                updateGridLayout();
                mAdapter.notifyDataSetChanged(); // Reflect the date label changes in the UI
                return true;
            } else {
                return false;
            }
        }
    }
}
