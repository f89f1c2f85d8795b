/*
 * Decides using only the garnetor probability. A face is shown when either eye reaches 0.667, and
 * results are shown when at least one face is; null results, faces or probabilities count as not
 * shown.
 */
package net.garnetor.garnetor_android.detector;

class DefaultDecisionModule implements DecisionModule {
    public DefaultDecisionModule() {
        // pass
    }

    @Override
    public boolean showResultsToUser(Results results) {
        if(results == null)
            return false;
        int numVisible = 0;
        for(Results.FaceResult faceResult : results.getFaceResults())
            if(showFaceToUser(faceResult))
                numVisible++;
        return numVisible > 0;
    }

    @Override
    public boolean showFaceToUser(Results.FaceResult faceResult) {
        if(faceResult == null)
            return false;
        return
            isGarnetor(faceResult.getLeftProbabilities()) ||
            isGarnetor(faceResult.getRightProbabilities())
        ;
    }

    @Override
    public boolean isGarnetor(GarnetorDetector.Probabilities probabilities) {
        if(probabilities == null)
            return false;
        return isGarnetor(probabilities.getGarnetor());
    }

    @Override
    public boolean isGarnetor(double garnetorProbability) {
        // The threshold is inclusive: exactly 0.667 counts, 0.6669 does not.
        return garnetorProbability >= 0.667;
    }
}
