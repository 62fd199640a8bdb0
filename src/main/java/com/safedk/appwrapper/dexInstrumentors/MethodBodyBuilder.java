/*
 * Assembles the Dalvik instruction list of a generated method body, measured in 16-bit code units
 * through ClassInstrumentor.codeUnitCount. Instructions go to a main list, or, between
 * beginPendingBlock and endPendingBlock, to a side list that is later emitted behind an IF_NEZ
 * guard. Helpers on top of addInstruction emit stub returns that produce a default value for each
 * return type, logging calls, map setup, and a copy of an existing body's prefix up to its
 * constructor call. Most helpers write fixed low registers (v0 to v3), so the target method must
 * have at least that many registers. Callers read the result through getInstructions.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21t;
import org.jf.dexlib2.iface.instruction.formats.Instruction22t;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.util.TypeUtils;

import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.registry.PackageRegistry;
import belnodor.util.SignatureUtils;

/**
 * Builds a method body instruction by instruction. Instructions added while a pending block is open
 * are collected separately and emitted behind an IF_NEZ branch when the block ends.
 */

public final class MethodBodyBuilder {

    ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;
    
    /**
     * The emitted body; sizes derived from it are counted in code units, not in list elements.
     */
    private ArrayList<Instruction> instructions = new ArrayList<>();
    /**
     * Non-null only between beginPendingBlock and endPendingBlock; while it is set, addInstruction
     * and every helper built on it write here instead of the main list.
     */
    private List<Instruction> pendingBlock = null;
    /**
     * Read only by addOnMeasureStub, as the owning type of the setMeasuredDimension call.
     */
    private ClassDef classDef;
    
    public MethodBodyBuilder(ClassDef classDef) {
        this.classDef = classDef;
    }
    
    /**
     * Add instruction, to the pending block if one is open
     */
    public final void addInstruction(Instruction instruction) {
        if (pendingBlock != null) {
            pendingBlock.add(instruction);
        } else {
            instructions.add(instruction);
        }
    }
    
    /**
     * Add all instructions from iterable
     */
    public final void addAllInstructions(Iterable<? extends Instruction> instructions) {
        for (Instruction instruction : instructions) {
            addInstruction(instruction);
        }
    }
    
    /**
     * Remove last instruction
     */
    public final void removeLastInstruction() {
        // This and getLastInstruction act on the main list even while a pending block is open, and
        // throw IndexOutOfBoundsException when the list is empty.
        instructions.remove(instructions.size() - 1);
    }
    
    /**
     * Get last instruction
     */
    public final Instruction getLastInstruction() {
        return instructions.get(instructions.size() - 1);
    }
    
    /**
     * Begin pending block
     */
    public final void beginPendingBlock() {
        // A second call before endPendingBlock replaces the open list, and anything already added
        // to it is dropped.
        pendingBlock = new ArrayList<>();
    }
    
    /**
     * End pending block: emits an IF_NEZ on the given register that skips the block, followed by the block
     */
    public final void endPendingBlock(int debugOff) {
        // A 21t branch offset counts code units from the branch itself, and the IF_NEZ takes 2
        // units, so 2 plus the block size lands just past the block. Example: const/4 plus
        // return-object is 2 units, giving an offset of 4. The register numbered debugOff is
        // tested, so the block runs only when that register is zero.
        int offset = 2 + ClassInstrumentor.codeUnitCount(pendingBlock);
        instructions.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21t(Opcode.IF_NEZ, debugOff, offset));
        instructions.addAll(pendingBlock);
        pendingBlock = null;
    }
    
    /**
     * Add NOPs
     */
    public final int addNops(final int amount) {
        for (int index = 0; index < amount; index++) {
            // NOPs go straight to the main list, bypassing any open pending block; each NOP is one
            // code unit.
            instructions.add(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.NOP));
        }
        return amount;
    }
    
    /**
     * Pads with NOPs so the instruction size is a multiple of four
     */
    public final int alignToFourBytes() {
        int totalSize = ClassInstrumentor.codeUnitCount(instructions);
        // Counts code units, not bytes, and ignores pending instructions: a body of 6 units leaves
        // a remainder of 2, so 2 NOPs bring it to 8, while a body of 8 gets none.
        int missingBytes = totalSize % 4;
        int neededNops = missingBytes == 0 ? 0 : (4 - missingBytes);
        return addNops(neededNops);
    }
    
    /**
     * Insert after constructor
     */
    public final void insertAfterConstructor(String methodName,
                                            String returnedType,
                                            MethodImplementation source,
                                            int debugOff) {
        // Here the search returns an Integer; when no constructor call matched it is -1 and
        // nothing is copied.
        int constructorIndex = (int) searchConstructor(methodName, returnedType, source, true);
        if (constructorIndex >= 0) {
            // insert instructions from current block up to the super constructor in the beginning
            Iterator<? extends Instruction> it = source.getInstructions().iterator();
            // Copies entries 0 through the matched constructor call, inclusive, walking source.getInstructions()
            // again in the same order as the search.
            for (int i = 0; i <= constructorIndex; ++i) {
                Instruction next = it.next();
                // Branches in formats 21t and 22t are dropped. Every other instruction passes
                // through rotateInstruction with debugOff and then addInstruction, so it may land
                // in an open pending block.
                if (!(next instanceof Instruction21t || next instanceof Instruction22t)) {
                    addInstruction(ClassInstrumentor.rotateInstruction(next, debugOff));
                }
            }
        }
    }
    
    /**
     * Find constructor
     */
    public static Instruction findConstructor(String methodName, String returnedType, MethodImplementation source) {
        // When no call matches, this returns the last instruction scanned rather than null; it is
        // null only for an empty body.
        return (Instruction) searchConstructor(methodName, returnedType, source, false);
    }
    
    private static Object searchConstructor(String methodName, String returnedType, MethodImplementation source, boolean returnIndex) {
        // A match is the first instruction whose method reference names <init> on a class that
        // either equals the descriptor of returnedType or contains methodName as a substring. The
        // index counts instructions, not code units.
        String superType = SignatureUtils.toDescriptor(returnedType);
        boolean superTypeFound = false;
        int index = 0;
        Instruction instruction = null;
        Iterator<? extends Instruction> it = source.getInstructions().iterator();

        while (it.hasNext()) {
            instruction = it.next();
            MethodReference method = SignatureUtils.getMethodReference(instruction);

            if (method != null &&
                    (method.getDefiningClass().equals(superType) || method.getDefiningClass().contains(methodName)) &&
                    method.getName().equals("<init>")) {
                // found constructor call
                superTypeFound = true;
                break;
            }
            ++index;
        }

        if (returnIndex) {
            if (!superTypeFound){
                return -1;
            }
            return index;
        }
        else{
            return instruction;
        }
    }
    
    /**
     * Get instructions list
     */
    public final List<Instruction> getInstructions() {
        // Returns the live list, so a caller's changes alter the builder's body.
        return instructions;
    }
    
    /**
     * Get instruction count
     */
    public final int getInstructionCount() {
        // The total size in code units, not the number of list elements.
        return ClassInstrumentor.codeUnitCount(instructions);
    }

    public final void addDebugLog(String className, String message) {
        // The text joins className, a fixed tag and the message, and is loaded into v0.
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(className + "|SafeDK: " + message)));
        // In format 35c the argument after the opcode is the register count and the next five are
        // register slots. A count of 1 passes only v0 to the static d(String)I, and the int result
        // is never moved out.
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 1, 2, 3, 4,
                new ImmutableMethodReference("Lcom/safedk/android/utils/Logger;", "d",
                        Collections.singletonList("Ljava/lang/String;"), "I")));
    }

    public final void addLogMessage(String className, String methodName) {
        addLogForClass(className, "", methodName);
    }

    public final void addLogForClass(String className, String suffix, String methodName) {
        // The package found for className, plus the suffix, becomes the prefix of the log text.
        addDebugLog(PackageRegistry.getInstance().findPackage(className) + suffix, methodName);
    }

    public final void addStringReturn(String retTypeName, int debugOff) {
        // v0 receives the string, and const/4 then sets v0 to 1.
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(retTypeName)));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 1));
    }

    public final void addStubCall(String retTypeName, int debugOff) {
        // Without a replacer, view return types always construct the declared type.
        addStubMethod(retTypeName, debugOff, null);
    }

    public final void addStubMethod(String retTypeName, int debugOff, String classNameReplacer) {
        // The stub sits behind the IF_NEZ from endPendingBlock, so it returns early only when
        // register debugOff is zero; otherwise execution continues past it.
        beginPendingBlock();
        addReturnStub(retTypeName, classNameReplacer);
        endPendingBlock(debugOff);
    }

    public final void addStubMethodNamed(final int debugOff, final String classNameReplacer) {
        beginPendingBlock();
        // classNameReplacer serves as the return type here, and no replacer is passed on.
        addReturnStub(classNameReplacer, null);
        endPendingBlock(debugOff);
    }

    public final void addDefaultReturn(String className) {
        addReturnStub(className, null);
    }

    public final void addReturnStub(String classNameWithReturnValue, String classNameReplacer) {
        // Stubs use v0, plus v1 for wide values and for the view path.
        int lastReg = 0;

        if (classNameWithReturnValue == null) {
            // A null type name yields a stub that returns a null reference.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, lastReg, 0));
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, lastReg));
            return;
        }

        if (classNameWithReturnValue.startsWith("L") || classNameWithReturnValue.startsWith("[")) {
            // View types that are not excluded get a real instance built with a Context, instead
            // of the empty object made by the path below.
            if (ClassHierarchy.isViewType(classNameWithReturnValue) && !ExclusionList.getInstance().isExcluded(SignatureUtils.descriptorToDotName(classNameWithReturnValue))) {
                String genericReturnType = classNameWithReturnValue;
                if (classNameReplacer != null) {
                    ClassInfo replacerInfo = ClassHierarchy.getInstance().getClassInfo(classNameReplacer);
                    if (replacerInfo == null) {
                        if (!ExclusionList.getInstance().isExcluded(SignatureUtils.descriptorToDotName(classNameReplacer))) {
                            // An unknown replacer is used only if it is not excluded. A known
                            // replacer is used only when it is not abstract and it has a (Context)
                            // constructor.
                            genericReturnType = classNameReplacer;
                        }
                    } else if (replacerInfo.isAbstract() || replacerInfo.findMethodByRef(classNameReplacer + "-><init>(Landroid/content/Context;)V") == null) {
                        // replacer class is not valid
                    } else {
                        genericReturnType = classNameReplacer;
                    }
                }
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.NEW_INSTANCE, lastReg, new ImmutableTypeReference(genericReturnType)));
                // With lastReg 0 this emits: new-instance v0; invoke-static with zero registers to
                // the runtime's getInstance, result into v1; v1.getApplicationContext(), result
                // into v1; an invoke-direct of 2 registers, v0.<init>(v1); return v0.
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, lastReg, 0, 1, 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/SafeDK;", "getInstance", (List<String>) null, "Lcom/safedk/android/SafeDK;")));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, lastReg + 1));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, lastReg + 1, lastReg + 1, 1, 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/SafeDK;", "getApplicationContext", (List<String>) null, "Landroid/content/Context;")));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, lastReg + 1));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_DIRECT, lastReg + 2, 0, 1, 2, 3, 4, new ImmutableMethodReference(genericReturnType, "<init>", Arrays.asList("Landroid/content/Context;"), "V")));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, lastReg));
                return;
            }

            // The lookup uses the plain name taken from the descriptor, and an unknown class is
            // treated like a non-interface.
            ClassInfo retTypeInfo = ClassHierarchy.getInstance().getClassInfo(SignatureUtils.descriptorToName(classNameWithReturnValue));
            if (retTypeInfo == null || !retTypeInfo.isInterface()) {
                // The replacer takes the place of the return type only when isAssignable accepts
                // the dotted names of both.
                if (classNameReplacer != null && ClassInstrumentor.isAssignable(SignatureUtils.descriptorToDotName(classNameWithReturnValue), SignatureUtils.descriptorToDotName(classNameReplacer))) {
                    classNameWithReturnValue = classNameReplacer;
                }
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(classNameWithReturnValue)));
                // The bridge's generateEmptyObject builds an object from the type name in v0;
                // check-cast then gives it the declared type before return-object.
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 1, 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/internal/DexBridge;", "generateEmptyObject", Collections.singletonList("Ljava/lang/String;"), "Ljava/lang/Object;")));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 0));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CHECK_CAST, 0, new ImmutableTypeReference(classNameWithReturnValue)));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
            } else {
                // Interface return types get a null reference.
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));
                addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
            }
        } else if (classNameWithReturnValue.equals("V")) {
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        } else if (TypeUtils.isWideType(classNameWithReturnValue)) {
            // Wide types (J and D) use a register pair, so const-wide/16 zeroes v0 and v1 and
            // return-wide returns the pair.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21s(Opcode.CONST_WIDE_16, lastReg, 0));
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_WIDE, lastReg));
        } else {
            // Every other primitive returns zero bits; for "I" this emits const/4 v0, 0 and then
            // return v0.
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, lastReg, 0));
            addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN, lastReg));
        }
    }

    public final void addOnMeasureStub(int debugOff) {
        beginPendingBlock();
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11n(Opcode.CONST_4, 0, 0));
        // Three registers, slots C=1, D=0 and E=0, call setMeasuredDimension(0, 0) on the object
        // in v1, resolved on classDef's own type.
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 3, 1, 0, 0, 0, 0,
                new ImmutableMethodReference(classDef.getType(), "setMeasuredDimension", Arrays.asList("I", "I"), "V")));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        // The guard tests v0 before the block runs, so the stub is skipped when v0 is nonzero at
        // the branch; v0 is zeroed only inside the block.
        endPendingBlock(0);
    }

    public final void addConstString(int register, String value) {
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, register, new ImmutableStringReference(value)));
    }

    public final void addSortedMapField(int reg0, int reg1, FieldReference field) {
        // Emits new-instance TreeMap into v0, a zero-register invoke-static of
        // Collections.reverseOrder with the result in v1, and a 2-register invoke-direct
        // v0.<init>(v1). The static field then holds a map whose keys sort in descending order.
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.NEW_INSTANCE, 0, new ImmutableTypeReference("Ljava/util/TreeMap;")));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 0, 0, 1, 2, 3, 4,
                new ImmutableMethodReference("Ljava/util/Collections;", "reverseOrder", new ArrayList<>(),
                        "Ljava/util/Comparator;")));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_DIRECT, 2, 0, 1, 2, 3, 4,
                new ImmutableMethodReference("Ljava/util/TreeMap;", "<init>", Arrays.asList("Ljava/util/Comparator;"), "V")));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.SPUT_OBJECT, 0, field));
    }

    public final void addMapPut(FieldReference field, String arg1, String arg2) {
        // The static field must already hold a map at run time, for example one set by
        // addSortedMapField. put is resolved on the field's declared type with v0, v1 and v2, the
        // previous value it returns is discarded, and v0 to v2 are overwritten.
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.SGET_OBJECT, 0, field));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference(arg1)));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 2, new ImmutableStringReference(arg2)));
        addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 3, 0, 1, 2, 3, 4,
                new ImmutableMethodReference(field.getType(), "put", Arrays.asList("Ljava/lang/Object;", "Ljava/lang/Object;"), "Ljava/lang/Object;")));
    }

    public final void addRotatedInstructions(Iterable<Instruction> instructions, int amount) {
        List<Instruction> list = new ArrayList<>();
        int index = 0;
        for (Instruction instruction : instructions) {
            if (index >= 0) {
                list.add(instruction);
            }
            ++index;
        }
        // The rotated instructions are appended straight to the main list, bypassing any open
        // pending block.
        this.instructions.addAll(ClassInstrumentor.rotateInstructions(list, amount));
    }
}
