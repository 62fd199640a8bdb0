package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

/**
 * The direct methods of the injector's class, with its static initializer replaced.
 */
final class MethodIterable implements Iterable {
    final SdksMappingInjector injector;

    MethodIterable(SdksMappingInjector injector) {
        this.injector = injector;
    }

    @Override
    public Iterator iterator() {
        return new ClinitReplacingIterator(this);
    }
}
