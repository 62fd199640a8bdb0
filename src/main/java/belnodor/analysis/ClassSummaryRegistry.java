/*
 * Keeps one shared, lazily created map from class name to ClassSummary. findByClass gives null for
 * a name that has no summary.
 */
package belnodor.analysis;

import java.util.HashMap;
import java.util.Map;

/**
 * The class summaries, by the class they summarize.
 */
public final class ClassSummaryRegistry {
    private static ClassSummaryRegistry instance;
    private Map summaries = new HashMap();

    private ClassSummaryRegistry() {
    }

    /**
     * The first call creates the instance, and every later call returns that same one.
     */
    public static ClassSummaryRegistry getInstance() {
        if (instance == null) {
            instance = new ClassSummaryRegistry();
        }
        return instance;
    }

    public ClassSummary findByClass(String className) {
        return (ClassSummary) summaries.get(className);
    }
}
