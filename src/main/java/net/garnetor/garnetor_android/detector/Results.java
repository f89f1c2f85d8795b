/*
 * Holds one detection outcome: either per-face probabilities for each eye, or, in eye mode, a
 * single set of probabilities for the whole image. It also keeps a creation time and an upload
 * flag, and converts itself to and from JSON with Gson for the result cache.
 */
package net.garnetor.garnetor_android.detector;

import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class Results {
    
    /* Fields */
    
    private final FaceResult[] m_face_results;
    /**
     * Not set by either constructor; stays 0 until setImageId is called, which ResultsFactory does
     * before caching.
     */
    private int m_image_id_for_uploading;
    private boolean m_hasBeenUploaded = false;
    private long created_timestamp = 0;
    
    public FaceResult[] getFaceResults() {
        return m_face_results;
    }
    public int getImageId() {
        return m_image_id_for_uploading;
    }
    public void setImageId(int id) {
        m_image_id_for_uploading = id;
    }
    /**
     * Rescales every face's geometry in place; in eye mode the face array is empty, so nothing
     * changes.
     */
    public void applyScaleFactor(float scale_factor) {
        for (FaceResult face_result : m_face_results)
            face_result.getFace().applyScaleFactor(scale_factor);
    }
    public boolean hasBeenUploaded() { return m_hasBeenUploaded; }
    public void setHasBeenUploaded() { m_hasBeenUploaded = true; }
    
    private boolean m_from_eye_mode;
    private final GarnetorDetector.Probabilities m_eye_mode_probs;

    /* Constructor */
    
    public Results(FaceResult[] face_results)
    {
        m_face_results = face_results;
        m_from_eye_mode = false;
        m_eye_mode_probs = null;
        created_timestamp = System.currentTimeMillis();
    }

    public Results(GarnetorDetector.Probabilities probs)
    {
        // An empty array rather than null keeps applyScaleFactor and the face loops working for
        // eye-mode results.
        m_face_results = new FaceResult[0];
        m_from_eye_mode = true;
        m_eye_mode_probs = probs;
        created_timestamp = System.currentTimeMillis();
    }
    
    public boolean isFromEyeMode()
    {
        return m_from_eye_mode;
    }
    public GarnetorDetector.Probabilities getEyeModeProbs()
    {
        return m_eye_mode_probs;
    }

    public String getCreatedTimeString() {
        // Zero means no time was recorded, as for JSON lacking created_timestamp, since Gson
        // leaves absent primitive fields at 0.
        if (created_timestamp == 0L)
            return "Unknown";

        // HH is the 24-hour clock, so 13:05 prints as 13:05.
        return DateFormat.format("dd-MM-yyyy HH:mm:ss", new Date(created_timestamp)).toString();
    }
    public long getCreatedTimestamp() {
        return created_timestamp;
    }

    /* Constructor from JSON string */
    
    public static Results buildFromJsonString(String jsonString)
    {
        // Gson restores the fields straight from the JSON without running a constructor, so any
        // field missing from the string, such as m_face_results, comes back as null or zero.
        return new Gson().fromJson(jsonString, Results.class);
    }
    
    public String buildJsonString()
    {
        // Every field is written, including the upload flag and timestamp, so they survive a round
        // trip through the cache.
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        return gson.toJson(this);
    }

    /* Face result sub-struct */
    
    public static class FaceResult
    {
        /**
         * Either probability field may be null when that eye was not found on the face.
         */
        final private FaceDetector.Face m_face;
        final private GarnetorDetector.Probabilities m_left_probs;
        final private GarnetorDetector.Probabilities m_right_probs;
        
        public FaceDetector.Face getFace() { return m_face; }
        public GarnetorDetector.Probabilities getLeftProbabilities() { return m_left_probs; }
        public GarnetorDetector.Probabilities getRightProbabilities() { return m_right_probs; }
        
        public FaceResult(FaceDetector.Face i_face, 
                          GarnetorDetector.Probabilities i_left_probs, 
                          GarnetorDetector.Probabilities i_right_probs)
        {
            m_face = i_face;
            m_left_probs = i_left_probs;
            m_right_probs = i_right_probs;
        }
    }
    
    
     
}
