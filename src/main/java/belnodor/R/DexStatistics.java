package belnodor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belnodor.util.SignatureUtils;

/**
 * Lazy singleton holding per-dex sets of referenced methods, fields, strings and types. Index n
 * holds dex n.
 */
public final class DexStatistics {
    private static DexStatistics instance = null;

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
     * Grows the list until index dexCount exists; for example, size 1 with dexCount 2 adds 2
     * entries. The list never shrinks.
     */
    private void ensureSize(int dexCount) {
        int currentCount = dexes.size();
        for (int i = 0; i < dexCount + 1 - currentCount; ++i) {
            dexes.add(new DexReferences());
        }
    }

    // index 0 holds the totals over all dex files
    public final void addStats(int dexIndex, DexReferences i) {
        // Both dexIndex and 0 must exist before the two merges.
        ensureSize(dexIndex);
        ((DexReferences) dexes.get(dexIndex)).merge(i);
        ((DexReferences) dexes.get(0)).merge(i);
    }

    /**
     * Sizes are added without removing entries shared between the two. With 100 and 30 methods the
     * result is 130 even if 10 overlap. Calling this also creates missing entries.
     */
    public final int getMergedSize(int dexIndex, DexReferences i) {
        ensureSize(dexIndex);
        DexReferences ti = (DexReferences) dexes.get(dexIndex);
        return Math.max(Math.max(Math.max(ti.methods.size() + i.methods.size(), ti.fields.size() + i.fields.size()),
                ti.strings.size() + i.strings.size()), ti.types.size() + i.types.size());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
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
     * Keys run "total", "dex1", "dex2" and so on, each with four counts.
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

    /**
     * Counts one class: methods named in EnclosingMethod annotations, its own methods, the
     * references in their code, and its own fields.
     */
    public static DexReferences collectStats(belnodor.o.c sc) {
        DexReferences stats = new DexReferences();

        Iterator annotIter = sc.f().iterator();
        while (annotIter.hasNext()) {
            final belnodor.o.a_2 ai = (belnodor.o.a_2) annotIter.next();
            if (ai.b().equals("Ldalvik/annotation/EnclosingMethod;")) {
                Iterator elemIter = ai.c().iterator();
                while (elemIter.hasNext()) {
                    final belnodor.o.b ei = (belnodor.o.b) elemIter.next();
                    if (ei.b() instanceof belnodor.t.m) {
                        belnodor.s.e methodRef = ((belnodor.t.m) ei.b()).b();
                        stats.methods.add(SignatureUtils.getMethodReferenceKey(methodRef));
                    }
                }
            }
        }

        Iterator it = sc.l().iterator();
        while (it.hasNext()) {
            belnodor.o.g spec = (belnodor.o.g) it.next();
            stats.methods.add(SignatureUtils.getMethodKey(spec));
            belnodor.o.h code = spec.k();
            // A method without a code body adds only its own key.
            if (code != null) {
                Iterator codeIter = code.e().iterator();
                while (codeIter.hasNext()) {
                    belnodor.q.f instruction = (belnodor.q.f) codeIter.next();
                    // Only q.m instructions are inspected for references; all others add nothing.
                    if (instruction instanceof belnodor.q.m) {
                        belnodor.s.f ref = ((belnodor.q.m) instruction).e();
                        if (ref instanceof belnodor.s.e) {
                            stats.methods.add(SignatureUtils.getMethodReferenceKey((belnodor.s.e) ref));
                        } else if (ref instanceof belnodor.s.b) {
                            belnodor.s.b field = (belnodor.s.b) ref;
                            stats.fields.add(SignatureUtils.getFieldReferenceKey(field));
                            // long and double fields are counted twice
                            if (field.b().equals("J") || field.b().equals("D")) {
                                // The "1" suffix makes the second entry a distinct set member, so
                                // the field counts twice.
                                stats.fields.add(SignatureUtils.getFieldReferenceKey(field) + "1");
                            }
                        } else if (ref instanceof belnodor.s.g) {
                            stats.strings.add(((belnodor.s.g) ref).a());
                        } else if (ref instanceof belnodor.s.h) {
                            stats.types.add(((belnodor.s.h) ref).a());
                        }
                    }
                }
            }
        }

        Iterator iit = sc.i().iterator();
        while (iit.hasNext()) {
            belnodor.o.f field = (belnodor.o.f) iit.next();
            stats.fields.add(SignatureUtils.getFieldKey(field));
            // Applies the same double count to the class's own long and double fields.
            if (field.b().equals("J") || field.b().equals("D")) {
                stats.fields.add(SignatureUtils.getFieldKey(field) + "1");
            }
        }

        return stats;
    }
}
