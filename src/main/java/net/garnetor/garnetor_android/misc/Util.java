/*
 * Collects helpers used across the app: exporting the detection history and this process's log to
 * files and offering them in a send chooser, building eye crops from cached detection results,
 * image and string conversions, and a pressed-state touch effect. Both send methods first ask the
 * BaseActivity for storage permission, then write a file under an exported_logs folder and attach
 * its file URI. Detection data comes from ResultsFactory's cache and photos from PhotoLibrary.
 * NV21 conversion checks its arguments in Java before passing them to a native routine.
 */
package net.garnetor.garnetor_android.misc;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.background.ResultsForUploading;
import net.garnetor.garnetor_android.detector.DecisionModule;
import net.garnetor.garnetor_android.detector.DecisionModuleFactory;
import net.garnetor.garnetor_android.detector.Results;
import net.garnetor.garnetor_android.detector.ResultsFactory;
import net.garnetor.garnetor_android.model.PhotoLibrary;
import net.garnetor.garnetor_android.model.entity.EyeCrop;
import net.garnetor.garnetor_android.model.entity.Photo;
import net.garnetor.garnetor_android.ui.Application;
import net.garnetor.garnetor_android.ui.BaseActivity;

public class Util {

    private static final String TAG = Util.class.getSimpleName();

    /**
     * Send a text file filled with Results of detection in database
     * @param activity
     */

    public static void sendDetectionHistory(BaseActivity activity) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        String subject = activity.getString(R.string.app_name) + " detection history";
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // Without the permission it only requests it, with request code 3, and returns; nothing is
        // sent, so the action has to be started again after the grant.
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.to_write_storage, R.string.to_use_this_functionality, 3);
        } else {
            Context context = Application.getAppContext();
            ResultsFactory rf = new ResultsFactory(null, null);
            // Keys are photo ids, which saveDetectionHistoryToFile writes out as each entry's ID.
            SparseArray<Results> allResults = rf.getAllCachedResults();

            // An empty cache shows a toast and stops before any file is written.
            if (allResults.size() == 0) {
                Toast.makeText(activity, R.string.no_detections_found_in_database, Toast.LENGTH_SHORT).show();
                return;
            }

            String file = saveDetectionHistoryToFile(context, allResults);
            if (file == null) {
                Toast.makeText(activity, R.string.error_retrieving_device_log, Toast.LENGTH_SHORT).show();
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                // Started for a result with request code 4, so the activity's onActivityResult is
                // called when the chooser returns.
                activity.startActivityForResult(Intent.createChooser(emailIntent, "Send detection history"), 4);
            }

        }

    }

    public static void sendDebugLog(BaseActivity activity) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        String subject = activity.getString(R.string.app_name) + " debug log";
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.to_write_storage, R.string.to_use_this_functionality, 3);
        } else {
            Context context = Application.getAppContext();
            String file = Util.getLogcatAsFile(context);
            if (file == null) {
                Toast.makeText(activity, R.string.error_retrieving_device_log, Toast.LENGTH_SHORT).show();
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                // Unlike the history export, this chooser is started without asking for a result.
                activity.startActivity(Intent.createChooser(emailIntent, "Send debug log"));
            }
        }

    }

    public static String getConfidenceString(double confidence) {
        // Two decimals, rounded, in the device locale: 0.8567 gives "0.86", or "0,86" where a
        // comma is the decimal mark.
        return String.format(Locale.getDefault(), "%.02f", confidence);
    }


    public static boolean isFromLiveScan(Context context, String photoPath) {
        List<String> livePaths = Arrays.asList(context.getString(R.string.cradle_live_scan_perm),
                context.getString(R.string.cradle_live_scan_most_recent),
                context.getString(R.string.cradle_live_scan_tmp));
        // Only exact matches with the three live scan paths from string resources count; a null
        // path gives false.
        return photoPath != null && livePaths.contains(photoPath);
    }

    public static List<EyeCrop> getEyeCrops(List<Photo> photos, int photoIndex) {
        Context context = Application.getAppContext();
        ResultsFactory resultsFactory = new ResultsFactory(null, null);
        DecisionModule decisionModule = DecisionModuleFactory.defaultInstance();
        // photoIndex must be a valid index into photos or get throws; a photo with no cached
        // results has no face results, so the list comes back empty.
        Results results = resultsFactory.cachedResultsForImage(photos.get(photoIndex).id);
        Results.FaceResult[] faceResults = results == null ? null : results.getFaceResults();
        Bitmap bitmap;
        Photo photo = photos.get(photoIndex);
        // Live scan photos are decoded straight from their file in RGB_565, two bytes per pixel,
        // rather than looked up by id in the library.
        if (PhotoLibrary.getInstance().isFromLiveScan(context, photo)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(photo.path, options);
        } else {
            bitmap = PhotoLibrary.getInstance().bitmapForImageId(context, photo.id);
        }

        List<EyeCrop> garnetorChosenEyes = new ArrayList<>();
        // Results made in eye mode give an empty list, returned after the bitmap has already been
        // loaded.
        if (results != null && results.isFromEyeMode()) {
            return garnetorChosenEyes;
        }
        if (faceResults != null) {
            for (Results.FaceResult fr : faceResults) {
                if (fr == null || fr.getFace() == null) continue;

                // The decision module turns each eye's probabilities into a yes or no, while the
                // confidence stored in the crop is the raw garnetor probability.
                boolean isLGarnetor = decisionModule.isGarnetor(fr.getLeftProbabilities());
                boolean isRGarnetor = decisionModule.isGarnetor(fr.getRightProbabilities());
                // The face record supplies the eye rectangles stored with each crop.
                ResultsForUploading.FaceRecord faceRecord = ResultsForUploading.makeFaceRecord(fr);
                Bitmap leftEye = fr.getFace().getLeftEye().cropFromImage(bitmap);
                Bitmap rightEye = fr.getFace().getRightEye().cropFromImage(bitmap);
                // Only eyes judged garnetor are added, and only when cropping gave a bitmap.
                if (leftEye != null && isLGarnetor)
                    garnetorChosenEyes.add(new EyeCrop(leftEye, faceRecord.leftEyeRect.toRect(),  fr.getLeftProbabilities().getGarnetor(), isLGarnetor));
                if (rightEye != null && isRGarnetor)
                    garnetorChosenEyes.add(new EyeCrop(rightEye, faceRecord.rightEyeRect.toRect(), fr.getRightProbabilities().getGarnetor(), isRGarnetor));
            }
        }
        // Every element is already garnetor, so this stable sort leaves the list in insertion order.
        Collections.sort(garnetorChosenEyes, new Comparator<EyeCrop>() {
            public int compare(EyeCrop a, EyeCrop b) {
                if ((a.isGarnetor && b.isGarnetor) || (!a.isGarnetor && !b.isGarnetor)) {
                    return 0;
                } else if (a.isGarnetor) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        return garnetorChosenEyes;
    }

    /**
     * With no arguments the result is an empty string; a null argument is appended as the text
     * "null".
     */
    public static String buildString(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String s : args) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static void validateContext(Context context) {
        if (Config.isDebugging()) {
            if (context instanceof Activity || context instanceof Service) {
                throw new IllegalArgumentException("Use application context instead of Activity or Service to prevent memory leaks");
            }
        }
    }

    public static String saveDetectionHistoryToFile(Context context, SparseArray<Results> allResults) {
        PhotoLibrary pl = PhotoLibrary.getInstance();
        FileWriter writer = null;
        String lineEnding = System.getProperty("line.separator");
        // Copied into a list so it can be sorted; the sparse array itself stays in key order.
        List<Results> resultsArray = new ArrayList<>();
        for (int i = 0; i < allResults.size(); i++) {
            resultsArray.add(allResults.valueAt(i));
        }
        Collections.sort(resultsArray, new Comparator<Results>() {
            @Override
            public int compare(Results lhs, Results rhs) {
                // Newest first: a timestamp of 200 sorts ahead of 100, and equal timestamps
                // compare as 0.
                return lhs.getCreatedTimestamp() > rhs.getCreatedTimestamp() ? -1 : (lhs.getCreatedTimestamp() < rhs.getCreatedTimestamp()) ? 1 : 0;
            }
        });
        try {
            File parentDirectory = null;
            String parentPath = "";
            // From KitKat on, the app's own external Documents folder is used; on older releases a
            // Documents folder at the external storage root is created.
            if (Util.isKitkatOrHigher()) {
                parentDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            } else {
                parentPath = Environment.getExternalStorageDirectory() + "/Documents";
                parentDirectory = new File(parentPath);
                parentDirectory.mkdirs();
            }
            File outputDirectory = new File(parentDirectory, "exported_logs");
            outputDirectory.mkdirs();
            // The file name is fixed, so each export overwrites the previous history file.
            File outputFile = new File(outputDirectory, "detection_history.txt");
            writer = new FileWriter(outputFile);
            for (Results r : resultsArray) {
                // indexOfValue searches linearly and compares by reference, which gives back the
                // key this Results object was stored under, its photo id.
                final int indexOfItem = allResults.indexOfValue(r);
                final int photoId = allResults.keyAt(indexOfItem);
                Photo photo = pl.getPhotoWithId(context, photoId);
                // Each entry is a header line with the id, the scan time and, when the photo is
                // still found, its path, followed by the results JSON and a blank line.
                writer.write("ID: " + photoId + ", scanned " + r.getCreatedTimeString() + ", " +
                        (photo != null ? "path: " + photo.path : "") + lineEnding +
                        r.buildJsonString() + lineEnding + lineEnding);
            }
            // Closed here so the file is complete before its path is returned; the second close in
            // the finally block has no further effect.
            writer.close();
            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            // On failure the method returns null, which sendDetectionHistory reports with a toast.
            Log.w(TAG, "Failed to save detection history into temporary file!");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.w(TAG, "Unable to close writer.");
                }
            }
        }
        return null;
    }

    public static String getLogcatAsFile(Context context) {
        File outputFile = null;
        // Lines are kept when their pid field, after the date and time, is this pid.
        String pid = Integer.toString(android.os.Process.myPid());
        try {

            // -d dumps the current log and exits instead of following it, and threadtime starts
            // every line with date, time, pid and tid.
            String command = "logcat -d -v threadtime";
            Process process = Runtime.getRuntime().exec(command);
            File parentDirectory = null;
            String parentPath = "";
            if (isKitkatOrHigher()) {
                parentDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            } else {
                parentPath = Environment.getExternalStorageDirectory() + "/Documents";
                parentDirectory = new File(parentPath);
                parentDirectory.mkdirs();
            }
            File outputDirectory = new File(parentDirectory, "exported_logs");
            outputDirectory.mkdirs();
            // createTempFile adds a unique part to the name, so unlike the history export each
            // call creates a new file.
            outputFile = File.createTempFile("logcat", ".txt", outputDirectory);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 FileWriter writer = new FileWriter(outputFile)) {
                String line;
                String lineEnding = System.getProperty("line.separator");
                // Keep only the lines logged by this process
                while ((line = reader.readLine()) != null) {
                    // The pid must be the third field and be followed by a space: with pid 1234, a
                    // line whose fields run date, time, 1234, 1250 is kept, but one with pid 12345
                    // is not.
                    if (line.matches("\\S+ +\\S+ +" + pid + " .*")) {
                        writer.write(line + lineEnding);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to read logcat", e);
            // Any I/O failure, including failing to start logcat, returns null.
            return null;
        }
        return outputFile.getAbsolutePath();
    }

    public static boolean isNOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
    public static boolean isKitkatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Makes first letter caps.
     */
    public static String capitalizeFirstLetter(String word) {
        // An empty word throws StringIndexOutOfBoundsException; "hello" gives "Hello", and the
        // upper-casing uses the default locale.
        String firstLetter = word.substring(0, 1);
        return firstLetter.toUpperCase() + word.substring(1);
    }

    /**
     * Converts a given Android Camera API's YUV_420_888 i.e. NV21 into ARGB_8888 i.e. RGB (jpg)
     * @param inBuf - input byte array of YUV data (from Android camera)
     * @param inWidth - width of image represented by inBuf
     * @param inHeight - height of image represented by inBuf
     * @param outBuf - output array - takes up a lot of ram/cpu time, try to reuse as much as possible
     * @param postClockwiseRotations - [0,3] - number of 90 degree rotations to perform after conversion
     * @param input_is_flipped - if camera is front facing, the input image will need to be flipped as well
     */
    public static void convert_NV21_to_RGB(byte[] inBuf,
                                           int inWidth, int inHeight,
                                           int[] outBuf, int outWidth, int outHeight,
                                           int postClockwiseRotations, boolean input_is_flipped) {
        // NV21 stores chroma at half resolution in both directions, so both input dimensions must
        // be even.
        if (inWidth % 2 == 1) {
            throw new IllegalArgumentException("Invalid inWidth, it must be even.");
        }
        if (inHeight % 2 == 1) {
            throw new IllegalArgumentException("Invalid inHeight, it must be even.");
        }
        // A full-size luma plane plus interleaved chroma at a quarter size per channel, 1.5 bytes
        // per pixel: 640x480 needs 307200 + 153600 = 460800 bytes.
        if (inBuf.length != inWidth * inHeight + (inWidth * inHeight / 2)) {
            throw new IllegalArgumentException("The inBuf buffer is not the correct length.");
        }
        // Output holds one int per pixel at the given output size; these checks do not tie that
        // size to the input size or to the rotation.
        if (outBuf.length != outWidth * outHeight) {
            throw new IllegalArgumentException("The outBuf buffer is not the correct length.");
        }
        if (postClockwiseRotations < 0 || postClockwiseRotations > 3) {
            throw new IllegalArgumentException("Invalid postClockwiseRotations, should be [0-3], was " + postClockwiseRotations);
        }

        native_convert_NV21_to_RGB(inBuf, inWidth, inHeight, outBuf, outWidth, outHeight, postClockwiseRotations, input_is_flipped);
    }

    /**
     * Converts the Bitmap into base 64 string. (if it is big, it will be big)
     * @param image (use low res if possible)
     * @param quality typically >0.4 is fine, >0.7 noticable
     * @return
     */
    public static String base64encode(Bitmap image, float quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is scaled to JPEG's 0 to 100 range and truncated: 0.75 gives 75, and 0.999 gives
        // 99.
        image.compress(Bitmap.CompressFormat.JPEG, (int) (100 * quality), baos);
        byte[] byteArray = baos.toByteArray();
        try {
            baos.flush();
        } catch (IOException e) {
            // ignore
        }
        // NO_WRAP keeps the encoded text on one line, with no line breaks.
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /* NATIVE METHODS ****************************************************************************/

    private static native void native_convert_NV21_to_RGB(byte[] inBuf,
                                                          int inWidth, int inHeight,
                                                          int[] outBuf, int outWidth, int outHeight,
                                                          int postClockwiseRotations, boolean input_is_flipped);

    public static int exifRotationToDegrees(int exifRotation) {
        // Flipped and transposed EXIF orientations, and any unknown value, fall to the default and
        // give 0.
        switch (exifRotation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90 ;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180 ;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270 ;
            case ExifInterface.ORIENTATION_NORMAL:
                return 0 ;
            default:
                return 0 ;
        }
    }

    /**
     * Tints the view while it is pressed and forwards the click on release.
     * @param context
     * @param v
     * @param clickListener
     */
    public static void setupClickAffect(final Context context, final View v, final View.OnClickListener clickListener) {
        final Animation fadeOnce = AnimationUtils.loadAnimation(context, R.anim.fade);
        // This listener only plays the fade; the caller's listener is called from the touch
        // listener below.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.startAnimation(fadeOnce);
            }

        });

        v.setOnTouchListener(new View.OnTouchListener() {

            // Holds the background saved on press so it can be put back on release; each call to
            // this method gets its own listener and its own saved value.
            Drawable mCurBackground = null;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ImageView iv = null;
                try {
                    // Views that are not an ImageView fail the cast and are tinted through their
                    // background instead of a color filter.
                    iv = (ImageView) v;
                } catch (ClassCastException e) {
                    // ignore
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (iv != null) {
                            iv.setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            mCurBackground = v.getBackground();
                            v.setBackgroundColor(0xe0f47521);
                        }
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if (iv != null) {
                            iv.clearColorFilter();
                        } else {
                            // Puts back the background saved on press, null included if the view
                            // had none.
                            v.setBackgroundDrawable(mCurBackground);
                        }

                        v.invalidate();

                        // Only a release calls the caller's listener, not a cancel, and it does so
                        // wherever the finger was lifted.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (clickListener != null) {
                                clickListener.onClick(view);
                            }
                        }
                        break;
                    }
                }
                // Returning false lets the view's own touch handling run, which performs the click
                // that plays the fade.
                return false;
            }

        });

    }

}
