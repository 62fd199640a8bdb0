/*
 * Identifies a method by class name, method name and descriptor, together with an owner string, an
 * optional dexlib2 Method definition and a flag. equals and hashCode compare class, name, owner
 * and descriptor, while getKey leaves out the owner, so two instances can share a key without
 * being equal.
 */
package belnodor.analysis;

import java.util.Objects;

import org.jf.dexlib2.iface.Method;

public class MethodInfo {

    private String className;
    private String methodName;
    private String descriptor;
    private Method methodDef;
    private boolean flagged;
    private String owner;

    public MethodInfo(String className, String methodName, String descriptor, String owner) {
        // No definition and no flag, so isResolved and isImplemented are false for instances made
        // here.
        this(className, methodName, descriptor, false, owner, null);
    }

    public MethodInfo(String className, String methodName, String descriptor, boolean flagged, String owner, Method methodDef) {
        this.className  = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.flagged    = flagged;
        this.owner      = owner;
        this.methodDef = methodDef;
    }

    public final String getClassName() {
        return className;
    }

    public final String getMethodName() {
        return methodName;
    }

    public final String getDescriptor() {
        return descriptor;
    }

    public final Method getMethodDef() { return methodDef; }

    /**
     * True when the method was read from a dex file.
     */
    public final boolean isResolved() {
        return methodDef != null;
    }

    /**
     * True when the method was read with a body, so it is neither abstract nor native.
     */
    public final boolean isImplemented() {
        return methodDef != null && methodDef.getImplementation() != null;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final String getKey() {
        // Fields joined with underscores; class "a/B", method "run", descriptor "()V" give
        // "a/B_run_()V".
        return className + "_" + methodName + "_" + descriptor;
    }

    @Override
    public String toString() {
        return className + " " + methodName + " " + descriptor;
    }

    public final boolean isInit() {
        // Matches any name containing "<init>", which covers constructors.
        return methodName.contains("<init>");
    }

    @Override
    public boolean equals(Object other) {
        MethodInfo that = (MethodInfo) other;
        return className.equals(that.className) &&
                methodName.equals(that.methodName) &&
                owner.equals(that.owner) &&
                descriptor.equals(that.descriptor);

    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, owner, descriptor);
    }
}
