package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

/**
 * Walks classDef.j() and swaps only <clinit> for the generated SdksMapping body. Other methods
 * pass through unchanged, and each <clinit> hit builds the body anew from SdkResolver.
 */
final class ClinitReplacingIterator implements Iterator {
    private MethodIterable owner;
    private Iterator methods;

    /* package */ ClinitReplacingIterator(MethodIterable owner) {
        this.owner = owner;
        methods = this.owner.injector.classDef.j().iterator();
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
        belnodor.o.g method = (belnodor.o.g) methods.next();
        if (method.n_().equals("<clinit>")) {
            return new belnodor.u.l(
                    owner.injector.classDef.a(), method.n_(), method.e(), method.o_(), method.b(),
                    method.i(), method.j(),
                    SdksMappingInjector.buildClinitBody()
            );
        } else {
            return method;
        }

    }
}
