/*
 * Finds faces with android.media.FaceDetector and turns them into this package's Face and Eye
 * boxes in the input's own coordinates. detect shrinks the bitmap so neither side exceeds
 * m_maxDim, rounds both sides up to even and copies it to RGB_565. It then takes a platform
 * detector of exactly that size from a five-slot cache, allocating and caching one on a miss. Each
 * found face becomes a face box and two square eye boxes around its midpoint, which are mapped
 * back by the scale factor and clipped to the input bounds.
 */
package net.garnetor.garnetor_android.detector;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for running android.media.FaceDetector.findFaces() in an apparently safe way.
 * <p/>
 * SAFTEY:
 * 1. The android.media.FaceDetector class requires even-sized image width and height.
 * 2. Instances of the android.media.FaceDetector class are slow to allocate.
 * 3. The android.media.FaceDetector class requires bitmaps in RGB_565 format.
 * <p/>
 * This class implements safe image scaling, and also creates a cache of image sizes mapping to
 * instances of FaceDetector, so that slow allocations only happen when necessary.
 * <p/>
 * WARNING:
 * This class is not thread-safe.
 */
class BuiltinFaceDetector implements FaceDetector {
    /**
     * Holds the RGB_565 copy together with the factor (scaled size over original size) that detect
     * divides by.
     */
    private static class ScaleRecord {
        public final Bitmap scaledImage;
        public final float scaleFactor;

        public ScaleRecord(Bitmap scaledImage, float scaleFactor) {
            this.scaledImage = scaledImage;
            this.scaleFactor = scaleFactor;
        }
    }

    /**
     * One cache slot; a platform detector only accepts bitmaps of the width and height it was
     * built with.
     */
    private class FaceDetectorRecord {
        private FaceDetectorRecord(
                int width,
                int height,
                android.media.FaceDetector faceDetector
        ) {
            this.width = width;
            this.height = height;
            this.faceDetector = faceDetector;
        }

        private final int width;
        private final int height;
        private final android.media.FaceDetector faceDetector;
    }

    private final int m_maxDim;
    /**
     * This value sizes both the platform detector and the array passed to findFaces, so the two
     * stay equal.
     */
    private static final int kMaxCount = 10;
    private final BuiltinFaceDetector.FaceDetectorRecord[] m_cachedFaceDetectors = new BuiltinFaceDetector.FaceDetectorRecord[5];
    /**
     * Next slot to overwrite; it wraps modulo 5, so detectors are evicted in insertion order.
     */
    private int m_nextCacheLocation = 0;

    public BuiltinFaceDetector(int maxDim) {
        m_maxDim = maxDim;
    }

    @Override
    public Face[] detect(Bitmap input) {
        ScaleRecord scaleRecord = scale(input, m_maxDim);
        android.media.FaceDetector faceDetector =
            acquireFaceDetectorWithSize(
                scaleRecord.scaledImage.getWidth(),
                scaleRecord.scaledImage.getHeight()
            );
        android.media.FaceDetector.Face[] faces =
            new android.media.FaceDetector.Face[kMaxCount];
        int numFaces = faceDetector.findFaces(scaleRecord.scaledImage, faces);
        // Only the scaled copy is recycled; the caller's input bitmap is left untouched.
        scaleRecord.scaledImage.recycle();

        List<Face> finalFaces = new ArrayList<Face>();
        for(int i = 0; i < numFaces; ++i) {
            android.media.FaceDetector.Face androidFace = faces[i];
            if(androidFace.confidence() < 0.5f)
                continue; // failsafe
            float eyeDistance = androidFace.eyesDistance();
            PointF midPoint = new PointF();
            androidFace.getMidPoint(midPoint);
            // For eye distance d and midpoint (mx, my) the box is x = mx - d, width 2d, y = my -
            // 0.7d, height 2.5d. With d = 40 at (100, 80) the box is x 60, y 52, 80 by 100.
            float x = midPoint.x - 1.0f * eyeDistance;
            float w = eyeDistance * 2;
            float y = midPoint.y - 0.7f * eyeDistance;
            float h = eyeDistance * 2.5f;
            float leftX = midPoint.x - eyeDistance / 2;
            float leftY = midPoint.y;
            float rightX = midPoint.x + eyeDistance / 2;
            float rightY = midPoint.y;
            // Eye size is 0.35 of the face width, which is 0.7d. With d = 40, each eye is a
            // 28-pixel square centred half of d left or right of the midpoint, so the left eye
            // starts at (66, 66).
            float eyeH = w * 0.35f;
            Eye leftEye = buildEye(leftX, leftY, eyeH);
            Eye rightEye = buildEye(rightX, rightY, eyeH);
            FaceDetector.Face face = new FaceDetector.Face(x, y, w, h, leftEye, rightEye);
            face.applyScaleFactor(scaleRecord.scaleFactor);
            face.clipToBounds(input.getWidth(), input.getHeight());
            finalFaces.add(face);
        }
        return finalFaces.toArray(new FaceDetector.Face[0]);
    }

    private Eye buildEye(float x, float y, float e) {
        return new Eye(x - e / 2, y - e / 2, e, e);
    }

    /**
     * Searches the five slots for an exact size match. On a miss it allocates a new detector and
     * stores it in the current ring slot, replacing whatever was there.
     */
    private android.media.FaceDetector acquireFaceDetectorWithSize(int width, int height) {
        for(int i = 0; i < 5; ++i) {
            BuiltinFaceDetector.FaceDetectorRecord recordAtI = m_cachedFaceDetectors[i];
            if(
                    recordAtI != null &&
                            recordAtI.width == width &&
                            recordAtI.height == height
            ) {
                return recordAtI.faceDetector;
            }
        }
        // else, allocate a new one

        android.media.FaceDetector result =
                new android.media.FaceDetector(
                        width,
                        height,
                        kMaxCount // important
                );
        Log.i("BuiltinFaceDetector", "Created new internal face detector of size: "
                + width + ", " + height);
        m_cachedFaceDetectors[m_nextCacheLocation++] =
                new BuiltinFaceDetector.FaceDetectorRecord(
                        width,
                        height,
                        result
                );
        m_nextCacheLocation %= 5;
        return result;
    }

    private static ScaleRecord scale(Bitmap input, int maxDim) {
        int w = input.getWidth();
        int h = input.getHeight();
        float scaleFactor = 1.0f;
        if(w <= maxDim && h <= maxDim) {
            // pass
        }
        else {
            // The longer side becomes maxDim and the other side is scaled proportionally: 1000 by
            // 750 with maxDim 512 gives factor 0.512 and a size of 512 by 384.
            if(w > h) {
                scaleFactor = (float)maxDim / w;
                w = maxDim;
                h = Math.round(h * scaleFactor);
            }
            else {
                scaleFactor = (float)maxDim / h;
                h = maxDim;
                w = Math.round(w * scaleFactor);
            }
        }
        // ensure even size
        if(w % 2 == 1)
            w++;
        // Rounding up to even can add one pixel without changing scaleFactor; for example, a 301
        // by 200 input within bounds becomes 302 by 200 with factor 1.
        if(h % 2 == 1)
            h++;
        // if already correct size and format, don't need to scale, just create copy
        if(w == input.getWidth() && h == input.getHeight()) {
            // BuiltinFaceDetector requires RGB_565
            Bitmap scaled = input.copy(Bitmap.Config.RGB_565, false);
            // Even an unchanged size returns a copy, so detect can recycle it without touching the
            // input.
            return new ScaleRecord(scaled, scaleFactor);
        }
        else {
            Bitmap scaled1 = Bitmap.createScaledBitmap(input, w, h, false);
            Bitmap scaled2 = scaled1.copy(Bitmap.Config.RGB_565, false);
            scaled1.recycle();
            return new ScaleRecord(scaled2, scaleFactor);
        }
    }
}
