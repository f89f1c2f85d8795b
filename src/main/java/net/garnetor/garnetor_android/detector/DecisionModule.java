package net.garnetor.garnetor_android.detector;

/**
 * Adjustable decision-making for garnetor detection program.
 * Classified thresholds for the detector's probabilities.
 * Determines whether a user should be shown a particular face.
 * Determines whether a user should be shown all the results.
 */
public interface DecisionModule {
    boolean showFaceToUser(Results.FaceResult faceResult);
    boolean showResultsToUser(Results results);
    boolean isGarnetor(GarnetorDetector.Probabilities probabilities);
    boolean isGarnetor(double garnetorProbability);
}
