package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import belnodor.a.k;
import belnodor.w.L;
import belnodor.x.e;
import belnodor.x.f;
import belnodor.x.g;

/**
 * Builds a method body instruction by instruction. Instructions added while a pending block is open
 * are collected separately and emitted behind an IF_NEZ branch when the block ends.
 */

public final class MethodBodyBuilder {

    L instructionFactory = L.a;
    
    private ArrayList<belnodor.q.f> instructions = new ArrayList<>();
    private List<belnodor.q.f> pendingBlock = null;
    private belnodor.o.c classInfo;
    
    public MethodBodyBuilder(belnodor.o.c classInfo) {
        this.classInfo = classInfo;
    }
    
    /**
     * Add instruction, to the pending block if one is open
     */
    public final void addInstruction(belnodor.q.f instruction) {
        if (pendingBlock != null) {
            pendingBlock.add(instruction);
        } else {
            instructions.add(instruction);
        }
    }
    
    /**
     * Add all instructions from iterable
     */
    public final void addAllInstructions(Iterable<? extends belnodor.q.f> instructions) {
        for (belnodor.q.f instruction : instructions) {
            addInstruction(instruction);
        }
    }
    
    /**
     * Remove last instruction
     */
    public final void removeLastInstruction() {
        // Acts on the main list even while a block is open, and throws on an empty list.
        instructions.remove(instructions.size() - 1);
    }
    
    /**
     * Get last instruction
     */
    public final belnodor.q.f getLastInstruction() {
        // Reads the main list even while a block is open, and throws on an empty list.
        return instructions.get(instructions.size() - 1);
    }
    
    /**
     * Begin pending block
     */
    public final void beginPendingBlock() {
        // Blocks do not nest: beginning again discards any block still open.
        pendingBlock = new ArrayList<>();
    }
    
    /**
     * End pending block: emits an IF_NEZ on the given register that skips the block, followed by the block
     */
    public final void endPendingBlock(int debugOff) {
        // IF_NEZ occupies 2 code units and branches relative to its own start, so the target lands
        // just past the block. For example, a 3-unit block gives offset 5. A nonzero register
        // skips the block, so the block runs only when the register is zero.
        int offset = 2 + ClassInstrumentor.codeUnitCount(pendingBlock);
        instructions.add(L.d(k.IF_NEZ, debugOff, offset));
        instructions.addAll(pendingBlock);
        // Clearing the block sends later adds to the main list again. This method requires an open
        // block from beginPendingBlock.
        pendingBlock = null;
    }
    
    /**
     * Add NOPs
     */
    public final int addNops(final int amount) {
        // NOPs go straight to the main list and bypass any open block.
        for (int index = 0; index < amount; index++) {
            instructions.add(L.a(k.NOP));
        }
        return amount;
    }
    
    /**
     * Pads with NOPs so the instruction size is a multiple of four
     */
    public final int alignToFourBytes() {
        int totalSize = ClassInstrumentor.codeUnitCount(instructions);
        // Counts code units, not list entries. For example, 10 units leave remainder 2, so 2 NOPs
        // bring the total to 12.
        int missingBytes = totalSize % 4;
        int neededNops = missingBytes == 0 ? 0 : (4 - missingBytes);
        return addNops(neededNops);
    }
    
    /**
     * Insert after constructor
     */
    public final void insertAfterConstructor(String methodName,
                                            String returnedType,
                                            belnodor.o.h source,
                                            int debugOff) {
        int constructorIndex = (int) searchConstructor(methodName, returnedType, source, true);
        if (constructorIndex >= 0) {
            // insert instructions from current block up to the super constructor in the beginning
            Iterator<belnodor.q.f> it = source.e().iterator();
            // Copies entries 0 through the matched constructor call, inclusive, walking source.e()
            // again in the same order as the search.
            for (int i = 0; i <= constructorIndex; ++i) {
                belnodor.q.f next = it.next();
                // Entries of these two types are dropped from the copy. Every other entry goes
                // through addInstruction, so it lands in an open block if there is one.
                if (!(next instanceof belnodor.r.k || next instanceof belnodor.r.p)) {
                    belnodor.q.f instr = ClassInstrumentor.rotateInstruction(next, debugOff);
                    addInstruction(instr);
                }
            }
        }
    }
    
    /**
     * Find constructor
     */
    public static belnodor.q.f findConstructor(String methodName, String returnedType, belnodor.o.h source) {
        return (belnodor.q.f) searchConstructor(methodName, returnedType, source, false);
    }
    
    /**
     * Matches the first "<init>" call whose class equals the converted type or contains
     * methodName. With returnIndex the result is the position or -1. Without it, a miss returns
     * the last instruction walked, or null if the source is empty.
     */
    private static Object searchConstructor(String methodName, String returnedType, belnodor.o.h source, boolean returnIndex) {
        String superType = belnodor.N.e.c(returnedType);
        boolean superTypeFound = false;
        int index = 0;
        belnodor.q.f instruction = null;
        Iterator<belnodor.q.f> it = source.e().iterator();

        while (it.hasNext()) {
            instruction = it.next();
            belnodor.s.e method = belnodor.N.e.a(instruction);
            belnodor.N.e.c(methodName);

            if (method != null &&
                    (method.a().equals(superType) || method.a().contains(methodName)) &&
                    method.n_().equals("<init>")) {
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
    public final List<belnodor.q.f> getInstructions() {
        // This is the live list, so changes by callers affect the builder. It excludes any open
        // block.
        return instructions;
    }
    
    /**
     * Get instruction count
     */
    public final int getInstructionCount() {
        // Returns code units, not the number of entries.
        return ClassInstrumentor.codeUnitCount(instructions);
    }

    public final void addDebugLog(String className, String message) {
        // Overwrites v0, so the method must have at least one register and v0 may not hold a live
        // value here.
        addInstruction(L.a(k.CONST_STRING, 0, new f(className + "|SafeDK: " + message)));
        addInstruction(L.a(k.INVOKE_STATIC, 1, 0, 1, 2, 3, 4,
                new e("Lcom/safedk/android/utils/Logger;", "d",
                        Collections.singletonList("Ljava/lang/String;"), "I")));
    }

    public final void addLogMessage(String className, String method_name) {
        addLogForClass(className, "", method_name);
    }

    public final void addLogForClass(String className, String suffix, String method_name) {
        addDebugLog(belnodor.R.w.a().a(className) + suffix, method_name);
    }

    public final void addStringReturn(String retTypeName, int debugOff) {
        addInstruction(L.a(k.CONST_STRING, 0, new f(retTypeName)));
        addInstruction(L.a(k.CONST_4, 0, 1));
    }

    public final void addStubCall(String retTypeName, int debugOff) {
        addStubMethod(retTypeName, 1, null);
    }

    /**
     * The stub return is wrapped in a block, so it executes only when register debugOff is zero.
     */
    public final void addStubMethod(String retTypeName, int debugOff, String classNameReplacer) {
        beginPendingBlock();
        addReturnStub(retTypeName, classNameReplacer);
        endPendingBlock(debugOff);
    }

    public final void addStubMethodNamed(final int debugOff, final String classNameReplacer) {
        beginPendingBlock();
        addReturnStub(classNameReplacer, null);
        endPendingBlock(debugOff);
    }

    public final void addDefaultReturn(String className) {
        addReturnStub(className, null);
    }

    /**
     * Writes only v0, or v0 to v2 for the constructed-object path. A null type name returns null.
     */
    public final void addReturnStub(String classNameWithReturnValue, String classNameReplacer) {
        int lastReg = 0;

        if (classNameWithReturnValue == null) {
            addInstruction(L.a(k.CONST_4, lastReg, 0));
            addInstruction(L.a(k.RETURN_OBJECT, lastReg));
            return;
        }

        if (classNameWithReturnValue.startsWith("L") || classNameWithReturnValue.startsWith("[")) {
            belnodor.R.f.a();
            if (belnodor.R.f.q(classNameWithReturnValue) && !ExclusionList.getInstance().isExcluded(belnodor.N.e.b(classNameWithReturnValue))) {
                String genricReturnType = classNameWithReturnValue;
                if (classNameReplacer != null) {
                    belnodor.R.e replClassImpl = belnodor.R.f.a().a(classNameReplacer);
                    if (replClassImpl == null) {
                        if (!ExclusionList.getInstance().isExcluded(belnodor.N.e.b(classNameReplacer))) {
                            // An unknown replacer is used only if it is not excluded. A known
                            // replacer is used only when f() is false and it has a (Context)
                            // constructor.
                            genricReturnType = classNameReplacer;
                        }
                    } else if (replClassImpl.f() || replClassImpl.b(classNameReplacer + "-><init>(Landroid/content/Context;)V") == null) {
                        // replacer class is not valid
                    } else {
                        genricReturnType = classNameReplacer;
                    }
                }
                // The new instance must stay unused until its <init> call below. Each
                // MOVE_RESULT_OBJECT must immediately follow its invoke.
                addInstruction(L.a(k.NEW_INSTANCE, lastReg, new g(genricReturnType)));
                addInstruction(L.a(k.INVOKE_STATIC, lastReg, 0, 1, 2, 3, 4, new e("Lcom/safedk/android/SafeDK;", "getInstance", null, "Lcom/safedk/android/SafeDK;")));
                addInstruction(L.a(k.MOVE_RESULT_OBJECT, lastReg + 1));
                addInstruction(L.a(k.INVOKE_VIRTUAL, lastReg + 1, lastReg + 1, 1, 2, 3, 4, new e("Lcom/safedk/android/SafeDK;", "getApplicationContext", null, "Landroid/content/Context;")));
                addInstruction(L.a(k.MOVE_RESULT_OBJECT, lastReg + 1));
                addInstruction(L.a(k.INVOKE_DIRECT, lastReg + 2, 0, 1, 2, 3, 4, new e(genricReturnType, "<init>", Arrays.asList("Landroid/content/Context;"), "V")));
                addInstruction(L.a(k.RETURN_OBJECT, lastReg));
                return;
            }

            belnodor.R.e retTypeInfo = belnodor.R.f.a().a(belnodor.N.e.a(classNameWithReturnValue));
            if (retTypeInfo == null || !retTypeInfo.c()) {
                // The replacer is used only when it is assignable to the declared return type.
                if (classNameReplacer != null && ClassInstrumentor.isAssignable(belnodor.N.e.b(classNameWithReturnValue), belnodor.N.e.b(classNameReplacer))) {
                    classNameWithReturnValue = classNameReplacer;
                }
                addInstruction(L.a(k.CONST_STRING, 0, new f(classNameWithReturnValue)));
                addInstruction(L.a(k.INVOKE_STATIC, 1, 0, 1, 2, 3, 4, new e("Lcom/safedk/android/internal/DexBridge;", "generateEmptyObject", Collections.singletonList("Ljava/lang/String;"), "Ljava/lang/Object;")));
                addInstruction(L.a(k.MOVE_RESULT_OBJECT, 0));
                addInstruction(L.a(k.CHECK_CAST, 0, new g(classNameWithReturnValue)));
                addInstruction(L.a(k.RETURN_OBJECT, 0));
            } else {
                addInstruction(L.a(k.CONST_4, 0, 0));
                addInstruction(L.a(k.RETURN_OBJECT, 0));
            }
        } else if (classNameWithReturnValue.equals("V")) {
            addInstruction(L.a(k.RETURN_VOID));
        } else if (belnodor.E.a_2.a(classNameWithReturnValue)) {
            // A wide zero fills the register pair v0/v1 for RETURN_WIDE.
            addInstruction(L.c(k.CONST_WIDE_16, lastReg, 0));
            addInstruction(L.a(k.RETURN_WIDE, lastReg));
        } else {
            // A 4-bit zero serves as 0 or false for the remaining primitive types.
            addInstruction(L.a(k.CONST_4, lastReg, 0));
            addInstruction(L.a(k.RETURN, lastReg));
        }
    }

    public final void addOnMeasureStub(int debugOff) {
        beginPendingBlock();
        addInstruction(L.a(k.CONST_4, 0, 0));
        // Calls setMeasuredDimension(0, 0) on v1 with v0 as both arguments. The guarding IF_NEZ
        // also tests v0.
        addInstruction(L.a(k.INVOKE_VIRTUAL, 3, 1, 0, 0, 0, 0,
                new e(classInfo.a(), "setMeasuredDimension", Arrays.asList("I", "I"), "V")));
        addInstruction(L.a(k.RETURN_VOID));
        endPendingBlock(0);
    }

    public final void addConstString(int i, String mu) {
        addInstruction(L.a(k.CONST_STRING, i, new f(mu)));
    }

    public final void addSortedMapField(int reg0, int reg1, belnodor.s.b field) {
        addInstruction(L.a(k.NEW_INSTANCE, 0, new g("Ljava/util/TreeMap;")));
        addInstruction(L.a(k.INVOKE_STATIC, 0, 0, 1, 2, 3, 4,
                new e("Ljava/util/Collections;", "reverseOrder", new ArrayList<>(),
                        "Ljava/util/Comparator;")));
        // MOVE_RESULT_OBJECT must directly follow the invoke. The comparator makes the map order
        // its keys in descending order.
        addInstruction(L.a(k.MOVE_RESULT_OBJECT, 1));
        addInstruction(L.a(k.INVOKE_DIRECT, 2, 0, 1, 2, 3, 4,
                new e("Ljava/util/TreeMap;", "<init>", Arrays.asList("Ljava/util/Comparator;"), "V")));
        addInstruction(L.a(k.SPUT_OBJECT, 0, field));
    }

    public final void addMapPut(belnodor.s.b field, String arg1, String arg2) {
        addInstruction(L.a(k.SGET_OBJECT, 0, field));
        addInstruction(L.a(k.CONST_STRING, 1, new f(arg1)));
        addInstruction(L.a(k.CONST_STRING, 2, new f(arg2)));
        // The previous value returned by put is not moved out, so it is discarded.
        addInstruction(L.a(k.INVOKE_VIRTUAL, 3, 0, 1, 2, 3, 4,
                new e(field.b(), "put", Arrays.asList("Ljava/lang/Object;", "Ljava/lang/Object;"), "Ljava/lang/Object;")));
    }

    public final void addRotatedInstructions(Iterable<belnodor.q.f> instructions, int amt) {
        List<belnodor.q.f> list = new ArrayList<>();
        int index = 0;
        for (belnodor.q.f instruction : instructions) {
            if (index >= 0) {
                list.add(instruction);
            }
            ++index;
        }
        List<belnodor.q.f> rotate = ClassInstrumentor.rotateInstructions(list, amt);
        // Appends straight to the main list, bypassing any open block.
        this.instructions.addAll(rotate);
    }
}
