/*
 * Command-line tool that, for each dex path given, prints two figures. The first is the method
 * reference count stored in the dex header, read from the raw bytes. The second is the number of
 * distinct method signatures loaded through dexlib2: methods defined, methods referenced by
 * instructions, and methods named in EnclosingMethod annotations. It also writes the distinct
 * signatures to the path plus ".methods.txt".
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.value.MethodEncodedValue;

import belnodor.util.SignatureUtils;

public class DexMethodReader {
    /**
     * Prints, for each given dex file, the method reference count from its header and the number of
     * distinct methods and method references found in it; the latter are written to &lt;file&gt;.methods.txt.
     */
    public static void main(String... args) {
        for (String arg: args) {
            System.out.println("Method Refs in Dex Header of " + arg + ": " + readHeaderMethodRefCount(arg));
            System.out.println("Methods and Refs in " + arg + ": " + countMethodsAndRefs(arg));
        }
    }

    /**
     * The set removes duplicates, so a method that is both defined and called is counted once.
     */
    private static int countMethodsAndRefs(String arg) {
        Set<String> fullMethodNames = new HashSet<>();
        DexFile file = null;
        try {
            file = DexFileFactory.loadDexFile(arg, null);
        } catch(IOException e) {
            // A load failure throws and ends main, so any later arguments are not processed.
            throw new UncheckedIOException(e);
        }
        for(ClassDef clazz: file.getClasses()) {
            for(Annotation annotation: clazz.getAnnotations()) {
                // This dalvik annotation, on local and anonymous classes, names the method that
                // encloses them; that method is counted as well.
                if(annotation.getType().equals("Ldalvik/annotation/EnclosingMethod;")) {
                    for(AnnotationElement element: annotation.getElements()) {
                        Object value = element.getValue();
                        if(value instanceof MethodEncodedValue) {
                            fullMethodNames.add(SignatureUtils.methodReferenceSignature(((MethodEncodedValue)value).getValue()));
                        }
                    }
                }
            }
            for (Method method : clazz.getMethods()) {
                fullMethodNames.add(SignatureUtils.methodSignature(method));
                MethodImplementation impl = method.getImplementation();
                // Abstract and native methods have no implementation and add only their own
                // signature.
                if (impl != null) {
                    if (impl.getInstructions() != null) {
                        for (Instruction insn : impl.getInstructions()) {
                            if (insn instanceof ReferenceInstruction) {
                                Reference reference = ((ReferenceInstruction) insn).getReference();
                                if (reference instanceof MethodReference) {
                                    fullMethodNames.add(SignatureUtils.methodReferenceSignature((MethodReference) reference));
                                }
                            }
                        }

                    }
                }
            }
        }
        try {
            // Any failure while writing is swallowed by the catch below.
            PrintWriter pw = new PrintWriter(arg + ".methods.txt");
            try {
                for(String method : fullMethodNames) {
                    pw.println(method);
                }
            } finally {
                pw.close();
            }
        } catch(Exception e) {
            // the count is returned even if the list could not be written
        }

        return fullMethodNames.size();
    }

    private static int readHeaderMethodRefCount(String arg) {
        File file = new File(arg);
        // 92 bytes cover offsets 0 to 91. Shorter files return 0 without being read.
        if (file.length() < 112 - 20) {
            return 0;
        }
        // the dex header up to and including method_ids_size (offset 88)
        byte[] headerBuffer = new byte[112 - 20];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            try {
                int index = 0;
                // read may return fewer bytes than asked for, so the loop keeps reading until the
                // buffer is full.
                while (index < headerBuffer.length) {
                    int bytesRemaining = headerBuffer.length - index;
                    int bytesRead = bis.read(headerBuffer, index, bytesRemaining);
                    if (bytesRead > 0) index += bytesRead;
                }
            } finally {
                bis.close();
                is.close();
            }
        } catch(Exception e) {
            // After an error, the count below is read from whatever bytes were filled; unread
            // bytes are zero.
            e.printStackTrace(System.out);
        }

        // The dex header is little-endian, while ByteBuffer reads big-endian by default, so bytes
        // 91..88 are copied in reverse. Example: bytes 10 27 00 00 become 00 00 27 10, which is
        // 10000.
        byte[] backwardArr = new byte[4];
        for(int i=0;i<4;i++) { //read last 4 bytes
            backwardArr[i] = headerBuffer[91-i];
        }
        return ByteBuffer.wrap(backwardArr).getInt();
    }
}
