/*
 * Photo entity read from database cursors, also reused as placeholder rows for date and month
 * labels in photo grids. Equality and hashing both go through equivalenceClass(), which keys a
 * photo by its path or, without one, by its calendar date. Detector results attached to a photo
 * feed the garnetor score and eye-list methods, which consult a DecisionModule to decide which
 * eyes count. Static helpers turn photo collections into id lists, and nested holders bind photos
 * to several grid and list layouts.
 */
package net.garnetor.garnetor_android.model.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.detector.DecisionModule;
import net.garnetor.garnetor_android.detector.FaceDetector;
import net.garnetor.garnetor_android.detector.GarnetorDetector;
import net.garnetor.garnetor_android.detector.Results;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.util.db.DBEntity;
import net.garnetor.garnetor_android.model.adapter.RecyclerHolder;

public class Photo extends DBEntity<Photo> {
  /**
   * The no-argument constructor leaves id and state at -1; placeholder rows get id 0.
   */
  public int          id = -1, orientation, state = -1;
  public long         addedTimestamp, takenTimestamp;
  public String       path, thumbnailPath, description;
  public int          type = TYPE_PHOTO;

  public SubsamplingScaleImageView.OnImageEventListener listener;

  /**
   * Null until detector output is attached; the score methods treat null as having no results.
   */
  public Results results;

  public static final int TYPE_DATE_LABEL = 2, TYPE_MONTH_LABEL = 3, TYPE_PHOTO = 1;

  public Photo() { }

  /**
   * The argument order matches the column order read in setupFromCursor.
   */
  public Photo(int id, String path,  long takenTimestamp, int orientation, String description,
               long addedTimestamp)
  {
    this.id = id; this.path = path; this.takenTimestamp = takenTimestamp;
    this.orientation = orientation;
    this.description = description; this.addedTimestamp = addedTimestamp;
  }

  public Photo(int id) { this.id = id; }

  /**
   * Prefers the single eye-mode score; otherwise returns the highest garnetor score among eyes the
   * decision module flags, or 0 when none are flagged.
   */
  public double highestGarnetorProbability(DecisionModule decisionModule)
  {
    if (results == null
     || !results.isFromEyeMode()
     || results.getEyeModeProbs() == null)
    {
      //If there's no eye mode results, try to find any eyes with garnetor
      double garnetorProbability = 0;
      // Example: flagged eyes scoring 0.4 and 0.7 give 0.7; no flagged eyes leave the starting 0.
      for (Pair<FaceDetector.Eye, GarnetorDetector.Probabilities> eyeWithProbs : getGarnetorEyeCrops(decisionModule))
        if (eyeWithProbs.second.getGarnetor() > garnetorProbability)
          garnetorProbability = eyeWithProbs.second.getGarnetor();

      return garnetorProbability;
    }

    // When eye-mode scores exist they win even if a flagged face eye scores higher.
    return results.getEyeModeProbs().getGarnetor();
  }

  /**
   * Collects only eyes the decision module judges garnetor, left before right per face; faces without
   * a detected face are skipped.
   */
  public List<Pair<FaceDetector.Eye, GarnetorDetector.Probabilities>> getGarnetorEyeCrops(DecisionModule decisionModule)
  {
    List<Pair<FaceDetector.Eye, GarnetorDetector.Probabilities>> list = new ArrayList<>();

    if (results != null && results.getFaceResults() != null)
      for (Results.FaceResult faceResult : results.getFaceResults())
        if (faceResult != null && faceResult.getFace() != null)
        {
          FaceDetector.Face face = faceResult.getFace();

          // Left and right eyes are tested separately, so one face adds zero, one or two pairs;
          // decisionModule is only dereferenced when there are face results.
          if (decisionModule.isGarnetor(faceResult.getLeftProbabilities()))
            list.add(new Pair<>(face.getLeftEye(), faceResult.getLeftProbabilities()));

          if (decisionModule.isGarnetor(faceResult.getRightProbabilities()))
            list.add(new Pair<>(face.getRightEye(), faceResult.getRightProbabilities()));
        }

    return list;
  }

  /**
   * The label has id 0 and no path, so its equivalence key comes from its date and type.
   */
  public static Photo placeholder(int type, long timestamp)
  {
    Photo photo = new Photo(0);
    photo.type = type;
    photo.takenTimestamp = timestamp;
    return photo;
  }

  /**
   * Returns the path when it is non-empty, else a date key: "+month/year" for month labels and
   * "+day/month/year" otherwise. The month is Calendar's zero-based index, so March gives 2, and
   * Calendar.getInstance() uses the device time zone, so the key can shift with it.
   */
  public String equivalenceClass()
  {
    if (path != null && !path.isEmpty())
      return path;

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(takenTimestamp);

    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH),
        month = calendar.get(Calendar.MONTH),
        year = calendar.get(Calendar.YEAR);

    switch (type)
    {
      case TYPE_MONTH_LABEL:
        return "+" + month + "/" + year;
      case TYPE_DATE_LABEL:
        return "+" + dayOfMonth + "/" + month + "/" + year;
      default:
        // If this call returns, a pathless photo of another type gets the same day key as a date
        // label.
        Config.throwIfDebugging("Photo without path or unknown photo type detected!");
        return "+" + dayOfMonth + "/" + month + "/" + year;
    }
  }

  /**
   * Hashing follows equivalenceClass(), so changing path, type or takenTimestamp after putting a
   * Photo in a hash collection changes its bucket.
   */
  @Override public int hashCode() {
    return equivalenceClass().hashCode();
  }

  /**
   * Two photos with the same path are equal whatever their ids, and a date label equals any
   * pathless photo on the same day.
   */
  @Override public boolean equals(Object o) {
    if (o instanceof Photo)
    {
      Photo otherPhoto = (Photo) o;

      return otherPhoto.equivalenceClass().equals(equivalenceClass());
    }

    return false;
  }

  /**
   * Keeps iteration order and duplicates, and includes label placeholders with their id 0.
   */
  public static ArrayList<Integer> toIds(Collection<Photo> photos)
  {
    ArrayList<Integer> uploadPhotoIds = new ArrayList<>();
    for (Photo photo : photos)
      uploadPhotoIds.add(photo.id);

    return uploadPhotoIds;
  }

  public static int[] toIdsArray(Collection<Photo> photos)
  {
    // The array is sized from photos.size() and filled in iteration order.
    int[] uploadPhotoIdsArray = new int[photos.size()];
    int counter = 0;
    for (Photo photo : photos)
      uploadPhotoIdsArray[counter++] = photo.id;

    return uploadPhotoIdsArray;
  }

  public static ArrayList<Integer> toIdsExcludeDateLabels(List<Photo> photos)
  {
    ArrayList<Integer> photoIds = new ArrayList<>();
    for (Photo photo : photos)
      if (photo.type == TYPE_PHOTO)
        photoIds.add(photo.id);

    return photoIds;
  }

  @Override protected void bind(SQLiteStatement statement) {
    // Calling bind always throws IllegalStateException.
    throw new IllegalStateException("Not implemented!");
  }

  /**
   * Reads columns by position 0 to 5 as id, path, taken time, orientation, description and added
   * time, so queries must project them in that order. A new Photo is returned and this instance is
   * left unchanged.
   */
  @Override public Photo setupFromCursor(Cursor cursor) {
    int counter = 0;
    return new Photo(cursor.getInt(counter++),  cursor.getString(counter++),  cursor.getLong(counter++),
                     cursor.getInt(counter++),  cursor.getString(counter++),  cursor.getLong(counter++));
  }

  /**
   * Grid cell for a real photo; titleTv is looked up under the date_tv id.
   */
  public static class GridHolder extends RecyclerHolder<Photo> {
    public ImageView photoIv, garnetorStatusIv, uploadStatusIv, sourceIv;
    public TextView titleTv;

    public GridHolder(View view) {
      super(view);
    }

    @Override public void setupViews(View view) {
      photoIv = view.findViewById(R.id.photo_iv);
      garnetorStatusIv = view.findViewById(R.id.garnetor_status_iv);
      uploadStatusIv = view.findViewById(R.id.upload_status_iv);
      sourceIv = view.findViewById(R.id.source_iv);
      titleTv = view.findViewById(R.id.date_tv);
    }

    @Override
    public RecyclerHolder<Photo> newInstance(View view) {
      return new GridHolder(view);
    }

    @Override
    public void fill(Photo item) {

    }

    @Override
    public int resource() {
      return R.layout.cell_photo;
    }
  }

  /**
   * Grid cell for a date or month label row.
   */
  public static class GridHolderDate extends RecyclerHolder<Photo> {
    public TextView titleTv;

    public GridHolderDate(View view) {
      super(view);
    }

    @Override public void setupViews(View view) {
      titleTv = view.findViewById(R.id.title_tv);
    }

    @Override
    public RecyclerHolder<Photo> newInstance(View view) {
      return new GridHolderDate(view);
    }

    @Override
    public void fill(Photo item) {

    }

    @Override
    public int resource() {
      return R.layout.cell_date_label;
    }
  }

  /**
   * Upload dialog cell with a checkbox and two eye crop image slots.
   */
  public static class GridHolderUploadDialog extends RecyclerHolder<Photo> {
    public CheckBox photoCb;
    public ImageView photoIv, eyeCropIv1, eyeCropIv2;
    public LinearLayout eyeCropsLayout;

    public GridHolderUploadDialog(View view) {
      super(view);
    }

    @Override public void setupViews(View view) {
      photoIv = view.findViewById(R.id.photo_iv);
      photoCb = view.findViewById(R.id.photo_cb);
      eyeCropIv1 = view.findViewById(R.id.eye_crop_iv1);
      eyeCropIv2 = view.findViewById(R.id.eye_crop_iv2);
      eyeCropsLayout = view.findViewById(R.id.eye_crops_layout);
    }

    @Override
    public RecyclerHolder<Photo> newInstance(View view) {
      return new GridHolderUploadDialog(view);
    }

    @Override
    public void fill(Photo item) {

    }

    @Override
    public int resource() {
      return R.layout.cell_photo_upload_dialog;
    }
  }

  /**
   * Live scan row with a save checkbox and a confidence label.
   */
  public static class ListHolderLiveScan extends RecyclerHolder<Photo> {
    public ImageView photoIv;
    public TextView confidenceTv;
    public CheckBox saveCb;

    public ListHolderLiveScan(View view) {
      super(view);
    }

    @Override public void setupViews(View view) {
      photoIv = view.findViewById(R.id.photo_iv);
      saveCb = view.findViewById(R.id.photo_cb);
      confidenceTv = view.findViewById(R.id.confidence_tv);
    }

    @Override public RecyclerHolder<Photo> newInstance(View view) {
      return new Photo.ListHolderLiveScan(view);
    }

    @Override public void fill(Photo item) {

    }

    @Override public int resource() {
      return R.layout.col_photo_live_scan;
    }
  }
}
