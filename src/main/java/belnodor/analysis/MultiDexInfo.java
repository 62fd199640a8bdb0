package belnodor.analysis;

import java.util.HashSet;

import belnodor.access.AccessFlag;
import belnodor.dex.MethodDef;

/**
 * Fixed entry for androidx/multidex/MultiDex that picks out its entry method as methods are added.
 */
final public class MultiDexInfo extends ClassInfo {
    private MethodDef multiDexMethod = null;

    public MultiDexInfo(int majorVersion) {
        super("androidx/multidex/MultiDex", "java/lang/Object", new HashSet(), false, majorVersion);
    }

    @Override
    public final void addMethod(MethodInfo methodInfo) {
        super.addMethod(methodInfo);
        MethodDef methodDef = methodInfo.getMethodDef();

        // Keeps a public static method that takes one Context and returns void. The name is not
        // checked, and a later match replaces an earlier one. Stays null until a match is added.
        if (methodDef != null) {
            if (AccessFlag.PUBLIC.isSet(methodDef.getAccessFlags()) && AccessFlag.STATIC.isSet(methodDef.getAccessFlags()) &&
                    methodDef.getParameterTypes().size() == 1 && ((String)methodDef.getParameterTypes().get(0)).equals("Landroid/content/Context;") &&
                    methodDef.getReturnType().equals("V")) {
                multiDexMethod = methodDef;
            }
        }
    }

    public final MethodDef getMultiDexMethod() {
        return multiDexMethod;
    }
}
