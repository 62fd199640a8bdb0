/*
 * Holds the current internal names of several SDK base classes and packages, plus a few
 * package-registry cleanups. The static initializer resolves each default name through
 * ProguardMapper, keeping the literal when it returns null; updateNames later rewrites a field
 * when a rename maps its default, deriving the new value with renamePrefix. isKnownSdkPackage
 * matches superclasses against fabricKitClass, and getKitMappings pairs defaults with current
 * values. mergeAnalyticsPackages and pruneAuthPackages edit PackageRegistry entries directly.
 */
package belnodor.manifest;

import java.util.HashMap;
import java.util.Map;

import com.safedk.appwrapper.ProguardMapper;
import belnodor.util.SignatureUtils;
import belnodor.R.ClassHierarchy;
import belnodor.registry.PackageEntry;
import belnodor.registry.PackageRegistry;

public final class SdkPackages {
    /**
     * Only markFirebaseSeen sets this; once true, mergeAnalyticsPackages does nothing.
     */
    private static boolean firebaseSeen;
    /**
     * Forms differ by field: gmsPackage is slash-separated with a trailing slash, fabricPackage is
     * dot-separated, fragmentActivityClass is a descriptor, and the other class fields are
     * slash-separated names.
     */
    private static String gmsPackage;
    private static String fabricPackage;
    private static String gmsApiClass;
    private static String fabricKitClass;
    private static String fragmentClass;
    private static String fragmentActivityClass;
    private static String abstractAdapterClass;

    static {
        // Obfuscation compatibility

        String mappedGmsPackage = ProguardMapper.getInstance().resolve(
                "com/google/android/gms/");
        gmsPackage =
                mappedGmsPackage != null ? mappedGmsPackage : "com/google/android/gms/";
        String mappedGmsApi = ProguardMapper.getInstance().resolve(
                "com/google/android/gms/common/api/Api");
        gmsApiClass =
                mappedGmsApi != null ? mappedGmsApi : "com/google/android/gms/common/api/Api";

        String mappedFabricPackage = ProguardMapper.getInstance().resolve(
                "io.fabric.sdk.android");
        fabricPackage =
                mappedFabricPackage != null ? mappedFabricPackage : "io.fabric.sdk.android";
        String mappedFabricKit = ProguardMapper.getInstance().resolve(
                "io/fabric/sdk/android/Kit");
        fabricKitClass =
                mappedFabricKit != null ? mappedFabricKit : "io/fabric/sdk/android/Kit";

        String mappedFragmentClass = ProguardMapper.getInstance().resolve(
                "androidx/fragment/app/Fragment");
        fragmentClass =
                mappedFragmentClass != null ? mappedFragmentClass : "androidx/fragment/app/Fragment";

        String mappedFragmentActivityClass = ProguardMapper.getInstance().resolve(
                "Landroidx/fragment/app/FragmentActivity;");
        fragmentActivityClass =
                mappedFragmentActivityClass != null ? mappedFragmentActivityClass : "Landroidx/fragment/app/FragmentActivity;";

        String mappedAbstractAdapterClass = ProguardMapper.getInstance().resolve(
                "com/ironsource/mediationsdk/AbstractAdapter");
        abstractAdapterClass =
                mappedAbstractAdapterClass != null ? mappedAbstractAdapterClass : "com/ironsource/mediationsdk/AbstractAdapter";
    }

    /**
     * Each block matches one default either as a prefix, keeping only the leading parts of
     * newName, or as an exact name, taking newName whole; a field changes only when renamePrefix
     * returns non-empty.
     */
    public static void updateNames(String oldName, String newName) {
        String outputFabricPackage = renamePrefix(oldName, newName,
                "io.fabric.sdk.android",
                ".", false, true);
        if (!outputFabricPackage.isEmpty()) {
            fabricPackage = outputFabricPackage;
        }

        // The names are converted with toSlashed so they can match this slash-separated prefix.
        String outputGmsPackage = renamePrefix(SignatureUtils.toSlashed(oldName),
                SignatureUtils.toSlashed(newName),
                "com/google/android/gms/",
                "/", false, true);
        if (!outputGmsPackage.isEmpty()) {
            // Splitting drops the trailing slash, so it is added back; example: renaming
            // com/google/android/gms/ads to a/b/c/d/ads gives a/b/c/d plus the slash.
            gmsPackage = outputGmsPackage + "/";
        }

        outputFabricPackage = renamePrefix(SignatureUtils.toSlashed(oldName),
                SignatureUtils.toSlashed(newName),
                "io/fabric/sdk/android/Kit",
                "/", true, false);
        if (!outputFabricPackage.isEmpty()) {
            fabricKitClass = outputFabricPackage;
        }

        outputGmsPackage = renamePrefix(SignatureUtils.toSlashed(oldName),
                SignatureUtils.toSlashed(newName),
                "com/google/android/gms/common/api/Api",
                "/", true, false);
        if (!outputGmsPackage.isEmpty()) {
            gmsApiClass = outputGmsPackage;
        }

        outputGmsPackage = renamePrefix(SignatureUtils.toSlashed(oldName),
                SignatureUtils.toSlashed(newName),
                "androidx/fragment/app/Fragment",
                "/", true, false);
        if (!outputGmsPackage.isEmpty()) {
            fragmentClass = outputGmsPackage;
        }

        outputGmsPackage = renamePrefix(oldName,
                newName,
                SignatureUtils.descriptorToName("Landroidx/fragment/app/FragmentActivity;"),
                "", true, false);
        if (!outputGmsPackage.isEmpty()) {
            fragmentActivityClass = SignatureUtils.nameToDescriptor(outputGmsPackage);
        }

        outputGmsPackage = renamePrefix(oldName,
                newName,
                "com/ironsource/mediationsdk/AbstractAdapter",
                "/", true, false);
        if (!outputGmsPackage.isEmpty()) {
            abstractAdapterClass = outputGmsPackage;
        }
    }

    public static boolean isKnownSdkPackage(String pkgName) {
        // True when any class listed for pkgName has fabricKitClass as its direct superclass; a
        // null or unlisted name gives false.
        if (pkgName != null && knownPrefixes.containsKey(pkgName)) {
            for (String className : ((String) knownPrefixes.get(pkgName)).split(";")) {
                if (ClassHierarchy.getInstance().getSuperName(className).equals(fabricKitClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getFabricPackageName() {
        return "io.fabric.sdk.android";
    }

    /**
     * Pairs each fixed default name with its current value; gmsPackage, fabricPackage and
     * abstractAdapterClass are not included.
     */
    public static Map getKitMappings() {
        Map<String, String> result = new HashMap<>();
        result.put("io/fabric/sdk/android/Kit",
                fabricKitClass);
        result.put("com/google/android/gms/common/api/Api",
                gmsApiClass);
        result.put("androidx/fragment/app/Fragment",
                fragmentClass);
        result.put("Landroidx/fragment/app/FragmentActivity;",
                fragmentActivityClass);

        return result;
    }

    public static String getFabricPackage() {
        return fabricPackage;
    }

    public static String getGmsPackage() {
        return gmsPackage;
    }

    public static String getFragmentClass() {
        return fragmentClass;
    }

    public static String getGmsApiPackage() {
        // Example: com/google/android/gms/common/api/Api gives com/google/android/gms/common/api;
        // a value with no slash is returned unchanged.
        int lastSlash = gmsApiClass.lastIndexOf('/');
        if (lastSlash < 0) {
            return gmsApiClass;
        }
        return gmsApiClass.substring(0, lastSlash);
    }

    public static boolean isFabricPackage(String pkg) {
        return pkg != null && pkg.equals(fabricPackage);
    }

    public static String getAbstractAdapterClass() {
        return abstractAdapterClass;
    }

    /**
     * Matches slash-separated names only; a dotted com.google name does not pass.
     */
    private static boolean isGooglePackage(String googlePackage) {
        return googlePackage != null && googlePackage.startsWith("com/google");
    }

    /**
     * Both names must pass, so a com/google class extending a class outside that prefix is not a
     * pair.
     */
    public static boolean isGoogleSdkPair(String className, String superName) {
        return isGooglePackage(className)
                && isGooglePackage(superName);
    }

    /**
     * In prefix mode fromName must start with basePackage, otherwise it must equal it. With
     * outputFullName a match returns toName whole; without it, the result is the first N parts of
     * toName, N being the part count of basePackage. Example: io.fabric.sdk.android split on the
     * dot has 4 parts, so toName a.b.c.d.e gives a.b.c.d. No match returns an empty string, which
     * callers treat as no change.
     */
    private static String renamePrefix(String fromName, String toName, String basePackage, String divider, boolean outputFullName, boolean usePrefixMatch) {
        if ((usePrefixMatch && fromName.startsWith(basePackage)) || (!usePrefixMatch && fromName.equals(basePackage))) {
            if (outputFullName) {
                return toName;
            }
            // The divider is escaped because split takes a regex, where a bare dot matches any
            // character; toName needs at least as many parts as basePackage.
            String[] toParts = toName.split("\\" + divider);
            int partsSize = basePackage.split("\\" + divider).length;

            String resultName = toParts[0];
            for (int i = 1; i < partsSize; ++i) {
                resultName = resultName + divider + toParts[i];
            }

            return resultName;
        } else {
            return "";
        }
    }

    public static void markFirebaseSeen(String pkg) {
        // Expects a dotted, non-null package name.
        if (pkg.startsWith("com.google.firebase")) SdkPackages.firebaseSeen = true;
    }

    public static void mergeAnalyticsPackages() {
        PackageEntry firebaseAnalyticsPkg = PackageRegistry.getInstance().getEntry("com.google.firebase.analytics");
        PackageEntry gmsAnalyticsPkg = PackageRegistry.getInstance().getEntry("com.google.android.gms.analytics");

        // The related-package link is added even when there is no second entry to merge.
        if (firebaseAnalyticsPkg != null && !SdkPackages.firebaseSeen) {
            PackageRegistry.getInstance().addRelatedPackage("com.google.firebase.analytics",
                    "com.google.android.gms.measurement");
            if (gmsAnalyticsPkg != null) {
                PackageRegistry.getInstance().setRelatedPackage("com.google.android.gms.analytics",
                        "com.google.android.gms.measurement");
                firebaseAnalyticsPkg.merge(gmsAnalyticsPkg);
            }
        }
    }

    public static void pruneAuthPackages() {
        SdkPackages.pruneSmallPackage("com.google.firebase.auth");
        SdkPackages.pruneSmallPackage("com.google.android.gms.auth");
    }

    private static void pruneSmallPackage(String packageId) {
        PackageEntry targetPackage = PackageRegistry.getInstance().getEntry(packageId);
        // Only enabled entries with fewer than 15 classes are removed: 14 classes removes it, 15
        // keeps it; absent or disabled entries stay.
        if (targetPackage != null
                && targetPackage.isEnabled() && targetPackage.getClasses().size() < 15) {
            PackageRegistry.getInstance().removeEntry(packageId);
        }
    }

    /**
     * Maps a dotted package name to semicolon-separated class names that isKnownSdkPackage checks
     * for a fabricKitClass superclass.
     */
    private static final HashMap knownPrefixes = new HashMap() {{
        put("com.crashlytics",
                "com/crashlytics/android/Crashlytics;com/crashlytics/android/answers/Answers;com/crashlytics/android/core/CrashlyticsCore");
        put("com.mopub",
                "com/mopub/common/MoPub");
        put("com.twitter",
                "com/twitter/sdk/android/Twitter;com/twitter/sdk/android/core/TwitterCore;com/twitter/sdk.android/tweetui/TweetUi;com/twitter/sdk/android/tweetcomposer/TweetComposer");
        put("com.digits",
                "com/digits/sdk/android/Digits");
        put("com.crashlytics.android.answers",
                "com/crashlytics/android/answers/Answers");
    }};
}
