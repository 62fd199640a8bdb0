/*
 * Holds field predicates and a static test. isStatic reports whether the STATIC bit is set in the
 * field's access flags.
 */
package belnodor.filters;

import java.util.function.Predicate;

import belnodor.access.AccessFlags;
import belnodor.model.FieldItem;

public final class FieldFilters {

    public static Predicate staticFilter = new StaticFieldPredicate();
    public static Predicate otherFilter = new OtherFieldPredicate();

    public static boolean isStatic(FieldItem field) {
        AccessFlags access = AccessFlags.STATIC;
        return access.isSet(field.getAccessFlags());
    }

}
