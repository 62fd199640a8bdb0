/*
 * A value provider that also exposes a payload's size, key, values, next item and value.
 */
package belnodor.encoding;

import java.util.Collection;

public interface ValueCodec extends ValueProvider {
    int size(Object payload);

    Object getKey(Object payload);

    Collection getValues(Object payload);

    Object getNext(Object payload);

    Object getValue(Object payload);
}
