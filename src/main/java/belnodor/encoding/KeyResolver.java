/*
 * A section provider that maps a reference key to the object used for index lookups.
 */
package belnodor.encoding;

import belnodor.reference.BaseReference;

public interface KeyResolver extends SectionProvider {
    Object resolve(BaseReference key);
}
