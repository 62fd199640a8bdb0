/*
 * Collects what analysis learns about one class: its kind, name, descriptor and origin, its
 * methods, the methods it calls, and sets of field, call, type, string, package, class and method
 * references. Field, call, type and string references are kept only after the matching enable
 * method has been called, and they are stored with slashes turned into dots. Added methods are
 * also registered with the ClassHierarchy singleton, and called view methods feed the
 * ViewMethodRegistry singleton. The getters return the internal collections themselves, so callers
 * that add to them change this summary. merge pushes this summary's tracking flags and tracked
 * references into another summary.
 */
package belnodor.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import belnodor.R.ClassHierarchy;
import belnodor.manifest.SdkPackages;

final public class ClassSummary {
    /**
     * Kept in reverse natural order so that, among prefixes of the same class name, the longer one
     * is visited first; markPrefix relies on this to find the longest match.
     */
    private TreeSet prefixes = new TreeSet(Collections.reverseOrder());
    private ArrayList calledMethods = new ArrayList();
    private Set fieldRefs = new HashSet();
    private Set callRefs = new HashSet();
    private Set typeRefs = new HashSet();
    private Set classRefs = new HashSet();
    private Set methodRefs = new HashSet();
    private Set unguardedRefs = new HashSet();
    private Set stringRefs = new HashSet();
    private Set packageRefs = new HashSet();
    private Set matchedPrefixes = new HashSet();

    private boolean trackCalls = false;
    private boolean trackFields = false;
    private boolean trackTypes = false;
    private boolean trackStrings = false;

    private boolean isSdk = false;

    private Set knownMethods = new HashSet();

    private Set records = new HashSet();

    private String tag = null;

    private String kind;
    private String name;
    private String descriptor;
    private String origin;
    private boolean analyzed;
    private boolean reached;
    private int methodCount;
    private boolean marked;

    private String sdkSuffix;

    public final String getSdkSuffix() {
        return sdkSuffix;
    }

    public final boolean hasSdkSuffix() {
        // True for an SDK class even when no suffix was given; otherwise the suffix must be
        // non-null and non-empty.
        return isSdk || (sdkSuffix != null && sdkSuffix.length() > 0);
    }

    public final boolean isSdk() {
        return isSdk;
    }

    public final String getKind() { return kind; }

    public final String getDescriptor() { return descriptor; }

    public final boolean isAnalyzed() { return analyzed; }

    public final boolean isReached() { return reached; }

    public final ArrayList getCalledMethods() { return calledMethods; }

    public final String getName() { return name; }

    public final Set getPrefixes() { return prefixes; }

    public final Set getMatchedPrefixes() { return matchedPrefixes; }

    public final String getOrigin() { return origin; }

    public final void setAnalyzed(boolean newAnalyzed) {
        this.analyzed = newAnalyzed;
    }

    // Set prefix as 'used'
    public final void markPrefix(String className) {
        // Finds the longest prefix that starts className. For example, with prefixes "com/a" and
        // "com/a/b" and class "com/a/b/C", the reverse order visits "com/a/b" first and records
        // it; "com/a" is not marked. If no prefix matches, nothing changes.
        String matchedPrefix = null;
        Iterator iterator = prefixes.iterator();

        while (iterator.hasNext()) {
            String prefix = (String) iterator.next();
            if (className.startsWith(prefix)) {
                matchedPrefix = prefix;
                break;
            }
        }
        if (matchedPrefix != null &&
                prefixes.contains(matchedPrefix) &&
                !matchedPrefixes.contains(matchedPrefix)) {
            matchedPrefixes.add(matchedPrefix);
        }
    }

    public final void setReached(boolean reached) {
        this.reached = reached;
    }

    public final void addMethod(MethodInfo methodInfo) {
        // A later method with the same key (class, name, descriptor) replaces the earlier one;
        // owner is not part of the key.
        methodsByKey.put(methodInfo.getKey(), methodInfo);

        // The same method is also added to the hierarchy's ClassInfo for the method's own class,
        // which need not be this class.
        ClassHierarchy.getInstance().getClassInfo(methodInfo.getClassName()).addMethod(methodInfo);
    }

    public final void addCalledMethod(MethodInfo method) {

        // The contains check uses MethodInfo.equals, so a method counts as already called only if
        // class, name, owner and descriptor all match; the scan is linear in the list size.
        if (!calledMethods.contains(method)) {
            calledMethods.add(method);
            String className = method.getClassName();
            // For a view class, the dotted class name goes into the package references and the
            // method name is recorded globally, whether or not any tracking is enabled.
            if (ClassHierarchy.getInstance().isView(className)) {
                addPackageRef(method.getClassName());
                ViewMethodRegistry.getInstance().addMethodName(method.getMethodName());
            }
        }
    }

    public final void addRecord(SummaryRecord record) {
        if (!records.contains(record)) {
            records.add(record);
        }
    }

    public final void addClassRef(String clsRef) {
        classRefs.add(clsRef);
    }

    public final Set getRecords() {
        return records;
    }

    public final void addMethodRef(String methodRef) {
        methodRefs.add(methodRef);
    }

    public final Set getKnownMethods() {
        return knownMethods;
    }

    public final Set getMethodRefs() {
        return methodRefs;
    }

    public final int getMethodCount() {
        return methodCount;
    }

    public final Set getClassRefs() {
        return classRefs;
    }

    public final void addMethodCount(int count) {
        methodCount += count;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Keyed by MethodInfo.getKey; its size is what toString reports as public methods.
     */
    private Map methodsByKey = new HashMap();

    /**
     * The given prefixes are copied into the reverse-ordered set, sdkName becomes the SDK suffix,
     * and all counters and flags start cleared.
     */
    public ClassSummary(String name, String origin, String kind, String descriptor, Set prefixes, boolean marked, boolean isSdk, String sdkName) {
        this.kind = kind;
        this.name = name;
        this.descriptor = descriptor;
        this.origin = origin;
        this.analyzed = false;
        this.reached = false;
        this.methodCount = 0;
        this.marked = false;
        this.prefixes.addAll(prefixes);
        this.isSdk = isSdk;
        this.sdkSuffix = sdkName;
    }

    @Override
    public final String toString() {
        return kind + " " + name + " " + descriptor + ":\n" +
                methodCount + " methods total; " +
                methodsByKey.size() + " public methods; " +
                calledMethods.size() + " methods called.";
    }

    public final boolean isKnownMethod(String signature) {
        return knownMethods.contains(signature);
    }

    public final boolean isKnownSdkPackage() {
        return SdkPackages.isKnownSdkPackage(name);
    }

    /**
     * References added before enableFields is called are dropped, not stored for later.
     */
    public final void addFieldRef(String ref) {
        if (trackFields) {
            fieldRefs.add(ref.replace("/", "."));
        }
    }

    public final void addCallRef(String ref) {
        if (trackCalls) {
            callRefs.add(ref.replace("/", "."));
        }
    }

    public final void addTypeRef(String ref) {
        if (trackTypes) {
            typeRefs.add(ref.replace("/", "."));
        }
    }

    /**
     * Unlike the tracked references, this is stored on every call and keeps its slashes.
     */
    public final void addUnguardedRef(String className) {
        unguardedRefs.add(className);
    }

    public final void addStringRef(String ref) {
        if (trackStrings) {
            stringRefs.add(ref.replace("/", "."));
        }
    }

    public final void addPackageRef(String className) {
        packageRefs.add(className.replace("/", "."));
    }

    final void addPrefix(String packageName) {
        prefixes.add(packageName);
    }

    final void removePrefix(String packageName) {
        prefixes.remove(packageName);
    }

    public final Set getFieldRefs() {
        return fieldRefs;
    }

    public final Set getCallRefs() {
        return callRefs;
    }

    public final Set getTypeRefs() {
        return typeRefs;
    }

    public final Set getStringRefs() {
        return stringRefs;
    }

    public final Set getPackageRefs() {
        return packageRefs;
    }

    /**
     * Tracking, once on, stays on: no method here turns a tracking flag off.
     */
    public final void enableCalls(boolean calls) {
        trackCalls = true;
    }

    public final void enableFields(boolean fields) {
        trackFields = true;
    }

    public final void enableTypes(boolean types) {
        trackTypes = true;
    }

    public final void enableStrings(boolean strings) {
        trackStrings = true;
    }

    public final boolean isTracking() {
        return trackCalls || trackFields || trackStrings || trackTypes;
    }

    /**
     * True only when the other class is found in the registry and its origin equals this one; an
     * empty or null name, or a class unknown to the registry, gives false.
     */
    public final boolean isSameOrigin(String otherClass) {
        ClassSummary otherClassWithSource;
        if (otherClass != null && !otherClass.isEmpty()) {
            otherClassWithSource = ClassSummaryRegistry.getInstance().findByClass(otherClass);
        } else {
            otherClassWithSource = null;
        }
        return otherClassWithSource != null && origin.equals(otherClassWithSource.origin);
    }

    /**
     * Data flows from this summary into the argument, not the other way: flags are ORed so they
     * can only turn on, and only the call, field, type and string sets are copied; class, method,
     * package and unguarded references are not merged.
     */
    public final void merge(ClassSummary annotationSummary) {
        annotationSummary.trackCalls |= trackCalls;
        annotationSummary.trackFields |= trackFields;
        annotationSummary.trackStrings |= trackStrings;
        annotationSummary.trackTypes |= trackTypes;

        annotationSummary.callRefs.addAll(callRefs);
        annotationSummary.fieldRefs.addAll(fieldRefs);
        annotationSummary.typeRefs.addAll(typeRefs);
        annotationSummary.stringRefs.addAll(stringRefs);
    }
}
