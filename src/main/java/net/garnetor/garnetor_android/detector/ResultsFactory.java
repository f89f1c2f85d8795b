/*
 * Produces detection results for a bitmap or a library image and keeps them in the shared result
 * cache as JSON. resultsForImage(int, ...) first consults the cache. Only on a miss does it load
 * the bitmap, run detection, tag the result with the image id and store it. Cached results are
 * rebuilt from JSON on every read, and isGarnetor applies a DecisionModule to them, either to the
 * eye-mode probabilities or to each eye of each face.
 */
package net.garnetor.garnetor_android.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.ui.Application;

public class ResultsFactory {
    /**
     * Initialised when the class is first used, so the application context must be available by
     * then; every instance shares this one cache.
     */
    private static ResultCacheSQLiteOpenHelper m_resultsCache = ResultCacheSQLiteOpenHelper.getInstance(Application.getAppContext()); 
    
    private final FaceDetector m_faceDetector;
    private final GarnetorDetector m_garnetorDetector;
    private static final String TAG = "ResultsFactory";
    
    public ResultsFactory(FaceDetector faceDetector, GarnetorDetector garnetorDetector) {
        m_faceDetector = faceDetector;
        m_garnetorDetector = garnetorDetector;
    }
    
    public Results resultsForImage(Bitmap image, boolean from_eye_mode) {
        if (from_eye_mode) {
            // false leaves the caller's bitmap to the caller; the eye crops below are passed with
            // true because they exist only for this call.
            GarnetorDetector.Probabilities probs = m_garnetorDetector.detect(image, false);
            return new Results(probs);
        }
        else {

            // With no faces found the result holds an empty array, and isGarnetor later returns
            // false for it.
            final FaceDetector.Face[] faces = m_faceDetector.detect(image);
            final Results.FaceResult[] face_results = new Results.FaceResult[faces.length];
            for (int i = 0; i < faces.length; ++i) {
                FaceDetector.Face face = faces[i];
                FaceDetector.Eye eye = face.getLeftEye();
                // Stays null when the face has no detected eye on this side; isGarnetor then passes
                // null to the decision module.
                GarnetorDetector.Probabilities left_probs = null;
                if (eye != null) {
                    Bitmap eye_bmp = eye.cropFromImage(image);
                    left_probs = m_garnetorDetector.detect(eye_bmp, true);
                    eye_bmp.recycle();
                }
                eye = face.getRightEye();
                GarnetorDetector.Probabilities right_probs = null;
                if (eye != null) {
                    Bitmap eye_bmp = eye.cropFromImage(image);
                    right_probs = m_garnetorDetector.detect(eye_bmp, true);
                    eye_bmp.recycle();
                }
                face_results[i] = new Results.FaceResult(face, left_probs, right_probs);
            }
        
            return new Results(face_results);
        }

    }
 
    
    public Results resultsForImage(int image_id,
                                   Context context,
                                   PhotoLibrary library,
                                   boolean from_eye_mode) {

        // A cached entry is returned whatever from_eye_mode is, so a result stored in one mode is
        // served for the other until it is removed from the cache.
        Results res = cachedResultsForImage(image_id);
        if (res != null)
            return res;
        
        Bitmap image = library.bitmapForImageId(context, image_id);
        // Nothing is cached when the image cannot be loaded, so a later call tries again.
        if (image == null)
            return null;

        res = resultsForImage(image, from_eye_mode);
        // Set before putInCache so the stored JSON carries the id.
        res.setImageId(image_id);
        image.recycle();
        
        putInCache(res, image_id);
        return res;
    }
    
    /* Get results from cache, return null if not in cache */
    public Results cachedResultsForImage(int image_id) {
        String json_string = m_resultsCache.query(image_id);
        if (json_string == null) {
            return null;
        } else {
            return Results.buildFromJsonString(json_string);
        }
        
    }

    /** Return a SparseArray<Results> */
    public SparseArray<Results> getAllCachedResults() {
        SparseArray<Results> result = new SparseArray<>();
        SparseArray<String> all = m_resultsCache.queryAll();
        int size = all.size();
        for (int i=0;i<size;i++){
            int cur_key = all.keyAt(i);
            // Each entry is parsed into a new Results object, so the cost grows with the cache
            // size.
            result.put(cur_key, Results.buildFromJsonString(all.get(cur_key)));
        }
        return result;
    }

    /* Compute whether specified results are for garnetor */
    public boolean isGarnetor(Results results, DecisionModule decision_module) {
        if (null == results)
            return false;
        
        if (results.isFromEyeMode())
            return decision_module.isGarnetor(results.getEyeModeProbs());
        
        
        Results.FaceResult[] faces = results.getFaceResults();
        // Guards against JSON that lacks the face array, which Gson leaves null.
        if (null == faces)
            return false;
        
        // Returns true at the first face with either eye judged positive. With two faces where
        // only the second's right eye passes, both eyes of the first are checked, then the
        // second's left and right, and true is returned.
        for (Results.FaceResult face : faces) {
            if (decision_module.isGarnetor(face.getLeftProbabilities()) || decision_module.isGarnetor(face.getRightProbabilities()))
                return true;
        }
        
        return false;
    }

    /**
     * Return the ids from the given list that already have results in the cache.
     */
    public List<Integer> presentInCache(List<Integer> photoIds) {
        return m_resultsCache.presentInCache(photoIds);
    }
    /** Filter the input List<Integer> to be only the ones matching the decision module */
    public List<Integer> filterGarnetorIds(List<Integer> imageIds, DecisionModule decision_module) {
        List<Integer> garnetor_ids = new ArrayList<>();
        // The map holds only requested ids, also for 100 or more (filtered in memory).
        SparseArray<String> results_of_interest = m_resultsCache.queryMany(imageIds);
        int all_size = results_of_interest.size();
        // Keys come out in ascending id order, so the returned list is sorted by id; requested ids
        // with no cached result are left out.
        for(int i=0;i<all_size;i++){
            int cur_key = results_of_interest.keyAt(i);
            String json = results_of_interest.get(cur_key);
            if (json != null) {
                Results results = Results.buildFromJsonString(json);
                if (isGarnetor(results, decision_module)){
                    garnetor_ids.add(cur_key);
                }
            }
        }
        return garnetor_ids;
    }

    /* Store results in cache for the given image id */
    public void putInCache(Results results, int image_id) {
        String json_string = results.buildJsonString();
        if (json_string != null) {
            // Overwrites any earlier result for this id.
            m_resultsCache.update(image_id, json_string);
        }
    }

    
    public void removeFromCache(int image_id) {
        m_resultsCache.delete(image_id);
    }
    public int wipeCache() {
        return m_resultsCache.deleteAll();
    }
    
}
