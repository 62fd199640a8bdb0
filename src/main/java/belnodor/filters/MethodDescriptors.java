/*
 * Helpers for method signatures: a test against a mask of the static, private and constructor
 * flags, a count of the register slots that parameters take, and a short descriptor builder that
 * writes one character per type, with the return type first.
 */
package belnodor.filters;

import java.util.Collection;
import java.util.function.Predicate;

import belnodor.access.AccessFlags;
import belnodor.model.MethodItem;
import belnodor.reference.MethodReference;

public final class MethodDescriptors {

    /**
     * hasAccessMask is true when any one of these three flags is set.
     */
    private static int accessMask = AccessFlags.STATIC.getValue() | AccessFlags.PRIVATE.getValue()
            | AccessFlags.CONSTRUCTOR.getValue();

    public static Predicate maskFilter = new MaskedMethodPredicate();
    public static Predicate notMaskFilter = new UnmaskedMethodPredicate();

    public static boolean hasAccessMask(MethodItem method) {
        return (method.getAccessFlags() & accessMask) != 0;
    }

    public static int paramSlotsOf(MethodReference method, boolean z) {
        return paramSlots(method.getParameterTypes(), z);
    }

    // Counts register slots: wide types (J, D) take two, others one, plus one when z is false
    public static int paramSlots(Collection types, boolean z) {
        // When z is false, one extra slot is counted before the parameters. Example: the types I,
        // J and Ljava/lang/String; with z false give 1 + 1 + 2 + 1 = 5.
        int slots = z ? 0 : 1;
        for (Object type : types) {
            CharSequence desc = (CharSequence) type;
            char typeCode = desc.charAt(0);
            switch (typeCode) {
                case 'D':
                case 'J':
                    slots += 2;
                    break;
                default:
                    slots++;
                    break;
            }
        }
        return slots;
    }

    private static char typeCode(CharSequence desc) {
        // Any descriptor longer than one character, such as a class or array type, collapses to
        // 'L'. Single-character primitive codes are kept as they are.
        if (desc.length() > 1) {
            return 'L';
        }
        return desc.charAt(0);
    }

    public static String buildDescriptor(Collection types, String returnType) {
        StringBuilder sb = new StringBuilder(types.size() + 1);
        sb.append(typeCode(returnType));
        for (Object type : types) {
            CharSequence desc = (CharSequence) type;
            sb.append(typeCode(desc));
        }
        return sb.toString();
    }

}
