/*
 * Gathers method names in one shared, lazily created instance. The TreeSet keeps them sorted and
 * ignores a name that is added again.
 */
package belnodor.analysis;

import java.util.Set;
import java.util.TreeSet;

/**
 * The names of the view methods the app calls.
 */
public final class ViewMethodRegistry {
    private static ViewMethodRegistry instance;
    private Set methodNames = new TreeSet();

    private ViewMethodRegistry() {
    }

    public static ViewMethodRegistry getInstance() {
        if (instance == null) {
            instance = new ViewMethodRegistry();
        }
        return instance;
    }

    /**
     * A null name throws NullPointerException, since TreeSet compares its elements by natural
     * order.
     */
    public void addMethodName(String methodName) {
        methodNames.add(methodName);
    }
}
