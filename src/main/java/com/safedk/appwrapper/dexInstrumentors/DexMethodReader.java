package com.safedk.appwrapper.dexInstrumentors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import belnodor.signature.SignatureUtils;

/**
 * Command-line tool comparing a dex header's method reference count with the methods and
 * references actually found.
 */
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

    private static int countMethodsAndRefs(String arg) {
        Set<String> fullMethodNames = new HashSet<>();
        belnodor.o.d file = null;
        try {
            file = belnodor.a.b.a(arg, (belnodor.F.j) null);
        } catch(IOException e) {
            System.out.println(e.getStackTrace());
        }
        for(belnodor.o.c clazz: (Set<belnodor.o.c>) file.f()) {
            for(belnodor.o.a_2 annot: (Set<belnodor.o.a_2>) clazz.f()) {
                // An EnclosingMethod annotation names the method that encloses a local or
                // anonymous class, so it counts as a method reference.
                if(annot.b().equals("Ldalvik/annotation/EnclosingMethod;")) {
                    for(belnodor.o.b kvp: (Set<belnodor.o.b>) annot.c()) {
                        Object encVal = kvp.b();
                        if(encVal instanceof belnodor.t.m) {
                            fullMethodNames.add(SignatureUtils.methodReferenceSignature(((belnodor.t.m)encVal).b()));
                        }
                    }
                }
            }
            for (belnodor.o.g m : (Iterable<belnodor.o.g>) clazz.l()) {
                // Definitions and references share one set, so equal signatures are counted once.
                fullMethodNames.add(SignatureUtils.methodSignature(m));
                belnodor.o.h impl = m.k();
                if (impl != null) {
                    if (impl.e() != null) {
                        for (belnodor.q.f insn : (Iterable<belnodor.q.f>) impl.e()) {
                            // Only instructions referencing a method are counted; field, type and
                            // string references are not.
                            if (insn instanceof belnodor.q.m) {
                                belnodor.q.m ins = (belnodor.q.m) insn;
                                belnodor.s.f bc = ins.e();
                                if (bc instanceof belnodor.s.e) {
                                    belnodor.s.e mBC = (belnodor.s.e) bc;
                                    fullMethodNames.add(SignatureUtils.methodReferenceSignature(mBC));
                                }
                            }
                        }

                    }
                }
            }
        }
        try {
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
        // 112 - 20 = 92 bytes reach through method_ids_size at offsets 88–91 of the dex header.
        // Shorter files report 0.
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
                // read() may return fewer bytes than asked, so it is repeated until all 92 are in.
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
            System.out.println(e.getStackTrace());
        }

        // Dex header fields are little-endian and ByteBuffer reads big-endian, so bytes 88..91 are
        // reversed. For example, 10 27 00 00 reads as 0x00002710 = 10000.
        byte[] backwardArr = new byte[4];
        for(int i=0;i<4;i++) { //read last 4 bytes
            backwardArr[i] = headerBuffer[91-i];
        }
        return ByteBuffer.wrap(backwardArr).getInt();
    }
}
