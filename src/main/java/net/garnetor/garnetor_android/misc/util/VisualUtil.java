/*
 * Bitmap and screen helpers. One decodes a region of an image file, corrected for its EXIF
 * rotation and scaled down to a target width read from a dimension resource. The others name the
 * screen size bucket, map the display rotation to portrait or landscape, and center-crop a bitmap
 * to a square.
 */
package net.garnetor.garnetor_android.misc.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

import net.garnetor.garnetor_android.R;
import net.garnetor.garnetor_android.misc.Config;
import net.garnetor.garnetor_android.misc.Util;
import net.garnetor.garnetor_android.ui.Application;

public class VisualUtil {

  private static final String TAG = VisualUtil.class.getSimpleName();

  /**
   * Returns null when the file can't be opened, the region is out of range or memory runs out.
   * Those cases are logged or passed to Config.throwIfDebugging instead of being thrown to the
   * caller.
   */
  public static Bitmap decodeCrop(Rect crop, String imagePath) {

    // The target height keeps the crop's aspect ratio: a 200x100 crop with a target width of 300
    // gives a height of 150.
    int width = Application.getAppContext().getResources().getDimensionPixelSize(R.dimen.eye_crop_recycler_width);
    float percentage = crop.height() / (float) crop.width();
    int height = (int) (percentage * width);

    Bitmap bitmap = null;
    try {
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);

      int decoderWidth = decoder.getWidth();
      int decoderHeight = decoder.getHeight();

      // Rotating by the negative EXIF angle maps the crop into the stored, unrotated pixel space
      // that BitmapRegionDecoder reads.
      Matrix matrix = new Matrix();
      int exifRotation = StorageUtil.readExifOrientation(imagePath);
      int degrees = Util.exifRotationToDegrees(exifRotation);
      if (degrees != 0) {
        matrix.setRotate(-degrees);
      }

      RectF rotated = new RectF();
      matrix.mapRect(rotated, new RectF(crop));

      // The rotation can move the crop into negative coordinates; shift it back into the image.
      float offsetX = rotated.left < 0 ? decoderWidth : 0;
      float offsetY = rotated.top < 0 ? decoderHeight : 0;
      rotated.offset(offsetX, offsetY);

      // The float edges are truncated to ints. decodeRegion throws IllegalArgumentException if
      // this rect lies outside the image, and that exception is caught below.
      Rect rotatedCrop = new Rect((int) rotated.left, (int) rotated.top, (int) rotated.right, (int) rotated.bottom);

      try {
        bitmap = decoder.decodeRegion(rotatedCrop, new BitmapFactory.Options());

        if (bitmap != null) {
          // Only scales down; a region already within width and height is returned at its decoded
          // size. Width and height follow the crop's displayed sides, so both get the same scale
          // whatever the EXIF rotation.
          if (crop.width() > width || crop.height() > height) {
            Matrix scaleMatrix = new Matrix();
            // The factors take the region from crop size to target size. For example, a 600x300
            // crop with a target of 300x150 is scaled by 0.5 on both axes.
            scaleMatrix.postScale(width / (float) crop.width(), height / (float) crop.height());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
          }
        }
      } catch (IllegalArgumentException e) {
        Config.throwIfDebugging("Crop " + rotatedCrop + " is outside of image range: " + width + ", " + height);
      }
      decoder.recycle();
    } catch (IOException e) {
      Log.w(TAG, "Failed to load image crop from: " + imagePath);
    } catch (OutOfMemoryError e) {
      Log.w(TAG, "OOM when loading crop");
    }

    return bitmap;
  }

  /**
   * Masks screenLayout down to its size bits and maps each of the four size constants to a
   * lowercase name. Any other value gives "undefined".
   */
  public static String getScreenSizeName(Context context) {
    int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

    switch (screenSize) {
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        return "large";
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        return "normal";
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
        return "small";
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        return "xlarge";
      default:
        return "undefined";
    }
  }

  /**
   * Rotations 0 and 180 map to portrait and 90 and 270 to landscape, judged only from the rotation
   * value. An unknown value is reported through Config.throwIfDebugging and falls back to
   * portrait.
   */
  public static int getScreenOrientation(Context context) {
    int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

    switch (rotation) {
      case Surface.ROTATION_0:
        return Configuration.ORIENTATION_PORTRAIT;
      case Surface.ROTATION_90:
        return Configuration.ORIENTATION_LANDSCAPE;
      case Surface.ROTATION_180:
        return Configuration.ORIENTATION_PORTRAIT;
      case Surface.ROTATION_270:
        return Configuration.ORIENTATION_LANDSCAPE;
      default:
        Config.throwIfDebugging("Unknown orientation: " + rotation);
        return Configuration.ORIENTATION_PORTRAIT;
    }
  }

  /**
   * Returns the same bitmap object when it is already square. Otherwise the longer side is cut
   * down to the shorter one, centered.
   */
  public static Bitmap cropCenterSquare(Bitmap image) {
    int width = image.getWidth();
    int height = image.getHeight();

    if (width == height) {
      return image;
    }

    Bitmap squared;
      if (width > height) {
      // For example, a 400x300 image gives an offset of (400-300)/2 = 50, so columns 50 to 349 are
      // kept.
      int offset = (int) ((width - height) / 2f);
      squared = Bitmap.createBitmap(image, offset, 0, height, height);
    } else {
      int offset = (int) ((height - width) / 2f);
      squared = Bitmap.createBitmap(image, 0, offset, width, width);
    }

    return squared;
  }

}
