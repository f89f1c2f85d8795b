/*
 * Picks the classifier from Config.PREFERRED_DETECTOR and creates each variant once, caching it in
 * a static field. Value 1 returns the C++ detector in fast or accurate mode. Value 2 returns one
 * TfGarnetorDetector in kStandardMode for both calls, ignoring the accurate flag. Any other value
 * calls Config.throwIfDebugging with a message and then falls back to the C++ detector.
 */
package net.garnetor.garnetor_android.detector;

import net.garnetor.garnetor_android.misc.Config;

public class GarnetorDetectorFactory {
    public static GarnetorDetector defaultAccurateDetector() {
        return defaultDetector(true);
    }
    public static GarnetorDetector defaultFastDetector() {
        return defaultDetector(false);
    }

    private static GarnetorDetector m_cpp_fast, m_cpp_accurate;
    private static GarnetorDetector m_tensorflow;

    /**
     * The fast and accurate C++ detectors are separate instances, each created on first request.
     */
    private static GarnetorDetector getCppDetector(boolean accurate) {
        if(accurate) {
            if(m_cpp_accurate == null)
                m_cpp_accurate =
                    new CppGarnetorDetector(CppGarnetorDetector.Mode.kAccurateMode);
            return m_cpp_accurate;
        }
        else {
            if(m_cpp_fast == null)
                m_cpp_fast =
                    new CppGarnetorDetector(CppGarnetorDetector.Mode.kFastMode);
            return m_cpp_fast;
        }
    }

    private static GarnetorDetector defaultDetector(boolean accurate) {
        switch(Config.PREFERRED_DETECTOR) {
            case 1:
                return getCppDetector(accurate);
            case 2:
                if(m_tensorflow == null)
                    m_tensorflow =
                        new TfGarnetorDetector(TfGarnetorDetector.Mode.kStandardMode);
                return m_tensorflow;
            default:
                Config.throwIfDebugging(
                    "Unknown neural network: " + Config.PREFERRED_DETECTOR
                );
                return getCppDetector(accurate);
        }
    }
}
