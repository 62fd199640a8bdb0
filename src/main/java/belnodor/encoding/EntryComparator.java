/*
 * Orders map entries by the position that each entry's key holds in the owner's index section.
 * Each BaseReference key is first mapped through the owner's keyResolver, and the positions are
 * compared with Integer.compare.
 */
package belnodor.encoding;

import java.util.Comparator;
import java.util.Map;

import belnodor.reference.BaseReference;

final class EntryComparator implements Comparator {
    private SectionWriter owner;

    EntryComparator(SectionWriter owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        Map.Entry entry1 = (Map.Entry) obj;
        Map.Entry entry2 = (Map.Entry) obj2;
        return Integer.compare(this.owner.indexSection.indexOf(this.owner.keyResolver.resolve((BaseReference) entry1.getKey())), this.owner.indexSection.indexOf(this.owner.keyResolver.resolve((BaseReference) entry2.getKey())));
    }
}
