/*
 * Holds one lazily created, shared sorted set of class names. getClassNames hands out the live set
 * for callers to add to. reset drops the instance, so the next getInstance starts empty.
 */
package belnodor.registry;

import java.util.Set;
import java.util.TreeSet;

/**
 * The internal names of the app's classes that use views.
 */
public final class ViewUsageRegistry {
    private static ViewUsageRegistry instance;
    private Set classNames = new TreeSet();

    private ViewUsageRegistry() {
    }

    public static ViewUsageRegistry getInstance() {
        if (instance == null) {
            instance = new ViewUsageRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public Set getClassNames() {
        return classNames;
    }
}
