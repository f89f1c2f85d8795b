package net.garnetor.garnetor_android.detector;

import android.graphics.Bitmap;

/**
 * Interface for classifying garnetor from ocular images.
 */
public interface GarnetorDetector {
    class Probabilities {
        Probabilities(double normal, double garnetor, double pseudo) {
            m_normal = normal;
            m_garnetor = garnetor;
            m_pseudo = pseudo;
        }
        public double getNormal() { return m_normal; }
        public double getGarnetor() { return m_garnetor; }
        public double getPseudo() { return m_pseudo; }

        @Override
        public String toString() {
            return "Probabilities: " + m_normal + ", " + m_garnetor + ", " + m_pseudo;
        }

        private double m_normal, m_garnetor, m_pseudo;
    }

    /**
     * THREAD SAFETY: Must be implemented to handle external synchronization,
     * or not use internal state.
     */
    Probabilities detect(Bitmap input, boolean manageImageLifetime);
}
