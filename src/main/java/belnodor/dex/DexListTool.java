package belnodor.dex;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;

import belnodor.util.SignatureUtils;

/**
 * The class-list commands of the tool.
 */
public final class DexListTool {

    private DexListTool() {
    }

    /**
     * Writes the classes of the main dex (a dex file, or classes.dex of an apk or jar) to the
     * output file, one "a/b/C.class" line each, sorted, as a main-dex keep list has them.
     */
    public static void listMainDex(String inputPath, String outputPath) throws IOException {
        Set<String> names = new TreeSet<>();
        for (ClassDef classDef : DexFileFactory.loadDexFile(inputPath, null).getClasses()) {
            names.add(SignatureUtils.descriptorToName(classDef.getType()) + ".class");
        }
        try (PrintWriter writer = new PrintWriter(outputPath, "UTF-8")) {
            for (String name : names) {
                writer.println(name);
            }
        }
    }

    /**
     * The encoded lists are the form in which the product hides its own strings; their encoder
     * is not part of this source.
     */
    public static void encryptList(String inputPath, String outputPath) {
        throw new UnsupportedOperationException("--encrypt-list is not available in this source");
    }
}
