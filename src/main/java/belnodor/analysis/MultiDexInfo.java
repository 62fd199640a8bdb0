/*
 * Class info for androidx/multidex/MultiDex that, while methods are added, remembers the one that
 * is public, static, returns void and takes a single Context. If several match, the last one added
 * is kept; methods without a definition are passed on but never picked.
 */
package belnodor.analysis;

import java.util.HashSet;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;

import belnodor.R.ClassInfo;

final public class MultiDexInfo extends ClassInfo {
    private Method multiDexMethod = null;

    public MultiDexInfo(int accessFlags) {
        super("androidx/multidex/MultiDex", "java/lang/Object", new HashSet(), false, accessFlags);
    }

    @Override
    public final void addMethod(MethodInfo methodInfo) {
        super.addMethod(methodInfo);
        Method methodDef = methodInfo.getMethodDef();

        if (methodDef != null) {
            if (AccessFlags.PUBLIC.isSet(methodDef.getAccessFlags()) && AccessFlags.STATIC.isSet(methodDef.getAccessFlags()) &&
                    methodDef.getParameterTypes().size() == 1 && methodDef.getParameterTypes().get(0).toString().equals("Landroid/content/Context;") &&
                    methodDef.getReturnType().equals("V")) {
                multiDexMethod = methodDef;
            }
        }
    }

    public final Method getMultiDexMethod() {
        return multiDexMethod;
    }
}
