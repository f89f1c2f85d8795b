/*
 * Hands out one shared DefaultDecisionModule, created when the class initializes.
 */
package net.garnetor.garnetor_android.detector;

public class DecisionModuleFactory {
    public static DecisionModule defaultInstance() {
        return m_instance;
    }

    private static final DecisionModule m_instance = new DefaultDecisionModule();
}
