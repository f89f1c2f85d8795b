/*
 * Exposes the platform MediaStore image table through one lazily created instance. It inserts,
 * updates and deletes images, looks them up by id, path, URI or description, and decodes bitmaps
 * that are scaled and rotated for display. Queries turn cursor rows into Photo objects and pass
 * them through determineStates, which labels each photo from the results cache as 6, 7 or 5.
 * insertImage and removeImage take turns on the shared updateMediastoreSem. Live-scan frames are
 * recognized only by their description strings, which drive both filtering and the deletion of
 * temporary frames together with their cache entries.
 */
package net.garnetor.garnetor_android.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.detector.DecisionModuleFactory;
import net.garnetor.garnetor_android.detector.FaceDetectorFactory;
import net.garnetor.garnetor_android.detector.GarnetorDetectorFactory;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.misc.util.db.BatchRetrieverMediaStore;
import net.garnetor.garnetor_android.misc.util.db.DBEntity;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.ui.Application;

public class PhotoLibrary {

	private static final String TAG = "PhotoLibrary";
	/**
	 * Declared volatile so that the unsynchronized first check in getInstance never sees a partly
	 * constructed object.
	 */
	private static volatile PhotoLibrary instance = null;
	/**
	 * This single permit is shared by insertImage and removeImage, so those two never modify the
	 * MediaStore at the same time. Each return after a successful acquire releases it.
	 * updateImage, updateImageDesc and deleteTmpFrames do not take the permit.
	 */
	private static Semaphore updateMediastoreSem = new Semaphore(1);
	
	/**
	 * queryPhotos reads these columns by position, so this order (id, path, date taken,
	 * orientation, description, date added) must match the Photo constructor arguments.
	 */
	private static final String[] PHOTOS_PROJECTION = new String[] { Images.Media._ID,
		Images.Media.DATA, Images.Media.DATE_TAKEN, Images.Media.ORIENTATION,
		Images.Media.DESCRIPTION, Media.DATE_ADDED };
	
	/**
	 * Double-checked locking takes the lock only while instance is still null. The second check
	 * inside the lock stops two racing threads from each creating an instance.
	 */
	public static PhotoLibrary getInstance() {
		//Avoid synchronization overhead if possible
		if(instance == null) {
			//Synchronize only if necessary
			synchronized(PhotoLibrary.class) { //Check again while we are sync'd
				if (instance == null) {
					instance = new PhotoLibrary();
				}
			}
		}
		
		return instance;
	}
	
    
    /**
     * The constructor is private so that getInstance is the only way to obtain the object.
     */
    private PhotoLibrary() {
    	
    }
    
    /**
     * Returns the newly stored Photo. It returns null if the wait is interrupted, if the platform
     * insert fails, if the returned URI has no trailing id segment, or if the new row cannot be
     * read back. For example, a URI ending in "/media/42" yields id 42.
     */
    public Photo insertImage(Bitmap bitmap, String desc) {
    	try {
			updateMediastoreSem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
    	
    	Context context = Application.getAppContext();
    	ContentResolver cr = context.getContentResolver();
		String uriImage = Images.Media.insertImage(cr, bitmap, context.getString(R.string.cradle_scan), desc);
		
		if (uriImage == null) {
			updateMediastoreSem.release();
			return null;
		}
		
		//The inserted image id is the last path segment of the returned uri
		int idxLastSlash = uriImage.lastIndexOf("/");
		// Requires a slash that is not the last character. A URI ending in "/" falls through to
		// the final null return.
		if (idxLastSlash != -1 && idxLastSlash < uriImage.length() - 1) {
			//Db stored ID 
			int imgID =  Integer.parseInt(uriImage.substring(idxLastSlash + 1));
			// The photo is read before DATE_TAKEN and the description are updated, so they are
			// patched by hand below.
			Photo photo = getPhotoWithId(context, imgID);
			
			//Update the image
			ContentValues cv = new ContentValues();
			// This value is in milliseconds since the epoch. The same value is assigned to the
			// returned Photo, so the object and the stored row agree.
			long date = System.currentTimeMillis();
			cv.put(Images.Media.DATE_TAKEN, date);
			// insertImage drops the description on newer platforms, so it is set here
			cv.put(Images.Media.DESCRIPTION, desc);
			// updateImage does not touch updateMediastoreSem, so calling it while this method
			// holds the permit cannot block.
			PhotoLibrary.getInstance().updateImage(imgID, cv);
			
			if(photo != null) {
				photo.takenTimestamp = date;
				photo.description = desc;
				updateMediastoreSem.release();
				return photo;
			} else {
				// On this path the image stays inserted and updated in the MediaStore even though
				// null is returned.
				Config.throwIfDebugging("Photo not found in mediastore after insertion!");
				updateMediastoreSem.release();
				return null;
			}
		}
		
		updateMediastoreSem.release();
		return null; //Something went wrong 
    }

	/*
	 * Returns the mediastore id of the image at the given path, or -1 if it is not found.
	 */
	private long imageIdForPath(String imgPath) {
		// -1 is the not-found result, and callers compare against it.
		long ret = -1;
				
		Context context = Application.getAppContext();
		String[] projection = new String[] { BaseColumns._ID };
        String[] args = new String[] { imgPath };
		Uri uriImg = Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = context.getContentResolver();
		
		// Matches the DATA column exactly. If several rows share the path, only the first is used.
		Cursor cursor = cr.query(uriImg, projection, MediaColumns.DATA + " = ?", args, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				int idx_id = cursor.getColumnIndexOrThrow(BaseColumns._ID);

				ret = cursor.getLong(idx_id);
			}
			cursor.close();
		}
		
		return ret;
	}
	
	/**
	 * Returns the row count reported by ContentResolver.update. It takes no lock, which is why
	 * insertImage can call it while holding the permit.
	 */
	public int updateImage(long imageId, ContentValues cv) {
		Context context = Application.getAppContext();
		Uri uriImage = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, imageId);
		ContentResolver cr = context.getContentResolver();
		return cr.update(uriImage, cv, null, null);
	}

	public boolean updateImageDesc(int imgId, String newDesc) {
		Context context = Application.getAppContext();
		// Only -1 is rejected. True is returned even when no row has that id, because the update
		// count is ignored.
		if(imgId != -1) {
			ContentValues values = new ContentValues();
			values.put(Images.Media.DESCRIPTION, newDesc);
			Uri uri =  ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, imgId);
			context.getContentResolver().update(uri, values, null, null);
			return true;
		}
		return false;
	}
	
	/*
	 * Removes the temporary and most recent live screening frames
	 * from the mediastore and the results cache.
	 */
	public int deleteTmpFrames(Context context) {
		// Collects the matching photos before deleting them so that their ids can still be evicted
		// from the results cache, since the rows are gone after the delete. Returns the number of
		// MediaStore rows deleted.
		Uri uriImg = Images.Media.EXTERNAL_CONTENT_URI;
		
		String liveScanDescTmp = context.getString(R.string.cradle_live_scan_tmp);
        String liveScanDescMostRecent = context.getString(R.string.cradle_live_scan_most_recent);
        String selectionClause = Images.Media.DESCRIPTION + " = ?"
        		+ " OR " 
        		+ Images.Media.DESCRIPTION + " = ?";
        
        List<Photo> photos = getPhotosWithDescription(context, liveScanDescTmp);
        photos.addAll(getPhotosWithDescription(context, liveScanDescMostRecent));
        // Constructed with null arguments and used here only to evict cache entries, as in
        // removeImage and determineStates.
        ResultsFactory rf = new ResultsFactory(null, null);

        for (Photo curPhoto : photos) {
    	    rf.removeFromCache(curPhoto.id);
        }
        
        return context.getContentResolver()
        		.delete(uriImg, selectionClause, new String[] {liveScanDescTmp, liveScanDescMostRecent});
	}
	
	/*
	 * Returns a boolean which tells whether or not the
	 * deletion took place. If the image cannot be found
	 * returns false, else true.
	 */
	public boolean removeImage(String path) {
		// If interrupted, the permit was not taken, so the method returns false without releasing.
		try {
			updateMediastoreSem.acquire();
		} catch (InterruptedException e) {
			Log.w(TAG, "Interrupted when waiting to remove image");
			return false;
		}
		
		Context context = Application.getAppContext();
		ContentResolver cr = context.getContentResolver();
		long imgId = imageIdForPath(path);
		boolean ret = false;
		// True is set once the delete is issued, whatever row count the delete call reports.
		if(imgId != -1) {
			Uri uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, imgId);
			cr.delete(uri, null, null);
			ret = true;
		}
		
		//Let's clear it from cache also.
		ResultsFactory rf = new ResultsFactory(null, null);
		//Check if long is outside of int range
		if(imgId <= Integer.MAX_VALUE) {
			// The range check above guards this cast. When the path was not found, imgId is -1,
			// which passes the check, so removeFromCache receives -1.
			rf.removeFromCache((int) imgId);
		}

		updateMediastoreSem.release();
		return ret;
	}
	
	/**
	 * Returns every image id, highest first. The list is empty if the query yields no cursor or no
	 * rows.
	 */
	public List<Integer> getAllPhotoIDs(Context context) {
		List<Integer> ids = new ArrayList<Integer>();
		int idCol;
		
		Uri uriImg = Images.Media.EXTERNAL_CONTENT_URI;
        String projection[] = {Images.Media._ID};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uriImg, projection, null, null, Images.Media._ID + " DESC");
        if (cursor != null) {
        	if(cursor.moveToFirst()) {
        		idCol = cursor.getColumnIndex(Images.Media._ID);
        		do {
        			ids.add(cursor.getInt(idCol));
        		} while(cursor.moveToNext());
        	}        	
        	cursor.close();
        }
        
        return ids;
	}
	
	public List<Integer> getUnscannedPhotoIDs(Context context) {
		List<Integer> allCandidates = getAllPhotoIDs(context);
		
	    ResultsFactory resultsFactory = new ResultsFactory(FaceDetectorFactory.accurateInstance(),
	    		GarnetorDetectorFactory.defaultAccurateDetector());
	    // A HashSet makes each membership test below take constant time instead of scanning the
	    // cached list.
	    Set<Integer> cachedIDs = new HashSet<Integer>(resultsFactory.presentInCache(allCandidates));
	    
	    List<Integer> ret = new ArrayList<Integer>();
	    
	    // Keeps the descending id order of getAllPhotoIDs. For example, ids [9, 7, 4] with 7
	    // cached give [9, 4].
	    for (int curID : allCandidates) {
		    if(!cachedIDs.contains(curID)) {
			    ret.add(curID);
		    }
	    }
	    return ret;
	}
	
	/**
	 * Returns null when no row has the id and throws when more than one does. Otherwise it loads
	 * the file scaled and rotated by its stored orientation. Frames that Util.isFromLiveScan
	 * recognizes by their description skip downscaling.
	 */
	public Bitmap bitmapForImageId(Context context, int imgId) {
        Uri uriImg = Images.Media.EXTERNAL_CONTENT_URI;
        int idxData, idxOrientation, idxDesc;
        String projection[] = {MediaColumns.DATA, ImageColumns.ORIENTATION, Images.Media.DESCRIPTION};
        String args[] = {""+imgId};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uriImg, projection, "_id = ?", args, null);
        Bitmap ret;
        
        if (cursor.getCount() != 1) {
        	int count = cursor.getCount();
        	cursor.close();
        	if (count > 1) {
            	throw new RuntimeException("How did we select more than one image here?");
        	}
        	return null;
        }
        
        if(cursor.moveToFirst()) {
        	idxData = cursor.getColumnIndex(MediaColumns.DATA);
        	idxOrientation = cursor.getColumnIndex(ImageColumns.ORIENTATION);
        	idxDesc = cursor.getColumnIndex(Images.Media.DESCRIPTION);
            
        	ret = loadBitmapFromFile(
            		cursor.getString(idxData), cursor.getInt(idxOrientation),
            		Util.isFromLiveScan(context, idxDesc != -1 ? cursor.getString(idxDesc) : null));
        } else {
        	throw new RuntimeException("Why can't we move to the first!?");
        }
        
        cursor.close();
        return ret;
    }
	
	/**
	 * Unlike bitmapForImageId, this method treats zero matching rows as an error, as well as more
	 * than one.
	 */
	public int imageIdFromUri(Context context, Uri uriImg) {
        String projection[] = {Images.Media._ID};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uriImg, projection, null, null, null);
        int ret;
        
        if (cursor.getCount() != 1) {
        	int count = cursor.getCount();
        	cursor.close();
        	if (count > 1) {
            	throw new RuntimeException("How did we select more than one image here?");
        	} else {
        		throw new RuntimeException("No such image URI!");
        	}
        }
        
        if(cursor.moveToFirst()) {
        	int idxId = cursor.getColumnIndex(Images.Media._ID);
        	ret = cursor.getInt(idxId);
        } else {
        	throw new RuntimeException("Why can't we move to the first!?");
        }
        
        cursor.close();
        return ret;
	}

	public String pathForThumbnail(Context context, int imgId) {
		String ret;
		
		// Asks the platform for the MINI_KIND thumbnail of the image id.
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
				context.getContentResolver(), imgId,
				MediaStore.Images.Thumbnails.MINI_KIND, null);
		
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			ret = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
		} else {
			// With no thumbnail row, the full image path is used instead. That path is "?" when
			// the image id itself is unknown.
			ret = pathForImageId(context, imgId);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		return ret;
	}
	
	/**
	 * Builds a map from image id to thumbnail path in batches. Ids with no mini thumbnail are
	 * absent from the map, and a later row for the same id overwrites an earlier one.
	 */
	public Map<Integer, String> pathsForThumbnails(Context context, List<Integer> ids) {
		Map<Integer, String> ret = new HashMap<Integer, String>();
		
		final Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		// The empty IdAndPath serves as a prototype whose setupFromCursor turns each cursor row
		// into a new IdAndPath.
		final BatchRetrieverMediaStore<IdAndPath> retriever = new BatchRetrieverMediaStore<IdAndPath>(uri,
				MediaStore.Images.Thumbnails.IMAGE_ID,
				new String[]{ MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.KIND },
				MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND,
				new IdAndPath(),
				context);
		
		List<IdAndPath> idsAndPaths = retriever.retrieveWithIds(ids);
		for (IdAndPath idAndPath : idsAndPaths) {
			ret.put(idAndPath.id, idAndPath.path);
		}
		
		return ret;
	}
    
    /**
     * Rotates by orientation degrees and recycles the input, so callers must not use the passed
     * bitmap afterwards. A null bitmap, such as the result of a failed decode, passes through as
     * null.
     */
    private Bitmap rotateBitmapToOrientation(Bitmap bitmap, int orientation) {
    	if (bitmap == null) {
			return null;
		}

    	Matrix matrix = new Matrix();
    	matrix.postRotate(orientation);
    	
    	Bitmap curBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    	// The copy is taken before either recycle, so the returned bitmap survives even if
    	// createBitmap handed back the source itself.
    	Bitmap rotatedBitmap = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
    	curBitmap.recycle();
    	
    	bitmap.recycle();
    	return rotatedBitmap;
    }

	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
	 * sample size that shrinks the larger side toward 1600 pixels. For example, 4000x3000 gives
	 * 4000 / 1600 + 1 = 3, a side of exactly 1600 gives 2, and 1599 keeps 1.
	 */
	private Bitmap loadBitmapFromFile(String path, int orientation, boolean skipResize) {
		Bitmap ret;
    	
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// Live-scan frames skip this block, so opts keeps its defaults and they decode at full
    	// size.
    	if(!skipResize) {
	    	opts.inJustDecodeBounds = true;
	    	BitmapFactory.decodeFile(path, opts);
	    	
	    	opts.inSampleSize = 1;
	    	opts.inJustDecodeBounds = false;
	    	int maxBitmapDimension = Math.max(opts.outWidth, opts.outHeight);
	    	if (1600 <= maxBitmapDimension) {
	    		opts.inSampleSize = (maxBitmapDimension / 1600) + 1;
	    	}
    	}

    	ret = BitmapFactory.decodeFile(path, opts);
    	ret = rotateBitmapToOrientation(ret, orientation);
		return ret;
	}
	
	/**
	 * Throws unless exactly one row has the id. DATE_TAKEN is read as epoch milliseconds.
	 */
	public Date dateForImageId(Context context, int imgId) {
        Uri uriImg = Images.Media.EXTERNAL_CONTENT_URI;
        String projection[] = { Images.Media.DATE_TAKEN };
        String args[] = {""+imgId};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uriImg, projection, "_id = ?", args, null);
        Date ret;
        
        if (cursor.getCount() != 1) {
        	int count = cursor.getCount();
        	cursor.close();
        	if (count > 1) {
            	throw new RuntimeException("How did we select more than one image here?");
        	} else {
        		throw new RuntimeException("No image with that id!");
        	}
        }
        if (cursor.moveToFirst()) {
        	int idx = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
        	ret = new Date(cursor.getLong(idx));
        } else {
        	throw new RuntimeException("Why can't we move to the first!?");
        }
        
        cursor.close();
        
        return ret;
	}
	
    public String dateStringForImageId(Context context, int imgId) {
    	Date date = dateForImageId(context, imgId);
    	// Formats with the default date style and locale, giving the date only and no time.
    	return DateFormat.getDateInstance().format(date);
    }
    
    /**
     * 
     * @param context The context which will be used to get photo count
     * @return The amount of photos in the mediastore.
     * 		   -1 if something went wrong.
     */
    public int getPhotoCount(Context context) {
		// -1 is returned when the provider gives no cursor or throws SQLException for the count(*)
		// projection.
		Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
		int ret = -1;

    	try {
	        // Counts the rows inside the provider instead of fetching every id.
	        String[] projection = new String[] { "count(*) AS count" };
	        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if(cursor != null) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
				cursor.close();
			}
    	} catch(SQLException ex) {
    		return ret;
    	}
		
		return ret;
	}
    
    public String filenameForImageId(Context context, int imgId) {
    	String path = pathForImageId(context, imgId);
    	// Takes the text after the last slash. A path without a slash, including the "?" not-found
    	// value, is returned whole.
    	return path.substring(path.lastIndexOf('/') + 1);
    }
    
    /**
     * Returns "?" rather than null when no row has the id, and throws when more than one does.
     */
    public String pathForImageId(Context context, int imgId) {
        Uri uriImg = Images.Media.EXTERNAL_CONTENT_URI;
        int idxData;
        String projection[] = {MediaColumns.DATA};
        String args[] = {""+imgId};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uriImg, projection, "_id = ?", args, null);
        String ret;
        
        if (cursor.getCount() != 1) {
        	if (cursor.getCount() > 1) {
            	throw new RuntimeException("How did we select more than one image here?");
        	} else {
        		cursor.close();
        		return "?";
        	}
        }
        if(cursor.moveToFirst()) {
        	idxData = cursor.getColumnIndex(MediaColumns.DATA);
            ret = cursor.getString(idxData);
        } else {
        	throw new RuntimeException("Why can't we move to the first!?");
        }
        
        cursor.close();
        
        return ret;
    }
    
    public List<Photo> getAllPhotos(Context context) {
    	// A null selection and null arguments select every image, newest DATE_TAKEN first.
    	return queryPhotos(context, null, null);
    }
    
    /*
     * Returns photos that need a follow-up and either have no
     * description or were saved from the live screening mode.
     */
    public List<Photo> getSavedSuspiciousPhotos(Context context) {
		// State 6 is what determineStates assigns to ids kept by filterGarnetorIds. A photo
		// therefore qualifies only if it is flagged and its description is either null or the
		// permanent live-scan string.
		List<Photo> ret = new ArrayList<Photo>();
		List<Photo> photos = getAllPhotos(context);
		
		for (final Photo curPhoto : photos) { //Filter every image through criteria
		   if(curPhoto.state == 6 &&
				  (curPhoto.description == null ||
				   curPhoto.description.equals(context.getString(R.string.cradle_live_scan_perm)))) {
			   ret.add(curPhoto);
		   }
		}
		
		return ret;
	}

    public List<Photo> getAllPhotosExceptTmpFrames(final Context context) {
    	List<Photo> ret = getAllPhotos(context);
    	
		//Remove the temporary photos
		List<Photo> photosToRemove = new ArrayList<Photo>();
		// Matches go into a separate list and are removed afterwards, because removing from a list
		// while iterating it throws ConcurrentModificationException. removeAll matches photos by
		// Photo.equals.
		for (Photo curPhoto : ret) { //Filter every image through criteria
			if(curPhoto.description != null &&
				( curPhoto.description.equals(context.getString(R.string.cradle_live_scan_tmp)) ||
				  curPhoto.description.equals(context.getString(R.string.cradle_live_scan_most_recent)) ) ) {
				photosToRemove.add(curPhoto);
			}
		}
		ret.removeAll(photosToRemove);
		
    	return ret;
    }
    
    public Photo getPhotoWithId(Context context, int id) {
    	// Returns the first match, or null when no image has the id.
    	List<Photo> photo = queryPhotos(context, MediaStore.Images.Media._ID + " = ?", new String[] { String.valueOf(id) }); 
    	return photo.isEmpty() ? null : photo.get(0);
    }
    
    public List<Photo> getPhotosWithIds(Context context, List<Integer> ids) {
    	final Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
		// Retrieves in batches keyed on _ID with no extra filter, passing DATE_TAKEN DESC as the
		// sort order. It then sets each photo's state in the same way as queryPhotos.
		final BatchRetrieverMediaStore<Photo> retriever = new BatchRetrieverMediaStore<Photo>(uri,
				Images.Media._ID, PHOTOS_PROJECTION, null, new Photo(), Images.Media.DATE_TAKEN + " DESC",
				context);
		return determineStates(retriever.retrieveWithIds(ids));
    }
    
    public List<Photo> getPhotosWithDescription(Context context, String desc)  {
    	// Exact match on DESCRIPTION, so photos with a null description never match.
    	return queryPhotos(context, Images.Media.DESCRIPTION + " = ?", new String[] { desc });
    }
    
    public boolean isFromLiveScan(Context context, Photo photo) {
    	// True for any of the three live-scan descriptions (permanent, temporary and most recent).
    	// A null description gives false.
    	return (photo.description != null
    			&& (photo.description.equals(context.getString(R.string.cradle_live_scan_perm)) ||
    				photo.description.equals(context.getString(R.string.cradle_live_scan_tmp)) ||
    				photo.description.equals(context.getString(R.string.cradle_live_scan_most_recent))));
    }
    
    /**
     * Runs one query with the given selection and arguments, newest DATE_TAKEN first, and builds a
     * Photo for each row from the positional PHOTOS_PROJECTION columns. It returns the list with
     * states set. A null cursor or no rows gives an empty list.
     */
    private List<Photo> queryPhotos(Context context, String query, String[] candidateIDs) {
		List<Photo> ret = new ArrayList<Photo>();		
		final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		
		final Cursor cursor = context.getContentResolver().query(uri,
				PHOTOS_PROJECTION, query, candidateIDs, Images.Media.DATE_TAKEN + " DESC");
		
		if(cursor != null) {
			if(cursor.moveToFirst() && cursor.getCount() >= 1) {
				// moveToFirst has already positioned the cursor on the first row, so the loop
				// builds a photo before advancing and stops when moveToNext fails.
				for(;;) { //Iterate entire cursor dataset
					Photo photo = new Photo(cursor.getInt(0), cursor.getString(1), cursor.getLong(2),
											cursor.getInt(3), cursor.getString(4), cursor.getLong(5));
					ret.add(photo);
					
					if(!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
		}
		
		return determineStates(ret);
    }

	/** Sets each photo's state from the results cache: 6 suspicious, 7 scanned, 5 not scanned. */
	private List<Photo> determineStates(List<Photo> ret) {
		//Determine states
		ResultsFactory rf = new ResultsFactory(null, null);
		List<Integer> ids = Photo.toIds(ret);
		// Flagged ids are checked first, so a photo that is both cached and flagged gets 6, not 7.
		// For example, with ids 1, 2 and 3, where 2 is flagged and 1 and 2 are cached, 1 gets 7, 2
		// gets 6 and 3 gets 5.
		Set<Integer> garnetorIDs = new HashSet<Integer>(rf.filterGarnetorIds(ids, DecisionModuleFactory.defaultInstance()));
		Set<Integer> cachedIDs = new HashSet<Integer>(rf.presentInCache(ids));
		
		for(Photo photo : ret) {
			if(garnetorIDs.contains(photo.id)) {
				photo.state = 6;
			} else if(cachedIDs.contains(photo.id)) {
				photo.state = 7;
			} else {
				photo.state = 5;
			}
		}
		
		return ret;
    }
    
    /**
     * Minimal entity for the thumbnail batch query, holding an image id and its thumbnail file
     * path.
     */
    private static class IdAndPath extends DBEntity<IdAndPath> {
    	public int id;
    	public String path;
    	
    	public IdAndPath() {
    	}
    	
    	public IdAndPath(int id, String path) {
    		this.id = id;
    		this.path = path;
    	}

		@Override
		protected void bind(SQLiteStatement stmt) {
			// Only reading is supported, so any attempt to bind this entity into a statement
			// throws.
			throw new IllegalStateException("Not implemented!");
		}

		@Override
		public IdAndPath setupFromCursor(Cursor cursor) {
			// Returns a new object rather than filling this one, so the shared prototype stays
			// unchanged between rows.
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
			String path = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
			return new IdAndPath(id, path);
		}
    }
}
