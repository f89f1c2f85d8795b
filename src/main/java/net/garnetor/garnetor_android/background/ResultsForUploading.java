/*
 * Builds the upload payload for scan results from the cached Results per image, and marks uploaded
 * images in that cache. buildFromResults walks the given ids: ids with no cached result or no
 * bitmap are dropped, already uploaded ones are listed only by id, and the rest become
 * ImageRecords holding a base64 copy of the photo and one FaceRecord per face.
 * didUploadResultsList then flags the same ids as uploaded and writes them back, so a later build
 * lists them as pruned. Both use a ResultsFactory built without detectors and touch only its
 * cache.
 */
package net.garnetor.garnetor_android.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garnetor.garnetor_android.detector.Results;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.model.PhotoLibrary;

public class ResultsForUploading {

    /**
     * Ids skipped because their results were already uploaded, as strings.
     */
    String[] prunedImageID;
    int numImagesScanned;
    int appVersion = 2;
    String deviceId;
    String userId;
    /**
     * Fixed when the object is created; the remaining fields are filled by buildFromResults.
     */
    String osVersion = android.os.Build.VERSION.RELEASE;
    String platform = "Android";
    String appMode;
    String email;
    String reportTimestamp;
    ImageRecord[] images;

    static class ImageRecord {
        String filename;
        String fileTimestamp;
        String metadata;
        String originalImage;
        FaceRecord[] faces;
        String imageID;
    }

    public static class RectRecord {
        /**
         * Casting truncates toward zero: x 10.7 with width 20.9 stores 10 and 20.
         */
        RectRecord(float x, float y, float w, float h) {
            this.x = (int) x;
            this.y = (int) y;
            this.width = (int) w;
            this.height = (int) h;
        }

        public Rect toRect() {
            // Turns width and height into right and bottom edges: x 10 with width 20 gives left 10
            // and right 30.
            return new Rect(x, y, x + width, y + height);
        }

        public int x;
        public int y;
        public int width;
        public int height;
    }

    public static class FaceRecord {
        public RectRecord faceRect;
        public RectRecord leftEyeRect;
        public RectRecord rightEyeRect;
        public EyePredictionsRecord leftEyePredictions;
        public EyePredictionsRecord rightEyePredictions;
        public String faceImage;
    }

    static class EyePredictionsRecord {
        /**
         * Per-eye scores copied from the eye probabilities for the garnetor, pseudo and normal
         * classes.
         */
        double garnetor;
        double pseudo;
        double normal;

        EyePredictionsRecord(double garnetor, double pseudo, double normal) {
            this.garnetor = garnetor;
            this.pseudo = pseudo;
            this.normal = normal;
        }
    }

    static void didUploadResultsList(int[] i_imageIds) {
        // Only ids with a cached result are touched; the flag is kept by putting the updated
        // object back into the cache under the same id.
        ResultsFactory resultsFactory = new ResultsFactory(null, null);

        for(int imageId : i_imageIds) {
            Results results = resultsFactory.cachedResultsForImage(imageId);
            if (results != null) {
                results.setHasBeenUploaded();
                resultsFactory.putInCache(results, imageId);
            }
        }
    }

    static ResultsForUploading buildFromResults(Context context, int[] i_imageIds,
                                                String email, String m_appMode, int numScannedImages) {
        PhotoLibrary library = PhotoLibrary.getInstance();
        ResultsFactory resultsFactory = new ResultsFactory(null, null);
        List<String> prunedIDList = new ArrayList<>();
        List<ImageRecord> images = new ArrayList<>();

        for(int imageId : i_imageIds) {
            final Results results = resultsFactory.cachedResultsForImage(imageId);
            if (results == null) {
                continue;
            } else if (results.hasBeenUploaded()) {
                prunedIDList.add(String.valueOf(imageId));
                continue;
            } else {
                // The full bitmap is needed to crop the faces and is recycled once its record is
                // built, so it must not be used after that.
                final Bitmap bmp = library.bitmapForImageId(context, imageId);
                if (bmp == null)
                    continue;

                List<FaceRecord> facesList = new ArrayList<>();
                for(Results.FaceResult res : results.getFaceResults() ) {
                    if(res == null || res.getFace() == null) {
                        continue; // critical failure cases, skip
                    }

                    FaceRecord faceRec = makeFaceRecord(res);
                    final Bitmap faceBmp = res.getFace().cropFromImage(bmp);
                    // Face crops are encoded with 0.5 and recycled right away.
                    faceRec.faceImage = Util.base64encode(faceBmp, 0.5f);
                    faceBmp.recycle();

                    facesList.add(faceRec);
                }

                ImageRecord img = new ImageRecord();
                img.filename = library.filenameForImageId(context, imageId);
                // Uses the default time zone and a 24-hour clock; reportTimestamp uses the same
                // pattern.
                img.fileTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(library.dateForImageId(context, imageId));
                img.metadata = null;
                img.imageID = String.valueOf(imageId);
                // The whole photo is encoded with 0.2, a smaller factor than the face crops get.
                img.originalImage = Util.base64encode(bmp, 0.2f);
                img.faces = facesList.toArray(new FaceRecord[0]);
                images.add(img);
                bmp.recycle();
            }
        }

        ResultsForUploading rfu = new ResultsForUploading();
        rfu.reportTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        rfu.appMode = m_appMode;
        // userId holds the device model name and deviceId holds the Settings.Secure ANDROID_ID.
        rfu.userId = android.os.Build.MODEL;
        rfu.deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        rfu.numImagesScanned = numScannedImages;
        rfu.prunedImageID = prunedIDList.toArray(new String[0]);
        rfu.images = images.toArray(new ImageRecord[0]);
        rfu.email = email;

        return rfu;
    }

    /**
     * getFace() must be non-null, which buildFromResults checks before calling; the face box is
     * always copied, while eye boxes and eye predictions are copied only when present and stay
     * null otherwise.
     */
    public static FaceRecord makeFaceRecord(Results.FaceResult result) {
        FaceRecord r = new FaceRecord();
        r.faceRect = new RectRecord(result.getFace().getX(), result.getFace().getY(), result.getFace().getW(), result.getFace().getH());

        if (result.getFace().getLeftEye() != null) {
            r.leftEyeRect = new RectRecord(
                result.getFace().getLeftEye().getX(),
                result.getFace().getLeftEye().getY(),
                result.getFace().getLeftEye().getW(),
                result.getFace().getLeftEye().getH());
        }

        if (result.getFace().getRightEye() != null) {
            r.rightEyeRect = new RectRecord(
                result.getFace().getRightEye().getX(),
                result.getFace().getRightEye().getY(),
                result.getFace().getRightEye().getW(),
                result.getFace().getRightEye().getH());
        }

        if (result.getLeftProbabilities() != null) {
            r.leftEyePredictions = new EyePredictionsRecord(
                result.getLeftProbabilities().getGarnetor(),
                result.getLeftProbabilities().getPseudo(),
                result.getLeftProbabilities().getNormal());
        }

        if (result.getRightProbabilities() != null) {
            r.rightEyePredictions = new EyePredictionsRecord(
                result.getRightProbabilities().getGarnetor(),
                result.getRightProbabilities().getPseudo(),
                result.getRightProbabilities().getNormal());
        }

        return r;
    }
}
