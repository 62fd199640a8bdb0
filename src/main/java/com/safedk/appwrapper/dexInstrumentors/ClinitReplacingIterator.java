package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableMethod;

/**
 * Walks classDef.getDirectMethods() and swaps only <clinit> for the generated SdksMapping body. Other methods
 * pass through unchanged, and each <clinit> hit builds the body anew from SdkResolver.
 */
final class ClinitReplacingIterator implements Iterator {
    private MethodIterable owner;
    private Iterator methods;

    /* package */ ClinitReplacingIterator(MethodIterable owner) {
        this.owner = owner;
        methods = this.owner.injector.classDef.getDirectMethods().iterator();
    }

    @Override
    public final boolean hasNext() {
        return methods.hasNext();
    }

    @Override
    public final void remove() {
        // The underlying method set is read-only here.
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object next() {
        Method method = (Method) methods.next();
        if (method.getName().equals("<clinit>")) {
            return new ImmutableMethod(
                    owner.injector.classDef.getType(), method.getName(), method.getParameters(), method.getReturnType(), method.getAccessFlags(),
                    method.getAnnotations(), method.getHiddenApiRestrictions(),
                    SdksMappingInjector.buildClinitBody()
            );
        } else {
            return method;
        }

    }
}
