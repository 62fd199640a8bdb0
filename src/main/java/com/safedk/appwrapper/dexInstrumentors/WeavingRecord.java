/*
 * Holds one member's weaving data and gives CsvRow its header names and values.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.logging.CsvRow;

/**
 * One line of iweaving.csv.
 */
final class WeavingRecord extends CsvRow {
    String pkg;
    String sig;
    String modifiers;
    /**
     * Printed through toString; for example, PARTIAL.withName("com.x.Y") prints as
     * PARTIAL:com.x.Y.
     */
    MemberKind kind;
    String inOnlyClass;
    String inOnlySignature;
    String inOnlyMethodName;

    WeavingRecord(InstrumentationLog log) {
    }

    @Override
    protected String[] getColumns() {
        // Names pair with the getValues array by position, so both arrays must change together.
        return new String[]{"pkg", "sig", "modifiers", "kind", "in_only_class", "in_only_signature", "in_only_method_name"};
    }

    @Override
    protected Object[] getValues() {
        return new Object[]{pkg, sig, modifiers, kind, inOnlyClass, inOnlySignature, inOnlyMethodName};
    }
}
