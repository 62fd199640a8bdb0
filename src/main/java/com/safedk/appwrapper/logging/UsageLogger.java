/*
 * Writes CSV usage rows for classes and calls into iusage.csv in the output directory, through a
 * lazily created singleton. Nothing is written unless setEnabled(true) was called first.
 * writeUsageReport must run before any log method, because it opens the stream those methods write
 * to. Each row is one UsageRecord, write errors are ignored, and closeUsageReport ends the file.
 */
package com.safedk.appwrapper.logging;

import com.safedk.appwrapper.AppWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.util.SignatureUtils;

/**
 * Writes usage records of SDK classes and API calls to iusage.csv.
 */
public final class UsageLogger {
    private static UsageLogger instance;
    private boolean enabled = false;
    private FileOutputStream output = null;
    /**
     * Read once when the instance is created; after reset, a new instance reads it again.
     */
    private File outputDir = new File(AppWrapper.getOutputDirectory());
    
    private UsageLogger() {}
    
    public static UsageLogger getInstance() {
        if (UsageLogger.instance == null) {
            UsageLogger.instance = new UsageLogger();
        }
        return UsageLogger.instance;
    }
    
    public static void reset() {
        UsageLogger.instance = null;
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public final void writeUsageReport() throws FileNotFoundException {
        if (this.enabled) {
            // FileOutputStream truncates any earlier iusage.csv, and the first bytes written are
            // getCsv of a fresh UsageRecord.
            this.output = new FileOutputStream(this.outputDir.getAbsolutePath() + File.separator + "iusage.csv");
            final CsvRow usageRecord = new UsageRecord(this);
            try {
                this.output.write(usageRecord.getCsv().getBytes("UTF-8"));
            }
            catch (IOException ex) {}
        }
    }
    
    public final void closeUsageReport() throws IOException {
        // Does nothing if the report was never opened, and the stream stays referenced after it is
        // closed.
        if (this.output != null) {
            this.output.close();
        }
    }

    private void appendUsageRecord(final String caller, final String owner, final String methodName, final String args, final String returnType) {
        if (this.enabled) {
            final UsageRecord usageRecord = new UsageRecord(this);
            usageRecord.caller = caller;
            usageRecord.owner = owner;
            usageRecord.methodName = methodName;
            usageRecord.args = args;
            usageRecord.returnType = returnType;
            try {
                this.output.write(usageRecord.toString().getBytes("UTF-8"));
            }
            catch (IOException ex) {}
        }
    }
    
    public final void logInvocation(final String caller, final String owner, final String methodName, final String descriptor) {
        // The owner becomes a display name, and the argument types are written in
        // Arrays.toString's bracketed, comma-separated form.
        this.appendUsageRecord(caller, SignatureUtils.toDisplayName(owner), methodName, Arrays.toString(SignatureUtils.splitArgs(descriptor)), SignatureUtils.returnType(descriptor));
    }
    
    public final void logIfUnknown(final String caller, final String className) {
        // Matching names are printed to standard output whether or not logging is enabled.
        if (className.contains("InAppPurchaseActivity")) {
            System.out.println(className);
        }
        final ClassInfo classInfo = ClassHierarchy.getInstance().getClassInfo(className);
        // A row is written only for classes that ClassHierarchy does not know, or knows as inner,
        // and its method, argument and return columns are empty.
        if (classInfo == null || classInfo.isInner()) {
            this.appendUsageRecord(caller, className, "", "", "");
        }
    }
    
    public final void logWithDetail(final String caller, final String owner, final String methodName) {
        this.appendUsageRecord(caller, owner, methodName, "", "");
    }
}
