/*
 * Keeps one process-wide table that maps each bridge class descriptor to the set of methods placed
 * in it, and turns that table into class definitions. buildBridgeName derives a descriptor for an
 * owner and an SDK. registerMember files methods under such a name. getFields emits one public
 * Object subclass per name. The table lasts until reset drops the instance, and the next
 * getInstance then starts with an empty one.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import belnodor.dex.AccessFlags;
import belnodor.immutable.ClassDef;
import belnodor.model.MethodSource;
import belnodor.R.ClassHierarchy;
import belnodor.registry.SdkDisplayNames;
import belnodor.util.SignatureUtils;

public final class BridgeClassRegistry {
    private static BridgeClassRegistry instance;
    /**
     * Keys are bridge descriptors and values are HashSets of MethodSource, so a method registered
     * twice under one name is kept only once.
     */
    private Map entries = new HashMap();
    
    private BridgeClassRegistry() {}
    
    public static BridgeClassRegistry getInstance() {
        if (BridgeClassRegistry.instance == null) {
            BridgeClassRegistry.instance = new BridgeClassRegistry();
        }
        return BridgeClassRegistry.instance;
    }
    
    public static void reset() {
        BridgeClassRegistry.instance = null;
    }
    
    /**
     * Example: owner "Lcom/foo/bar/Baz;" with an empty sdkId gives
     * "Lcom/foo/bar/SafeAppBarBridge;". The name is built from the package path and its last
     * segment capitalized, and the owner's simple name is not used.
     */
    public static String buildBridgeName(final String sourceOwner, final String sdkId) {
        String sdkName;
        if (!sdkId.isEmpty()) {
            sdkName = SdkDisplayNames.getInstance().format(sdkId).replace(" ", "");
        }
        else {
            sdkName = "App";
        }
        int lastIndex;
        // 47 is '/'. An owner with no slash takes the short form below, which is not checked
        // against existing classes.
        if ((lastIndex = sourceOwner.lastIndexOf(47)) < 0) {
            return "LSafe" + sdkName + SignatureUtils.toClassName(sourceOwner) + "Bridge;";
        }
        final String packagePath = sourceOwner.substring(0, lastIndex);
        // Without a slash the descriptor's leading 'L' is skipped
        if ((lastIndex = packagePath.lastIndexOf(47)) < 0) {
            lastIndex = 0;
        }
        final String lastSegment = packagePath.substring(lastIndex + 1);
        String capitalized = lastSegment.substring(0, 1).toUpperCase() + lastSegment.substring(1);
        String bridgeName = packagePath + "/Safe" + sdkName + capitalized + "Bridge;";
        // Append a counter until the name is not taken by an existing class
        int n;
        // The base name is tried first, then suffixes from 1 upward, as in SafeAppBarBridge,
        // SafeAppBar1Bridge, SafeAppBar2Bridge, until ClassHierarchy knows no class by that name.
        for (n = 1; ClassHierarchy.getInstance().getClassInfo(SignatureUtils.toClassName(bridgeName)) != null; bridgeName = packagePath + "/Safe" + sdkName + capitalized + n + "Bridge;", ++n) {}
        return bridgeName;
    }
    
    public final void registerMember(final String bridgeName, final MethodSource method) {
        Set set;
        if ((set = (Set)this.entries.get(bridgeName)) == null) {
            set = new HashSet();
        }
        set.add(method);
        this.entries.put(bridgeName, set);
    }
    
    public final Set getFields() {
        final Set<Object> set = new HashSet<Object>();
        for (final String className : (Set<String>)this.entries.keySet()) {
            final String[] split = className.split("\\/");
            final String simpleName = split[split.length - 1];
            // Example: "Lcom/foo/SafeAppBarBridge;" yields the source file
            // "SafeAppBarBridge.java". The registered method set becomes the class's methods, with
            // no interfaces or fields.
            set.add(new ClassDef(className, AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;", null, simpleName.replace(";", ".java"), null, null, null, (Iterable)this.entries.get(className), null));
        }
        return set;
    }
}
