/*
 * Logs each replaced method to the weaving report with its package and kind METHOD.
 */
package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.Method;

import belnodor.registry.PackageRegistry;
import belnodor.util.SignatureUtils;

/**
 * Records the methods whose bodies the instrumentors replace, in iweaving.csv.
 */
public final class MethodHelper {

    private MethodHelper() {
    }

    public static void recordReplacedMethod(Method method) {
        // The defining-class descriptor is turned into a class name so the package registry can
        // look it up.
        String className = SignatureUtils.descriptorToName(method.getDefiningClass());
        InstrumentationLog.getInstance().logMember(PackageRegistry.getInstance().findPackage(className), method,
                method.getDefiningClass(), MemberKind.METHOD, method.getName());
    }
}
