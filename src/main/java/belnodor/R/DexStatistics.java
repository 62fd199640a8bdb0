/*
 * Measures dex reference counts: collectStats scans one dexlib2 ClassDef for method, field, string
 * and type references, and addStats accumulates those results per dex index. Index 0 always holds
 * the running total over all dex files. getMergedSize estimates the largest pool size a dex would
 * have after adding more references. toString and toJson report every slot, with the total first.
 */
package belnodor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.iface.value.MethodEncodedValue;

import belnodor.util.SignatureUtils;

public final class DexStatistics {
    private static DexStatistics instance = null;

    /**
     * Slot 0 is the total; slot n belongs to dex n, created on demand by ensureSize.
     */
    private List dexes = new ArrayList();

    public static DexStatistics getInstance() {
        if (instance == null) {
            instance = new DexStatistics();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Grows the list so that index dexCount exists, plus slot 0. Example: empty list and dexCount
     * 2 adds three entries; a list of size 3 with dexCount 1 gives a bound of -1 and adds none.
     */
    private void ensureSize(int dexCount) {
        int currentCount = dexes.size();
        for (int i = 0; i < dexCount + 1 - currentCount; ++i) {
            dexes.add(new DexReferences());
        }
    }

    // index 0 holds the totals over all dex files
    public final void addStats(int dexIndex, DexReferences references) {
        ensureSize(dexIndex);
        ((DexReferences) dexes.get(dexIndex)).merge(references);
        ((DexReferences) dexes.get(0)).merge(references);
    }

    /**
     * Does not change any state. Each pool's size is the plain sum of the stored and new
     * collection sizes, so shared entries count twice, and the result is the largest of the four
     * sums.
     */
    public final int getMergedSize(int dexIndex, DexReferences references) {
        ensureSize(dexIndex);
        DexReferences dexReferences = (DexReferences) dexes.get(dexIndex);
        return Math.max(Math.max(Math.max(dexReferences.methods.size() + references.methods.size(), dexReferences.fields.size() + references.fields.size()),
                dexReferences.strings.size() + references.strings.size()), dexReferences.types.size() + references.types.size());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // Output looks like "Total: …" and then "Dex1: …" on separate lines, with no separator
        // after the last; an empty list gives "".
        for (int i = 0; i < dexes.size(); ++i) {
            if (i == 0) {
                builder.append("Total: ");
            } else {
                builder.append("Dex");
                builder.append(i);
                builder.append(": ");
            }
            builder.append(((DexReferences) dexes.get(i)).toString());
            if (i < dexes.size() - 1) {
                builder.append(System.getProperty("line.separator"));
            }
        }
        return builder.toString();
    }

    /**
     * Example output: {"total": {"methods": 10,"fields": 4,"strings": 2,"types": 3},"dex1": {…}};
     * an empty list gives "{}".
     */
    public final String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (int i = 0; i < dexes.size(); ++i) {
            String dexName = i == 0 ? "total" : "dex" + i;
            builder.append("\"");
            builder.append(dexName);
            builder.append("\": {\"methods\": ");
            builder.append(((DexReferences) dexes.get(i)).methods.size());
            builder.append(",\"fields\": ");
            builder.append(((DexReferences) dexes.get(i)).fields.size());
            builder.append(",\"strings\": ");
            builder.append(((DexReferences) dexes.get(i)).strings.size());
            builder.append(",\"types\": ");
            builder.append(((DexReferences) dexes.get(i)).types.size());
            builder.append("}");
            if (i < dexes.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    public static DexReferences collectStats(ClassDef classDef) {
        DexReferences stats = new DexReferences();

        Iterator annotIter = classDef.getAnnotations().iterator();
        while (annotIter.hasNext()) {
            final Annotation annotation = (Annotation) annotIter.next();
            // The method referenced by an EnclosingMethod annotation is counted as a method
            // reference, even though no instruction here calls it.
            if (annotation.getType().equals("Ldalvik/annotation/EnclosingMethod;")) {
                Iterator elemIter = annotation.getElements().iterator();
                while (elemIter.hasNext()) {
                    final AnnotationElement element = (AnnotationElement) elemIter.next();
                    if (element.getValue() instanceof MethodEncodedValue) {
                        MethodReference methodRef = ((MethodEncodedValue) element.getValue()).getValue();
                        stats.methods.add(SignatureUtils.getMethodReferenceKey(methodRef));
                    }
                }
            }
        }

        Iterator it = classDef.getMethods().iterator();
        while (it.hasNext()) {
            Method spec = (Method) it.next();
            // Every declared method counts, including abstract or native ones whose implementation
            // is null and so add nothing more.
            stats.methods.add(SignatureUtils.getMethodKey(spec));
            MethodImplementation code = spec.getImplementation();
            if (code != null) {
                Iterator codeIter = code.getInstructions().iterator();
                while (codeIter.hasNext()) {
                    Instruction instruction = (Instruction) codeIter.next();
                    // Only reference instructions are inspected for references; all others add nothing.
                    if (instruction instanceof ReferenceInstruction) {
                        Reference ref = ((ReferenceInstruction) instruction).getReference();
                        if (ref instanceof MethodReference) {
                            stats.methods.add(SignatureUtils.getMethodReferenceKey((MethodReference) ref));
                        } else if (ref instanceof FieldReference) {
                            FieldReference field = (FieldReference) ref;
                            stats.fields.add(SignatureUtils.getFieldReferenceKey(field));
                            // long and double fields are counted twice
                            if (field.getType().equals("J") || field.getType().equals("D")) {
                                stats.fields.add(SignatureUtils.getFieldReferenceKey(field) + "1");
                            }
                        } else if (ref instanceof StringReference) {
                            stats.strings.add(((StringReference) ref).getString());
                        } else if (ref instanceof TypeReference) {
                            stats.types.add(((TypeReference) ref).getType());
                        }
                    }
                }
            }
        }

        Iterator fieldIter = classDef.getFields().iterator();
        while (fieldIter.hasNext()) {
            Field field = (Field) fieldIter.next();
            stats.fields.add(SignatureUtils.getFieldKey(field));
            // A declared long or double field adds a second key, its field key with "1" appended,
            // just as the referenced fields do above.
            if (field.getType().equals("J") || field.getType().equals("D")) {
                stats.fields.add(SignatureUtils.getFieldKey(field) + "1");
            }
        }

        return stats;
    }
}
