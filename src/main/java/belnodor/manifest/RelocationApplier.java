/*
 * Spreads renamed-package membership down the class hierarchy and records renamed ancestors of
 * classes in the view-usage registry. applyRelocations first scans every class once, collecting
 * classes outside any renamed package whose direct superclass is inside one, and building a
 * superclass-to-subclasses map. Only after that map is complete does it call applyRelation, which
 * adds each such class and, through the map, its descendants to the superclass's package.
 * reportViewUsage is static and reads only the three singleton registries.
 */
package belnodor.manifest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import com.safedk.appwrapper.logging.UsageLogger;
import com.safedk.appwrapper.DexProcessor;
import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.registry.PackageEntry;
import belnodor.registry.PackageRegistry;
import belnodor.registry.ViewUsageRegistry;

/**
 * This class is responsible for infecting children of renamed classes
 */
public final class RelocationApplier {

    /**
     * Maps a superclass name to the names of its direct subclasses; it must be complete before
     * applyRelation walks it.
     */
    private HashMap dependents = new HashMap();

    public final void applyRelocations() {
        Set<ClassInfo> relocatedSet = new HashSet<>();

        ClassHierarchy classRegistry = ClassHierarchy.getInstance();
        PackageRegistry renameRegistry = PackageRegistry.getInstance();

        for (String className : (Set<String>) classRegistry.getClasses().keySet()) {
            ClassInfo classInfo = classRegistry.getClassInfo(className);

            // Classes with an empty superclass name are left out of both the relocation set and
            // the dependents map.
            if (!classInfo.getSuperName().isEmpty()) {
                if (renameRegistry.findPackage(classInfo.getName()).isEmpty()
                        && !renameRegistry.findPackage(classInfo.getSuperName()).isEmpty()) {

                    UsageLogger.getInstance()
                            .logIfUnknown(
                                    renameRegistry.findPackage(classInfo.getSuperName()),
                                    classInfo.getSuperName()
                            );
                    // Pairs whose names both start with com/google are still logged above but
                    // never relocated.
                    if (!SdkPackages.isGoogleSdkPair(classInfo.getName(), classInfo.getSuperName())) {
                        relocatedSet.add(classInfo);
                    }
                }
                Set<String> classDeps = (Set<String>) dependents.get(classInfo.getSuperName());
                if (classDeps == null) {
                    classDeps = new HashSet<>();
                }
                classDeps.add(classInfo.getName());
                dependents.put(classInfo.getSuperName(), classDeps);
            }
        }

        for (ClassInfo classInfo : relocatedSet) {
            // Runs after the scan because applyRelation needs dependents entries for classes the
            // first loop may reach later.
            applyRelation(PackageRegistry.getInstance().findPackage(classInfo.getSuperName()), classInfo);
        }
    }

    public static void reportViewUsage() {
        ViewUsageRegistry viewUsage = ViewUsageRegistry.getInstance();
        ClassHierarchy hier = ClassHierarchy.getInstance();
        PackageRegistry reg = PackageRegistry.getInstance();
        // Walks from each listed class's superclass upward until a name is missing from the
        // hierarchy; each ancestor in a renamed package is added as a view user of that package.
        // Example: A extends B extends C, B in package p, C unknown: p records B, then the walk
        // stops.
        for (String cls : (Set<String>) viewUsage.getClassNames()) {
            ClassInfo clsInfo =  hier.getClassInfo(cls);
            if (clsInfo != null) {
                clsInfo = hier.getClassInfo(clsInfo.getSuperName());
                while (clsInfo != null) {
                    String myPackage = reg.findPackage(clsInfo.getName());
                    if (!myPackage.isEmpty()) {
                        DexProcessor.getLogger().debug(clsInfo.getName()+ " used view of " + myPackage);
                        PackageEntry entry = reg.getEntry(myPackage);
                        entry.addViewUser(clsInfo.getName());
                    }
                    clsInfo = hier.getClassInfo(clsInfo.getSuperName());
                }
            }
        }
    }

    private void applyRelation(String parentPackage, ClassInfo child) {
        // A dependent missing from the hierarchy arrives as null and is skipped here, as is an
        // empty package.
        if (child == null || parentPackage.isEmpty()) {
            return;
        }
        String childClassName = child.getName();
        PackageEntry outEntry = PackageRegistry.getInstance().getEntry(parentPackage);
        ClassHierarchy hier = ClassHierarchy.getInstance();
        PackageRegistry.getInstance().addClass(parentPackage, childClassName);
        outEntry.setInherited(true);

        // Only the first matching kind, in this order, is recorded, and any match flags the
        // package as inheriting a component.
        if (hier.isActivity(childClassName)) {
            outEntry.addActivity(childClassName);
            PackageRegistry.getInstance().setInheritsComponent(parentPackage, true);
        } else if (hier.isService(childClassName)) {
            outEntry.addService(childClassName);
            PackageRegistry.getInstance().setInheritsComponent(parentPackage, true);
        } else if (hier.isBroadcastReceiver(childClassName)) {
            outEntry.addReceiver(childClassName);
            PackageRegistry.getInstance().setInheritsComponent(parentPackage, true);
        } else if (hier.isContentProvider(childClassName)) {
            outEntry.addProvider(childClassName);
            PackageRegistry.getInstance().setInheritsComponent(parentPackage, true);
        }

        // Recursing with the same parentPackage puts every transitive subclass into the package of
        // the original renamed superclass.
        if (dependents.containsKey(childClassName)) {
            for (String dependent : (Set<String>) dependents.get(childClassName)) {
                applyRelation(parentPackage, ClassHierarchy.getInstance().getClassInfo(dependent));
            }
        }
    }
}
