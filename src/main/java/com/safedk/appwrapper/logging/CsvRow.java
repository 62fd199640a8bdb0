/*
 * Turns the values of a subclass into comma-separated lines, each ending in a newline and written
 * as UTF-8. The header line comes from getColumns and a row from getValues, so both arrays must
 * list the same columns in the same order.
 */
package com.safedk.appwrapper.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * One line of a CSV report: getCsv gives the header line, toString the line of values.
 */
public abstract class CsvRow {

    protected abstract String[] getColumns();

    protected abstract Object[] getValues();

    public String getCsv() {
        return join(getColumns());
    }

    @Override
    public String toString() {
        return join(getValues());
    }

    public void writeHeader(OutputStream stream) {
        write(stream, getCsv());
    }

    public void write(OutputStream stream) {
        write(stream, toString());
    }

    private static void write(OutputStream stream, String line) {
        try {
            stream.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Wrapped unchecked so the write methods declare no IOException.
            throw new UncheckedIOException(e);
        }
    }

    private static String join(Object[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // A null value becomes an empty field.
            String value = values[i] == null ? "" : values[i].toString();
            if (value.contains(",") || value.contains("\"")) {
                // Example: a,b becomes "a,b", and say "hi" becomes "say ""hi""" with its inner
                // quotes doubled.
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            builder.append(i > 0 ? "," : "").append(value);
        }
        // The trailing newline lets successive writes to one stream form separate lines.
        return builder.append('\n').toString();
    }
}
