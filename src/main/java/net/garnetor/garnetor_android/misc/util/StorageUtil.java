package net.garnetor.garnetor_android.misc.util;

import android.support.media.ExifInterface;

import java.io.IOException;

public class StorageUtil {

    /**
     * Returns the raw EXIF orientation tag (ExifInterface.ORIENTATION_*); callers convert it to
     * degrees with Util.exifRotationToDegrees. A missing tag gives ORIENTATION_NORMAL.
     */
    public static int readExifOrientation(String imagePath) throws IOException {
        return new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
