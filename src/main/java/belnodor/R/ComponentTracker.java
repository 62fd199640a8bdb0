/*
 * Shared tracker that holds the parsed manifest and the classes that actually implement key
 * lifecycle methods for the app's Application class and main activity. The order is setManifest
 * and filling ClassHierarchy, then resolveMethods, then the isCreateMethod and isActivityMethod
 * queries. Before resolveMethods runs, the stored class names are null and both queries return
 * false. reset drops the instance along with its manifest.
 */
package belnodor.R;

import java.util.HashSet;
import java.util.Iterator;

import org.jf.dexlib2.iface.Method;

import belnodor.analysis.MethodInfo;
import belnodor.settings.AppSettings;
import belnodor.util.SignatureUtils;

public final class ComponentTracker {
    private HashSet blockedMethods = new HashSet();
    private static ComponentTracker instance = null;
    private ManifestInfo manifest;

    private String createMethod = null;
    private String attachMethod = null;
    private String activityCreateMethod = null;
    private String startMethod = null;
    private String destroyMethod = null;

    /**
     * Seventeen method names, stored without signatures, so every overload of a name shares one
     * entry.
     */
    private ComponentTracker() {
        blockedMethods.add("bindService");
        blockedMethods.add("sendBroadcast");
        blockedMethods.add("sendBroadcastAsUser");
        blockedMethods.add("sendOrderedBroadcast");
        blockedMethods.add("sendOrderedBroadcastAsUser");
        blockedMethods.add("sendStickyBroadcast");
        blockedMethods.add("sendStickyBroadcastAsUser");
        blockedMethods.add("sendStickyOrderedBroadcast");
        blockedMethods.add("sendStickyOrderedBroadcastAsUser");
        blockedMethods.add("startActivity");
        blockedMethods.add("startActivityForResult");
        blockedMethods.add("startActivityFromChild");
        blockedMethods.add("startActivityFromFragment");
        blockedMethods.add("startActivityIfNeeded");
        blockedMethods.add("startNextMatchingActivity");
        blockedMethods.add("startService");
        blockedMethods.add("stopService");
    }

    public static ComponentTracker getInstance() {
        if (instance == null) {
            instance = new ComponentTracker();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Each call parses the XML afresh and replaces any earlier manifest.
     */
    public final void setManifest(String manifestXml) {
        manifest = new ManifestInfo(manifestXml);
    }

    public final ManifestInfo getManifest() {
        return manifest;
    }

    /**
     * Only the class part of methodSig is compared with the resolved owners of Application
     * onCreate and attachBaseContext; String.equals(null) is false, so unresolved owners never
     * match.
     */
    public final boolean isCreateMethod(String methodSig) {
        String className = SignatureUtils.descriptorToClassName(methodSig);
        return className.equals(createMethod) || className.equals(attachMethod);
    }

    /**
     * Same class-only comparison as isCreateMethod, against the three classes resolved for the
     * main activity's onCreate, onStart and onDestroy.
     */
    public final boolean isActivityMethod(String methodSig) {
        String className = SignatureUtils.descriptorToClassName(methodSig);
        return className.equals(activityCreateMethod) || className.equals(startMethod) || className.equals(destroyMethod);
    }

    public final boolean isOnCreate(Method method) {
        return matchesMethod(method, "onCreate", "()V");
    }

    public final boolean isAttachBaseContext(Method method) {
        return matchesMethod(method, "attachBaseContext", "(Landroid/content/Context;)V");
    }

    public final String getCreateMethod() {
        return createMethod;
    }

    public final String getAttachMethod() {
        return attachMethod;
    }

    // walks up from className and returns the first class that declares the method, or className itself
    private static String findOverride(String className, String methodName, String methodProto) {
        // Example: App extends Base, and only Base implements onCreate()V, so the walk skips App
        // and returns "Base". If no registered class implements it, App itself comes back.
        ClassInfo ci = ClassHierarchy.getInstance().getClassInfo(className);
        while (ci != null) {
            Iterator it = ci.getMethods().iterator();
            while (it.hasNext()) {
                MethodInfo mi = (MethodInfo) it.next();
                if (mi.getMethodName().equals(methodName) && mi.getDescriptor().equals(methodProto)) {
                    if (mi.isImplemented()) {
                        return ci.getName();
                    } else {
                        // A declared but unimplemented match ends the scan of this class only; the
                        // walk still moves on to the superclass.
                        break;
                    }
                }
            }
            ci = ClassHierarchy.getInstance().getClassInfo(ci.getSuperName());
        }
        return className;
    }

    /**
     * Compares against the plain concatenation, for example "onCreate" + "()V" gives
     * "onCreate()V".
     */
    private static boolean matchesMethod(Method method, String methodName, String methodProto) {
        return SignatureUtils.getNameAndProto(method).equals(methodName + methodProto);
    }

    /**
     * The application lookups run unless AppSettings marks the application as skipped, and the
     * activity lookups run only once a manifest has been set; otherwise the matching fields stay
     * as they were.
     */
    public final void resolveMethods() {
        if (!AppSettings.getInstance().isApplicationSkipped()) {
            String appName = SignatureUtils.toInternalClassName(AppSettings.getInstance().getApplicationName());
            createMethod = findOverride(appName, "onCreate", "()V");
            attachMethod = findOverride(appName, "attachBaseContext", "(Landroid/content/Context;)V");
        }

        if (manifest != null) {
            activityCreateMethod = findOverride(manifest.getMainActivity(), "onCreate", "(Landroid/os/Bundle;)V");
            startMethod = findOverride(manifest.getMainActivity(), "onStart", "()V");
            destroyMethod = findOverride(manifest.getMainActivity(), "onDestroy", "()V");
        }
    }
}
