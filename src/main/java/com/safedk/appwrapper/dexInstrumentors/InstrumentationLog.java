/*
 * Writes two CSV logs of an instrumentation run into the wrapper's output directory: one row per
 * class examined and one row per woven member. A single lazily created instance is shared. Callers
 * call setEnabled(true), then openStreams to create both files and write their headers, then the
 * log methods, and finally closeStreams. Every stream operation checks the enabled flag, so a
 * disabled log does nothing. The member-level log methods turn a dexlib2 method into a signature
 * string and all pass through one private writer that fills a WeavingRecord.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.reference.MethodReference;

import belnodor.util.SignatureUtils;

public final class InstrumentationLog {
    /**
     * Created on the first getInstance call and kept until resetInstance; access to it is not
     * synchronized.
     */
    private static InstrumentationLog instance;

    private boolean enabled = false;
    private File outputDir;

    private FileOutputStream classesStream = null;
    private FileOutputStream weavingStream = null;

    private InstrumentationLog() {
        // The output directory is read once, at construction, so a new directory only takes effect
        // after resetInstance followed by getInstance.
        outputDir = new File(AppWrapper.getOutputDirectory());
    }

    public static InstrumentationLog getInstance() {
        if (instance == null) {
            instance = new InstrumentationLog();
        }

        return instance;
    }

    /**
     * The next getInstance then builds a fresh instance with enabled false and no open streams.
     */
    public static void resetInstance() {
        instance = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void openStreams() throws FileNotFoundException {
        if (enabled) {
            // Each stream replaces any existing file of that name, and its header row is written
            // right after opening, before any record.
            classesStream = new FileOutputStream(outputDir.getAbsolutePath() + File.separator + "iclasses.csv");
            ClassRecord cr = new ClassRecord(this);
            cr.writeHeader(classesStream);
            weavingStream = new FileOutputStream(outputDir.getAbsolutePath() + File.separator + "iweaving.csv");
            WeavingRecord wr = new WeavingRecord(this);
            wr.writeHeader(weavingStream);
        }
    }

    public void closeStreams() {
        if (enabled) {
            // Both streams are closed even when the first one fails; if both fail, only the later
            // exception is kept.
            IOException raisedException = null;

            for (FileOutputStream os : Arrays.asList(classesStream, weavingStream)) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    raisedException = e;
                }
            }

            if (raisedException != null) {
                // sneakyThrow never returns; this throw only satisfies the compiler's flow
                // analysis, and the IOException escapes although the method declares no checked
                // exception.
                throw sneakyThrow(raisedException);
            }
        }
    }

    public void logClassRecord(String pkg, String sig, String nm, boolean good, boolean view, boolean activity,
                               boolean abs, boolean fin, boolean lis, boolean det, boolean ins, boolean m_method,
                               boolean m_field, boolean m_volatile, boolean walked, boolean hid, boolean m_null,
                               boolean hk, boolean gsm, boolean stc) {
        if (enabled) {
            ClassRecord cr = new ClassRecord(this);
            cr.pkg = pkg;
            cr.sig = sig;
            cr.nm = nm;
            cr.good = good;
            cr.view = view;
            cr.activity = activity;
            cr.abs = abs;
            cr.fin = fin;
            cr.lis = lis;
            cr.det = det;
            cr.ins = ins;
            cr.m_method = m_method;
            cr.m_field = m_field;
            cr.m_volatile = m_volatile;
            cr.walked = walked;
            cr.hid = hid;
            cr.m_null = m_null;
            cr.hk = hk;
            cr.gsm = gsm;
            cr.stc = stc;
            cr.write(classesStream);
        }
    }

    private void writeWeavingRecord(String pkg, String sig, String modifiers, MemberKind kind, String inOnlyClass, String inOnlySignature, String inOnlyMethodName) {
        if (enabled) {
            WeavingRecord wr = new WeavingRecord(this);
            wr.pkg = pkg;
            wr.sig = sig;
            wr.modifiers = modifiers;
            wr.kind = kind;
            wr.inOnlyClass = inOnlyClass;
            wr.inOnlySignature = inOnlySignature;
            wr.inOnlyMethodName = inOnlyMethodName;
            wr.write(weavingStream);
        }
    }

    public void logMember(String pkg, Method member, String classSig, MemberKind kind, String nm) {
        String signature = SignatureUtils.methodSignature(member);
        // The class signature goes into the record's modifiers field and the name into
        // inOnlyMethodName, while the in-only class and signature stay null.
        writeWeavingRecord(pkg, signature, classSig, kind, null, null, nm);
    }

    public void logConstructor(String pkg, Method member, String classSig, MethodReference methodRef, String nm) {
        String signature = SignatureUtils.methodSignature(member);
        // For constructors, calls and parameter checks, the referenced method fills the in-only
        // columns with its defining class descriptor and its signature string, and the name column
        // stays null.
        writeWeavingRecord(pkg, signature, classSig, MemberKind.CTOR, methodRef.getDefiningClass(), SignatureUtils.methodReferenceSignature(methodRef), null);
    }

    public void logMethodCall(String pkg, Method member, String classSig, MethodReference methodRef, String nm) {
        String signature = SignatureUtils.methodSignature(member);
        writeWeavingRecord(pkg, signature, classSig, MemberKind.METHOD, methodRef.getDefiningClass(), SignatureUtils.methodReferenceSignature(methodRef), null);
    }

    public void logParamNotNull(String pkg, Method member, String classSig, MethodReference methodRef, String nm) {
        String signature = SignatureUtils.methodSignature(member);
        writeWeavingRecord(pkg, signature, classSig, MemberKind.PARAMNOTNULL, methodRef.getDefiningClass(), SignatureUtils.methodReferenceSignature(methodRef), null);
    }

    public void logPartial(String pkg, Method member, String classSig, String className, MethodReference methodRef, String nm) {
        String signature = SignatureUtils.methodSignature(member);
        writeWeavingRecord(pkg, signature, classSig, MemberKind.PARTIAL.withName(className), methodRef.getDefiningClass(), SignatureUtils.methodReferenceSignature(methodRef), null);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so this unchecked cast does nothing
        // at run time and the checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
