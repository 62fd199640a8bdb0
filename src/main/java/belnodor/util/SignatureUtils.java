package belnodor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.util.ReferenceUtil;

/**
 * Conversions between the name forms used here: dotted ("a.b.C"), internal or slashed ("a/b/C"),
 * descriptor ("La/b/C;") and the signatures of methods and fields ("La/b/C;->run(I)V").
 */
public final class SignatureUtils {

    private static final String[][] PRIMITIVES = {{"void", "V"}, {"boolean", "Z"}, {"byte", "B"},
            {"short", "S"}, {"char", "C"}, {"int", "I"}, {"long", "J"}, {"float", "F"}, {"double", "D"}};

    private SignatureUtils() {
    }

    public static String toSlashed(String name) {
        return name.replace('.', '/');
    }

    public static String internalToDotName(String name) {
        return name.replace('/', '.');
    }

    public static String toInternalClassName(String dotName) {
        return toSlashed(dotName);
    }

    /**
     * "La/b/C;" gives "a/b/C"; a name that is no class descriptor is returned as it is, and null
     * gives "" (java/lang/Object has no superclass).
     */
    public static String descriptorToName(String descriptor) {
        if (descriptor == null) {
            return "";
        }
        if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
            return descriptor.substring(1, descriptor.length() - 1);
        }
        return descriptor;
    }

    public static String descriptorToDotName(String descriptor) {
        return internalToDotName(descriptorToName(descriptor));
    }

    public static String nameToDescriptor(String name) {
        return "L" + toSlashed(name) + ";";
    }

    /**
     * The class of a method signature: "La/b/C;->run()V" gives "a/b/C".
     */
    public static String descriptorToClassName(String methodSignature) {
        int arrow = methodSignature.indexOf("->");
        return descriptorToName(arrow < 0 ? methodSignature : methodSignature.substring(0, arrow));
    }

    /**
     * A Java type name, as a proguard mapping writes it, as a descriptor: "int[]" gives "[I",
     * "java.lang.String" gives "Ljava/lang/String;".
     */
    public static String toDescriptor(String typeName) {
        String type = typeName.trim();
        String prefix = "";
        while (type.endsWith("[]")) {
            prefix += "[";
            type = type.substring(0, type.length() - 2);
        }
        for (String[] primitive : PRIMITIVES) {
            if (primitive[0].equals(type)) {
                return prefix + primitive[1];
            }
        }
        if (type.startsWith("L") && type.endsWith(";") || type.startsWith("[")) {
            return prefix + type;
        }
        return prefix + nameToDescriptor(type);
    }

    /**
     * A descriptor as a Java type name: "[Ljava/lang/String;" gives "java.lang.String[]".
     */
    public static String toDisplayName(String descriptor) {
        String type = descriptor;
        String suffix = "";
        while (type.startsWith("[")) {
            suffix += "[]";
            type = type.substring(1);
        }
        for (String[] primitive : PRIMITIVES) {
            if (primitive[1].equals(type)) {
                return primitive[0] + suffix;
            }
        }
        return descriptorToDotName(type) + suffix;
    }

    /**
     * The dotted package of an internal class name: "a/b/C" gives "a.b".
     */
    public static String getPackageName(String className) {
        int lastSlash = className.lastIndexOf('/');
        return lastSlash < 0 ? "" : internalToDotName(className.substring(0, lastSlash));
    }

    /**
     * The parameter descriptors of a method signature or proto: "La/B;->f(I[JLc/D;)V" gives I, [J
     * and Lc/D;.
     */
    public static List<String> getParameterTypes(String signature) {
        List<String> types = new ArrayList<>();
        String params = signature.substring(signature.indexOf('(') + 1, signature.indexOf(')'));
        int start = 0;
        while (start < params.length()) {
            int end = start;
            while (params.charAt(end) == '[') {
                end++;
            }
            end = params.charAt(end) == 'L' ? params.indexOf(';', end) + 1 : end + 1;
            types.add(params.substring(start, end));
            start = end;
        }
        return types;
    }

    public static String[] splitArgs(String descriptor) {
        List<String> types = getParameterTypes(descriptor);
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = toDisplayName(types.get(i));
        }
        return names;
    }

    public static String returnType(String descriptor) {
        return toDisplayName(descriptor.substring(descriptor.indexOf(')') + 1));
    }

    /**
     * A type descriptor with its class renamed through the mappings, array dimensions kept.
     */
    public static String mapType(String type, Map mappings) {
        int dims = type.lastIndexOf('[') + 1;
        String mapped = (String) mappings.get(type.substring(dims));
        return mapped == null ? type : type.substring(0, dims) + mapped;
    }

    public static String normalizeProto(String proto) {
        return toSlashed(proto.trim());
    }

    /**
     * The proto of a method: "(Landroid/content/Context;)V".
     */
    public static String getMethodDescriptor(MethodReference method) {
        StringBuilder builder = new StringBuilder("(");
        for (CharSequence parameterType : method.getParameterTypes()) {
            builder.append(parameterType);
        }
        return builder.append(')').append(method.getReturnType()).toString();
    }

    public static String getNameAndProto(MethodReference method) {
        return method.getName() + getMethodDescriptor(method);
    }

    public static String methodReferenceSignature(MethodReference method) {
        return ReferenceUtil.getMethodDescriptor(method);
    }

    public static String methodSignature(Method method) {
        return methodReferenceSignature(method);
    }

    public static String getMethodReferenceKey(MethodReference method) {
        return methodReferenceSignature(method);
    }

    public static String getMethodKey(Method method) {
        return methodReferenceSignature(method);
    }

    public static String getFieldReferenceKey(FieldReference field) {
        return ReferenceUtil.getFieldDescriptor(field);
    }

    public static String getFieldKey(Field field) {
        return getFieldReferenceKey(field);
    }

    /**
     * The method an instruction calls, or null for an instruction that calls none.
     */
    public static MethodReference getMethodReference(Instruction instruction) {
        if (instruction instanceof ReferenceInstruction
                && ((ReferenceInstruction) instruction).getReference() instanceof MethodReference) {
            return (MethodReference) ((ReferenceInstruction) instruction).getReference();
        }
        return null;
    }
}
