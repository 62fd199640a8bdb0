/*
 * Holds one class's report values and gives CsvRow its header names and values.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.logging.CsvRow;

/**
 * One line of iclasses.csv.
 */
final class ClassRecord extends CsvRow {
    String pkg;
    String sig;
    String nm;
    boolean good, view, activity, abs, fin, lis, det, ins, m_method, m_field, m_volatile, walked, hid, m_null, hk, gsm, stc;

    ClassRecord(InstrumentationLog log) {
    }

    @Override
    protected String[] getColumns() {
        // Names here and values at the getValues array pair by position, so a new field must go in
        // at the same index in both arrays.
        return new String[]{"pkg", "sig", "nm", "good", "view", "activity", "abs", "fin", "lis", "det", "ins",
                "m_method", "m_field", "m_volatile", "walked", "hid", "m_null", "hk", "gsm", "stc"};
    }

    @Override
    protected Object[] getValues() {
        return new Object[]{pkg, sig, nm, good, view, activity, abs, fin, lis, det, ins,
                m_method, m_field, m_volatile, walked, hid, m_null, hk, gsm, stc};
    }
}
