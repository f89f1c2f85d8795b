/*
 * Stores the ids of photos already uploaded in table_uploaded_photo_ids, a single photo_id column.
 * insertMany writes only ids not yet stored, getAll reads every stored id back, and the two
 * filterNotUploaded overloads drop stored ids from a list of Photo objects or of raw ids.
 */
package net.garnetor.garnetor_android.model.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garnetor.garnetor_android.misc.util.db.CursorParser;
import net.garnetor.garnetor_android.misc.util.db.DBEntity;
import net.garnetor.garnetor_android.model.DB;

public class UploadedPhoto extends DBEntity<UploadedPhoto> {
  public int id;

  private static final String[] CURSOR_COLUMNS = new String[] {"photo_id"};

  public UploadedPhoto() { }
  public UploadedPhoto(int photoId) { this.id = photoId; }

  @Override protected void bind(SQLiteStatement statement) {
    // Index 1 is the single photo_id column named in CURSOR_COLUMNS.
    statement.bindLong(1, id);
  }

  @Override public UploadedPhoto setupFromCursor(Cursor cursor) {
    UploadedPhoto uploadedPhoto = new UploadedPhoto();
    int counter = 0;
    // Column 0 is photo_id, because getAll projects only CURSOR_COLUMNS.
    uploadedPhoto.id                  = cursor.getInt(counter++);
    return uploadedPhoto;
  }

  public static boolean existsWithId(int photoId, DB db) {
    return exists("photo_id", photoId, "table_uploaded_photo_ids", db);
  }

  /**
   * Adds one row per id not yet stored as uploaded (photo_id is the table's primary key).
   */
  public static void insertMany(List<Integer> photoIds, DB db) {
    List<UploadedPhoto> uploadedPhotos = new ArrayList<>();
    // Each id costs one database lookup, and the check reads only stored rows, so an id repeated
    // within photoIds passes both times.
    for (int photoId : photoIds)
      if (!existsWithId(photoId, db))
        uploadedPhotos.add(new UploadedPhoto(photoId));

    insert(uploadedPhotos, "table_uploaded_photo_ids", CURSOR_COLUMNS, db, false);
  }

  public static List<UploadedPhoto> getAll(DB db) {
    Cursor cursor = db.getReadableDatabase().query("table_uploaded_photo_ids", CURSOR_COLUMNS, null, null, null, null, null, null);

    return new CursorParser<UploadedPhoto>().parse(cursor, new UploadedPhoto());
  }

  public static List<Integer> toIds(List<UploadedPhoto> uploadedPhotoList) {
    List<Integer> ids = new ArrayList<>();
    for (UploadedPhoto photo : uploadedPhotoList)
      ids.add(photo.id);

    return ids;
  }

  public static List<Photo> filterNotUploaded(DB db, List<Photo> tryToUploadList) {
    List<Photo> photosToUpload = new ArrayList<>();

    // All stored ids are loaded into a HashSet once, so each test is a set lookup rather than a
    // query; with stored {3, 7}, input ids [7, 2, 3, 9] keep [2, 9] in input order.
    Set<Integer> uploadedIds = new HashSet<>(toIds(getAll(db)));
    for (Photo photo : tryToUploadList)
      if (!uploadedIds.contains(photo.id))
        photosToUpload.add(photo);

    return photosToUpload;
  }

  public static List<Integer> filterNotUploaded(DB db, Collection<Integer> tryToUploadList) {
    List<Integer> photoIdsToUpload = new ArrayList<>();

    Set<Integer> uploadedIds = new HashSet<>(toIds(getAll(db)));
    // Each element is unboxed to int here, so a null element throws NullPointerException.
    for (int photoId : tryToUploadList)
      if (!uploadedIds.contains(photoId))
        photoIdsToUpload.add(photoId);

    return photoIdsToUpload;
  }
}
