package net.garnetor.garnetor_android.detector;

/**
 * Returns instances of various face detectors.
 * Since setting up a face detector usually results in a heavyweight memory allocation,
 * this code should return singletons.
 */
public class FaceDetectorFactory {
    /**
     * Small images. Optimized by scaling images to smaller versions.
     */
    public static FaceDetector fastInstance() {
        return m_fast;
    }

    /**
     * Big images.
     */
    public static FaceDetector accurateInstance() {
        return m_accurate;
    }

    private static final FaceDetector m_fast = new BuiltinFaceDetector(512);
    private static final FaceDetector m_accurate = new BuiltinFaceDetector(2048);
}
