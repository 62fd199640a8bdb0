/*
 * Keeps one shared registry of ClassInfo records, keyed by slash-separated class name, and answers
 * questions about supertypes and interfaces by following each record's superName link. Callers
 * fill the registry with addClass before asking anything; reset drops the instance, and the next
 * getInstance starts an empty one. Subclass checks walk the registered chain first and then pass
 * the last unregistered ancestor to ExclusionList.isAssignable, using dotted names. Interface
 * checks and method lookups rely only on the registered records, so a chain stops at the first
 * class that was never added.
 */
package belnodor.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.safedk.appwrapper.dexInstrumentors.ExclusionList;

import belnodor.analysis.MethodInfo;
import belnodor.manifest.SdkPackages;
import belnodor.util.SignatureUtils;

public final class ClassHierarchy {
    private static ClassHierarchy instance = null;

    /**
     * Keyed by ClassInfo.getName(); adding a second record with the same name replaces the first.
     */
    HashMap classes = new HashMap();

    private ClassHierarchy() {
    }

    /**
     * Lazily builds the instance on first use, so the state survives between calls until reset()
     * clears the reference.
     */
    public static ClassHierarchy getInstance() {
        if (instance == null) {
            instance = new ClassHierarchy();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public final void addClass(ClassInfo classInfo) {
        classes.put(classInfo.getName(), classInfo);
    }

    /**
     * Returns the live map, so changes made by the caller show up in every later lookup.
     */
    public final HashMap getClasses() {
        return classes;
    }

    public final ClassInfo getClassInfo(String className) {
        return (ClassInfo) classes.get(className);
    }

    /**
     * Turns dots into slashes, so "android.app.Activity" and "android/app/Activity" both find the
     * key "android/app/Activity".
     */
    public final ClassInfo getClassInfoByDotName(String dotName) {
        return (ClassInfo) classes.get(dotName.replace('.', '/'));
    }

    public final boolean isActivity(String className) {
        return isSubclassOf(className, "android/app/Activity");
    }

    public final boolean isService(String className) {
        return isSubclassOf(className, "android/app/Service");
    }
    
    public final boolean isJobService(String className) {
    	return isSubclassOf(className, "android/app/job/JobService");
    }

    public final boolean isBroadcastReceiver(String className) {
        return isSubclassOf(className, "android/content/BroadcastReceiver");
    }

    public final boolean isContentProvider(String className) {
        return isSubclassOf(className, "android/content/ContentProvider");
    }

    public final boolean isFragment(String className) {
        return isSubclassOf(className, "android/app/Fragment");
    }

    public final boolean isAndroidSdkBase(String className) {
        return isSubclassOf(className, SdkPackages.getFragmentClass());
    }

    public final boolean isView(String className) {
        return isSubclassOf(className, "android/view/View");
    }

    public final boolean isWebView(String className) {
        return isSubclassOf(className, "android/webkit/WebView");
    }

    public final boolean isWebViewClient(String className) {
        return isSubclassOf(className, "android/webkit/WebViewClient");
    }

    public final boolean isWebChromeClient(String className) {
        return isSubclassOf(className, "android/webkit/WebChromeClient");
    }
    
    /**
     * Looks only at the class's own methods, by name alone, so an inherited onInterceptTouchEvent
     * or any overload counts the same as none or one; an unregistered class gives false.
     */
    public static boolean hasTouchInterceptor(String className) {
    	ClassInfo ci = ClassHierarchy.getInstance().getClassInfo(className);
    	if (ci != null) {
    		return ci.hasMethod("onInterceptTouchEvent");
    	}
    	return false;
    }
    
    /**
     * True only for a registered class under the given package prefix that itself declares methods
     * named pause, release and start, whatever their signatures.
     */
    public static boolean isFiveCorpMovie(String className) {
    	ClassInfo ci = ClassHierarchy.getInstance().getClassInfo(className);
    	return ci != null && 
    			className.startsWith("com/five_corp/ad/internal/movie") &&
    			ci.hasMethod("pause") &&
    			ci.hasMethod("release") &&
    			ci.hasMethod("start");
    }

    public final boolean isActivityLifecycleCallbacks(String className) {
        return hasInterface(className, "android/app/Application$ActivityLifecycleCallbacks");
    }

    /**
     * Unlike the other checks, this converts className with descriptorToDotName, so it expects
     * descriptor form and asks ExclusionList directly, skipping the registry.
     */
    public static boolean isViewType(String className) {
        return ExclusionList.getInstance().isAssignable("android.view.View", SignatureUtils.descriptorToDotName(className));
    }

    /**
     * Test if the class referenced by 'componentName' is in the inheritance chain of a mediation adapter.
     *
     * @param componentName the reference to the class
     */
    public final boolean isMediationAdapter(String componentName) {
        // Four fixed interface names; reaching any of them through the class's interfaces, or
        // through those interfaces' own registered interfaces, makes the component count as an
        // adapter.
        Set mediationAdapters = new HashSet(Arrays.asList("com/google/ads/mediation/MediationAdapter",
                "com/google/ads/mediation/CustomEvent",
                "com/google/android/gms/ads/mediation/MediationAdapter",
                "com/google/android/gms/ads/mediation/CustomEvent"));
        Set current = new HashSet(Arrays.asList(componentName));

        return anyReachesSet(current, mediationAdapters);
    }

    /**
     * The search starts at the superclass, so the class's own methods are ignored; a match needs
     * the same name and isImplemented(), and the descriptor is not compared. It returns false when
     * classInfo has no superName or when the walk reaches an unregistered class.
     */
    public static boolean hasMethodInHierarchy(ClassInfo classInfo, String method) {
        String superName = classInfo.getSuperName();
        if (superName == null) {
            return false;
        }
        ClassInfo superInfo = ClassHierarchy.getInstance().getClassInfo(superName);
        while (superInfo != null) {
            Iterator it = superInfo.getMethods().iterator();
            while (it.hasNext()) {
                MethodInfo methodInfo = (MethodInfo) it.next();
                if (methodInfo.getMethodName().equals(method) && methodInfo.isImplemented()) {
                    return true;
                }
            }
            superInfo = ClassHierarchy.getInstance().getClassInfo(superInfo.getSuperName());
        }
        return false;
    }

    /**
     * Example: if A extends B and B extends android/app/Activity, the loop finds the match at B.
     * If B instead extends an unregistered X, the loop ends with superName = X and the answer
     * comes from isAssignable on the dotted names.
     */
    private boolean isSubclassOf(String className, String superClass) {
        if (className.equals(superClass)) {
            return true;
        }

        ClassInfo classInfo = getClassInfoByDotName(className);
        if (classInfo == null) {
            // For an unregistered class, the answer comes entirely from isAssignable; the equality
            // test repeats the one above and cannot be true here.
            return className.equals(superClass)
                    || ExclusionList.getInstance()
                    .isAssignable(SignatureUtils.internalToDotName(superClass), SignatureUtils.internalToDotName(className));
        }

        String superName = null;
        // Each step compares the parent name, not the class itself, which was handled by the
        // equality check at the top.
        while (classInfo != null) {
            if (classInfo.getSuperName().equals(superClass)) {
                return true;
            }
            superName = classInfo.getSuperName();
            classInfo = getClassInfo(superName);
        }

        // the known hierarchy ends here, so the rest is checked outside of it
        if (superName != null) {
            return ExclusionList.getInstance().isAssignable(SignatureUtils.internalToDotName(superClass), SignatureUtils.internalToDotName(superName));
        }

        return false;
    }

    /**
     * Only each class's directly listed interfaces are checked, so an interface inherited through
     * another interface is not found here; an unregistered class gives false.
     */
    private boolean hasInterface(String className, String interfaceName) {
        ClassInfo classInfo = getClassInfoByDotName(className);
        while (classInfo != null) {
            if (classInfo.getInterfaces().contains(interfaceName)) {
                return true;
            }
            classInfo = getClassInfo(classInfo.getSuperName());
        }

        return false;
    }

    /**
     * Breadth-style search: for every reference it looks at the interfaces of each class along the
     * registered superclass chain and returns true on the first one in dests. Otherwise it
     * collects them into next and recurses, so next the interfaces' own registered interfaces are
     * checked.
     */
    private boolean anyReachesSet(Set refs, Set dests) {
        Set next = new HashSet();

        Iterator it = refs.iterator();
        while (it.hasNext()) {
            String ref = (String) it.next();
            ClassInfo info = getClassInfoByDotName(ref);
            while (info != null) {
                Iterator interIt = info.getInterfaces().iterator();
                while (interIt.hasNext()) {
                    String interName = (String) interIt.next();
                    if (dests.contains(interName)) {
                        return true;
                    }
                    // next is shared by all refs in this call, so later refs recurse over the
                    // interfaces gathered for earlier ones as well.
                    next.add(interName);
                }
                info = getClassInfo(info.getSuperName());
            }
            if (next.size() > 0 && anyReachesSet(next, dests)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unregistered name yields the empty string rather than null.
     */
    public final String getSuperName(String name) {
        ClassInfo ci = getClassInfo(name);
        return ci != null ? ci.getSuperName() : "";
    }

    public final boolean isMediaCompletionListener(String componentName) {
        return hasInterface(componentName, "android/media/MediaPlayer$OnCompletionListener");
    }

    public final boolean isOnClickListener(String componentName) {
        return hasInterface(componentName, "android/view/View$OnClickListener");
    }

    public final boolean isOnTouchListener(String componentName) {
        return hasInterface(componentName, "android/view/View$OnTouchListener");
    }
}
