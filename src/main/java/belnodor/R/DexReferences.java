/*
 * Holds four sets of referenced items. Each is a HashSet, so an item added twice counts once.
 * merge unions another instance's sets into this one, and toString reports the four sizes.
 */
package belnodor.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The methods, fields, strings and types that classes reference, each counted once.
 */
public final class DexReferences {
    Set methods = new HashSet();
    Set fields = new HashSet();
    Set strings = new HashSet();
    Set types = new HashSet();

    public void merge(DexReferences other) {
        methods.addAll(other.methods);
        fields.addAll(other.fields);
        strings.addAll(other.strings);
        types.addAll(other.types);
    }

    @Override
    public String toString() {
        return "methods " + methods.size() + ", fields " + fields.size() + ", strings " + strings.size()
                + ", types " + types.size();
    }
}
