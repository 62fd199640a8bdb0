/*
 * Holds what is known about one class: its name, superclass, interface set, flags decoded from a
 * dexlib2 access-flag word, and its methods. addMethod stores each MethodInfo in an ordered list
 * and in two lookup maps, keyed by name plus normalized prototype and by dexlib2 method key. The
 * lookups only see methods added through addMethod.
 */
package belnodor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;

import belnodor.analysis.MethodInfo;
import belnodor.util.SignatureUtils;

public class ClassInfo {
    private String name;
    private String superName;
    private boolean isEnum = false;
    private boolean isPublic = false;
    private boolean isInterface = false;
    private boolean isAbstract = false;
    private Set interfaces;
    private ArrayList methods = new ArrayList();
    /**
     * Key is method name followed by SignatureUtils.normalizeProto of its descriptor; findMethod
     * expects the caller to build the same string.
     */
    private HashMap methodsByKey = new HashMap();
    /**
     * Filled only for resolved methods with a definition, so findMethodByRef returns null for the
     * others even when they are in methods.
     */
    private Map methodsByName = new HashMap();
    private Set fieldSet = new HashSet();
    private Set methodSet = new HashSet();
    private boolean inner = false;

    public ClassInfo(String nameRef, String superNameRef, Set superInterfaces, boolean innerClass, int accessFlags) {
        name = nameRef;
        superName = superNameRef;
        interfaces = superInterfaces;
        inner = innerClass;

        // Each flag is tested separately on the same int, so a class can be, for example, both
        // public and abstract.
        isPublic = AccessFlags.PUBLIC.isSet(accessFlags);
        isInterface = AccessFlags.INTERFACE.isSet(accessFlags);
        isAbstract = AccessFlags.ABSTRACT.isSet(accessFlags);
        isEnum = AccessFlags.ENUM.isSet(accessFlags);
    }

    public final String getName() {
        return name;
    }

    public final String getSuperName() {
        return superName;
    }

    public final boolean isRootObject() {
        return superName.equals("java/lang/Object");
    }

    public final boolean isEnum() {
        return isEnum;
    }

    public final boolean isPublic() {
        return isPublic;
    }

    public final boolean isInterface() {
        return isInterface;
    }

    public final boolean isAbstract() {
        return isAbstract;
    }

    public final Set getInterfaces() {
        return interfaces;
    }

    public final boolean isInner() {
        return inner;
    }

    public final ArrayList getMethods() {
        return methods;
    }

    /**
     * Duplicate keys overwrite the earlier map entry, while the list keeps both, so getMethods can
     * hold more entries than findMethod can reach.
     */
    public void addMethod(MethodInfo method) {
        methods.add(method);
        methodsByKey.put(method.getMethodName() + SignatureUtils.normalizeProto(method.getDescriptor()), method);

        Method methodSpec = method.getMethodDef();
        if (method.isResolved() && methodSpec != null) {
            methodsByName.put(SignatureUtils.getMethodKey(methodSpec), method);
        }
    }

    public final MethodInfo findMethod(String nameRefProto) {
        return (MethodInfo) methodsByKey.get(nameRefProto);
    }

    public final MethodInfo findMethodByRef(String ref) {
        return (MethodInfo) methodsByName.get(ref);
    }

    /**
     * Compares names only and scans the whole list in order, so any overload makes this true.
     */
    public final boolean hasMethod(String name) {
        Iterator it = methods.iterator();
        while (it.hasNext()) {
            if (((MethodInfo) it.next()).getMethodName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
