/*
 * Holds one called method's caller, owner, name, arguments and return type for the usage report.
 */
package com.safedk.appwrapper.logging;

/**
 * One line of iusage.csv.
 */
final class UsageRecord extends CsvRow {
    String caller;
    String owner;
    String methodName;
    String args;
    String returnType;

    UsageRecord(UsageLogger logger) {
    }

    @Override
    protected String[] getColumns() {
        // Names pair with the getValues array by position.
        return new String[]{"caller", "owner", "method", "args", "return_type"};
    }

    @Override
    protected Object[] getValues() {
        return new Object[]{caller, owner, methodName, args, returnType};
    }
}
