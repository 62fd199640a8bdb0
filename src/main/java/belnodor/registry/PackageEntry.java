/*
 * Accumulates one package's scan results: TreeSets of classes and component names (sorted, without
 * repeats), a list of method strings, a running method count and several flags. Entries are
 * created through PackageRegistry.register, which also reaches the package-private setters. merge
 * folds another entry's results into this one.
 */
package belnodor.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import belnodor.analysis.MethodInfo;

/**
 * What the scan found of one SDK package: its classes, their methods, and the app classes that
 * inherit from it.
 */
public final class PackageEntry {
    private final String name;
    /**
     * Starts enabled, and SdkResolver.load overwrites it with the SDK list's own flag.
     */
    private boolean enabled = true;
    private boolean renamed;
    private boolean inherited;
    private boolean inheritsComponent;
    private String logicalPackage;
    private String relatedPackage;
    private int methodCount;
    /**
     * getClasses returns this live set, so PackageRegistry.addClass fills it. SdkInfo.isIncluded
     * treats a non-empty set as meaning the SDK is present.
     */
    private Set classes = new TreeSet();
    /**
     * Holds MethodInfo.toString values in a list, so the same method added twice appears twice.
     */
    private List methods = new ArrayList();
    private Set viewUsers = new TreeSet();
    private Set activities = new TreeSet();
    private Set services = new TreeSet();
    private Set receivers = new TreeSet();
    private Set providers = new TreeSet();
    private Set relatedPackages = new TreeSet();

    PackageEntry(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set getClasses() {
        return classes;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    public void addViewUser(String className) {
        viewUsers.add(className);
    }

    public void addActivity(String className) {
        activities.add(className);
    }

    public void addService(String className) {
        services.add(className);
    }

    public void addReceiver(String className) {
        receivers.add(className);
    }

    public void addProvider(String className) {
        providers.add(className);
    }

    /**
     * Takes in the other entry's classes, methods and components.
     */
    public void merge(PackageEntry other) {
        // Sets take the union, the method list appends everything, and counts add, so 3 and 4 give
        // 7. The two flags are ORed, so a true value is never lost. Name, enabled, renamed,
        // logicalPackage and the two related-package fields keep this entry's values.
        classes.addAll(other.classes);
        methods.addAll(other.methods);
        methodCount += other.methodCount;
        viewUsers.addAll(other.viewUsers);
        activities.addAll(other.activities);
        services.addAll(other.services);
        receivers.addAll(other.receivers);
        providers.addAll(other.providers);
        inherited |= other.inherited;
        inheritsComponent |= other.inheritsComponent;
    }

    void setRenamed(boolean renamed) {
        this.renamed = renamed;
    }

    void setLogicalPackage(String logicalPackage) {
        this.logicalPackage = logicalPackage;
    }

    void setInheritsComponent(boolean inheritsComponent) {
        this.inheritsComponent = inheritsComponent;
    }

    void setRelatedPackage(String relatedPackage) {
        this.relatedPackage = relatedPackage;
    }

    void addRelatedPackage(String relatedPackage) {
        relatedPackages.add(relatedPackage);
    }

    void addMethod(MethodInfo method) {
        methods.add(method.toString());
    }

    void addMethodCount(int count) {
        methodCount += count;
    }
}
