/*
 * Holds the shared map from dotted package name to PackageEntry. register creates an entry only
 * when none exists. findPackage maps a class to a registered SDK package through SdkResolver. Each
 * per-field setter looks its entry up by name, so the package must be registered first; otherwise
 * getEntry's null causes a NullPointerException. reset discards the instance, so the next
 * getInstance builds an empty one.
 */
package belnodor.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import belnodor.analysis.MethodInfo;
import belnodor.sdks.SdkResolver;
import belnodor.util.SignatureUtils;

/**
 * One entry for each SDK package of the SDK list, keyed by its dotted package name.
 */
public final class PackageRegistry {
    private static PackageRegistry instance;
    /**
     * LinkedHashMap keeps the order in which packages were first registered, and getEntries
     * exposes that order.
     */
    private Map entries = new LinkedHashMap();

    private PackageRegistry() {
    }

    public static PackageRegistry getInstance() {
        if (instance == null) {
            instance = new PackageRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Registering a name again returns the existing entry, so its collected data is kept rather
     * than replaced.
     */
    public PackageEntry register(String packageName) {
        PackageEntry entry = getEntry(packageName);
        if (entry == null) {
            entry = new PackageEntry(packageName);
            entries.put(packageName, entry);
        }
        return entry;
    }

    public Map getEntries() {
        return entries;
    }

    /**
     * The registered package an internal class name falls under, or "" for none.
     */
    public String findPackage(String className) {
        // The internal name is dotted first, so "a/b/C" is looked up as "a.b.C" against
        // SdkResolver's prefixes. A package found there but never registered here is not returned.
        String sdkPackage = SdkResolver.getInstance().getSdkPackage(SignatureUtils.internalToDotName(className));
        return entries.containsKey(sdkPackage) ? sdkPackage : "";
    }

    public PackageEntry getEntry(String packageName) {
        return (PackageEntry) entries.get(packageName);
    }

    public void removeEntry(String packageName) {
        entries.remove(packageName);
    }

    public void setRenamed(String packageName, boolean renamed) {
        getEntry(packageName).setRenamed(renamed);
    }

    public void setLogicalPackage(String packageName, String logicalPackage) {
        getEntry(packageName).setLogicalPackage(logicalPackage);
    }

    public void addClass(String packageName, String className) {
        getEntry(packageName).getClasses().add(className);
    }

    public void addMethodCount(String packageName, int count) {
        getEntry(packageName).addMethodCount(count);
    }

    public void addMethod(String packageName, MethodInfo method) {
        getEntry(packageName).addMethod(method);
    }

    public void setInheritsComponent(String packageName, boolean inheritsComponent) {
        getEntry(packageName).setInheritsComponent(inheritsComponent);
    }

    public void addRelatedPackage(String packageName, String relatedPackage) {
        getEntry(packageName).addRelatedPackage(relatedPackage);
    }

    public void setRelatedPackage(String packageName, String relatedPackage) {
        getEntry(packageName).setRelatedPackage(relatedPackage);
    }
}
