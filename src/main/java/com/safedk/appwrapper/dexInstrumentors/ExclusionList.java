package com.safedk.appwrapper.dexInstrumentors;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * The platform classes (the boot classpath, such as android.jar) that the app's classes extend
 * but the wrapper does not rewrite. Questions about them are answered from their class files.
 */
public final class ExclusionList {
    private static ExclusionList instance;
    private ClassLoader loader = new URLClassLoader(new URL[0], null);

    private ExclusionList() {
    }

    public static ExclusionList getInstance() {
        if (instance == null) {
            instance = new ExclusionList();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Paths separated by File.pathSeparator; a null path keeps only the Java runtime's classes.
     */
    public void setBootClasspath(String bootClasspath) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        if (bootClasspath != null) {
            for (String path : bootClasspath.split(File.pathSeparator)) {
                urls.add(new File(path).toURI().toURL());
            }
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), null);
    }

    /**
     * True when the dotted class name is a platform class.
     */
    public boolean isExcluded(String dotName) {
        return find(dotName) != null;
    }

    /**
     * True when both are platform classes and the second can be assigned to the first.
     */
    public boolean isAssignable(String superDotName, String dotName) {
        Class superClass = find(superDotName);
        Class cls = find(dotName);
        return superClass != null && cls != null && superClass.isAssignableFrom(cls);
    }

    private Class find(String dotName) {
        try {
            return Class.forName(dotName, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
