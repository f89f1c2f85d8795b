/*
 * Stand-in for the platform face finder (android.media.FaceDetector), whose native part
 * Robolectric lacks: the bounding box of skin-toned pixels is the one face when they cover at
 * least 2% of the picture.
 */
package net.garnetor.host;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Gives at most one face, with its confidence fixed at 0.6, and takes any bitmap, unlike Android,
 * which throws unless the bitmap is RGB_565 and of the size given to the constructor.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (faces.length == 0 || count < 0.02 * w * h) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, null));
        float boxW = right - left + 1, boxH = bottom - top + 1;
        ReflectionHelpers.setField(face, "mConfidence", 0.6f);
        ReflectionHelpers.setField(face, "mMidPointX", left + boxW / 2);
        ReflectionHelpers.setField(face, "mMidPointY", top + 0.4f * boxH);
        ReflectionHelpers.setField(face, "mEyesDist", 0.4f * boxW);
        faces[0] = face;
        return 1;
    }
}
