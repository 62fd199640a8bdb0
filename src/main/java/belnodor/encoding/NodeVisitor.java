/*
 * Declares the accessors through which encoding code reads and updates items that are passed as
 * plain Object payloads. These cover counts, flags, names, types, related items, and collections
 * of children and members, plus setters for flags, index and size. writeTo feeds a DebugInfoSource
 * into a DebugInfoWriter.
 */
package belnodor.encoding;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belnodor.debug.DebugInfoSource;
import belnodor.model.TypedItem;
import belnodor.types.TypeInfo;

public interface NodeVisitor extends SectionProvider {
    int getParameterCount(Object payload);

    int getAccessFlags(Object payload);

    int getSize(Object payload);

    CharSequence getName(Object payload);

    CharSequence getDescriptorOf(TypedItem item);

    Collection getValues();

    Map.Entry findEntry(CharSequence charSequence);

    void setFlags(Object payload, int i);

    /**
     * The writer encodes each event as a delta from its stored address and line, so it must be
     * reset before a new sequence.
     */
    void writeTo(DebugInfoWriter writer, DebugInfoSource source) throws IOException;

    int getFlags(Object payload);

    /**
     * Stores an index on the payload, alongside setFlags and setSize.
     */
    void setIndex(Object payload, int i);

    CharSequence getType(Object payload);

    void setSize(Object payload, int i);

    Object getDeclaringType(Object payload);

    CharSequence getSourceFile(Object payload);

    Object getSuperType(Object payload);

    Collection getAnnotations(Object payload);

    Collection getParameters(Object payload);

    Collection getInterfaces(Object payload);

    Collection getExceptions(Object payload);

    Collection getMethods(Object payload);

    Collection getFields(Object payload);

    int getFieldCount(Object payload);

    int getReturnCount(Object payload);

    Set getTags(Object payload);

    Set getKeys(Object payload);

    Object getTarget(Object payload);

    Object getOwner(Object payload);

    Object getParent(Object payload);

    List getElements(Object payload);

    Iterable getChildren(Object payload);

    Iterable getSequence(Object payload);

    int getDepth(Object payload);

    Iterable getMembers(Object payload);

    List getBranches(Object payload);

    TypeInfo getTypeInfo(Object payload);

}
