/*
 * Shared helpers for the instrumentors: sizing instruction lists in code units, shifting the
 * register numbers inside instructions, and testing whether one class can be assigned to another.
 * The register helpers rebuild each instruction through dexlib2's immutable factory in the same
 * format, so it keeps its size and its literals, references and branch offsets. The assignability
 * test walks the app's scanned class hierarchy and hands the first ancestor outside it to the
 * platform classes.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.OffsetInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.iface.instruction.ThreeRegisterInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.iface.instruction.WideLiteralInstruction;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.util.SignatureUtils;

/**
 * Base of the class instrumentors, with the instruction helpers they share.
 */
public abstract class ClassInstrumentor {

    /**
     * The size of the instructions in 16-bit code units.
     */
    public static int codeUnitCount(List<? extends Instruction> instructions) {
        // Example: a const/4 (format 11n, one unit) followed by an invoke-virtual (format 35c,
        // three units) gives 4.
        int count = 0;
        for (Instruction instruction : instructions) {
            count += instruction.getCodeUnits();
        }
        return count;
    }

    public static List<Instruction> rotateInstructions(List<? extends Instruction> instructions, int amount) {
        // Builds a new list in the same order; the input list is left as it was.
        List<Instruction> rotated = new ArrayList<>();
        for (Instruction instruction : instructions) {
            rotated.add(rotateInstruction(instruction, amount));
        }
        return rotated;
    }

    /**
     * The same instruction with each register it names moved up by amount. Instructions that
     * name no register come back as they are.
     */
    public static Instruction rotateInstruction(Instruction in, int amount) {
        ImmutableInstructionFactory f = ImmutableInstructionFactory.INSTANCE;
        Opcode op = in.getOpcode();
        // Five-register instructions are rebuilt as format 35c with their reference, so the input
        // must also be a ReferenceInstruction; 35c register fields hold only 0 to 15.
        if (in instanceof FiveRegisterInstruction) {
            FiveRegisterInstruction i = (FiveRegisterInstruction) in;
            return f.makeInstruction35c(op, i.getRegisterCount(), i.getRegisterC() + amount, i.getRegisterD() + amount,
                    i.getRegisterE() + amount, i.getRegisterF() + amount, i.getRegisterG() + amount,
                    ((ReferenceInstruction) in).getReference());
        }
        if (in instanceof RegisterRangeInstruction) {
            RegisterRangeInstruction i = (RegisterRangeInstruction) in;
            // Only the start of a range moves; for example, start v4 with count 3 and amount 2
            // gives v6 to v8.
            return f.makeInstruction3rc(op, i.getStartRegister() + amount, i.getRegisterCount(),
                    ((ReferenceInstruction) in).getReference());
        }
        // Instructions with no register A, such as goto or return-void, are returned as they are.
        if (!(in instanceof OneRegisterInstruction)) {
            return in;
        }
        int a = ((OneRegisterInstruction) in).getRegisterA() + amount;
        // Register B exists only in two-register formats; the 0 is a filler that the one-register
        // cases never read.
        int b = in instanceof TwoRegisterInstruction ? ((TwoRegisterInstruction) in).getRegisterB() + amount : 0;
        // Every case keeps the format, so the size in code units stays the same and branch offsets
        // elsewhere in the method remain valid.
        switch (op.format) {
            case Format11x: return f.makeInstruction11x(op, a);
            case Format11n: return f.makeInstruction11n(op, a, ((NarrowLiteralInstruction) in).getNarrowLiteral());
            case Format21c: return f.makeInstruction21c(op, a, ((ReferenceInstruction) in).getReference());
            case Format31c: return f.makeInstruction31c(op, a, ((ReferenceInstruction) in).getReference());
            case Format21s: return f.makeInstruction21s(op, a, ((NarrowLiteralInstruction) in).getNarrowLiteral());
            case Format21ih: return f.makeInstruction21ih(op, a, ((NarrowLiteralInstruction) in).getNarrowLiteral());
            case Format31i: return f.makeInstruction31i(op, a, ((NarrowLiteralInstruction) in).getNarrowLiteral());
            case Format21lh: return f.makeInstruction21lh(op, a, ((WideLiteralInstruction) in).getWideLiteral());
            case Format51l: return f.makeInstruction51l(op, a, ((WideLiteralInstruction) in).getWideLiteral());
            case Format21t: return f.makeInstruction21t(op, a, ((OffsetInstruction) in).getCodeOffset());
            case Format31t: return f.makeInstruction31t(op, a, ((OffsetInstruction) in).getCodeOffset());
            case Format12x: return f.makeInstruction12x(op, a, b);
            case Format22x: return f.makeInstruction22x(op, a, b);
            case Format32x: return f.makeInstruction32x(op, a, b);
            case Format22c: return f.makeInstruction22c(op, a, b, ((ReferenceInstruction) in).getReference());
            case Format22s: return f.makeInstruction22s(op, a, b, ((NarrowLiteralInstruction) in).getNarrowLiteral());
            case Format22b: return f.makeInstruction22b(op, a, b, ((NarrowLiteralInstruction) in).getNarrowLiteral());
            case Format22t: return f.makeInstruction22t(op, a, b, ((OffsetInstruction) in).getCodeOffset());
            // Format 23x has a third register, C, which is shifted by the same amount.
            case Format23x: return f.makeInstruction23x(op, a, b, ((ThreeRegisterInstruction) in).getRegisterC() + amount);
            default: return in;
        }
    }

    /**
     * Whether a value of the dotted class name can be assigned to the dotted super name: the
     * app's own hierarchy first, then the platform classes where it ends.
     */
    public static boolean isAssignable(String superDotName, String dotName) {
        // The hierarchy is keyed by slashed names, while ExclusionList takes dotted ones.
        String superName = SignatureUtils.toSlashed(superDotName);
        String name = SignatureUtils.toSlashed(dotName);
        ClassInfo info = ClassHierarchy.getInstance().getClassInfo(name);
        // Each step tests the class itself and the interfaces it lists directly; superinterfaces
        // of those interfaces are not followed.
        while (info != null) {
            if (name.equals(superName) || info.getInterfaces().contains(superName)) {
                return true;
            }
            // Once the walk leaves the scanned classes, name holds the first ancestor not found
            // there.
            name = info.getSuperName();
            info = ClassHierarchy.getInstance().getClassInfo(name);
        }
        // Example: for an app activity extending android.app.Activity, with Activity not among the
        // scanned classes, the walk stops at android/app/Activity, and ExclusionList answers from
        // the boot classpath whether it is assignable to the super name.
        return name.equals(superName)
                || ExclusionList.getInstance().isAssignable(superDotName, SignatureUtils.internalToDotName(name));
    }
}
