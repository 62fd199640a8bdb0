/*
 * Produces bridge class definitions from the special methods that SpecialsRegistry holds for each
 * input class, and rewrites each copied method body. collectMembers walks the classes, and
 * collectClassMembers emits one ClassDef per member key, with its methods supplied by a
 * MemberIterable. That iterable copies currentMember and currentOwner when it is built, so both
 * fields must be set before each construction. Its iterator later writes currentMethodName and
 * calls rewriteMethodBody for each method, so bodies are rewritten only when a bridge's methods
 * are iterated.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.DexProcessor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belnodor.builder.InstructionFactory;
import belnodor.dex.Opcode;
import belnodor.formats.ConstStringInstruction;
import belnodor.formats.InvokeInstruction;
import belnodor.immutable.ClassDef;
import belnodor.immutable.MethodBody;
import belnodor.immutablereference.MethodReference;
import belnodor.instruction.Instruction;
import belnodor.model.ClassSource;
import belnodor.model.MethodCode;
import belnodor.model.MethodSource;
import belnodor.reference.MethodIdentifier;
import belnodor.reference.StringValue;
import belnodor.registry.MethodRef;
import belnodor.registry.SpecialsRegistry;
import belnodor.util.SignatureUtils;

/**
 * Builds the bridge classes that hold the special methods registered for the given classes.
 */
public final class ClassTransformer {
    private Set classes;
    private boolean isSpecialsBridge = false;
    /**
     * MemberIterable copies currentMember and currentOwner when it is created, so each bridge
     * keeps the member and owner that collectClassMembers stored for it.
     */
    String currentMember = null;
    String currentOwner = null;
    /**
     * MemberIterable.iterator sets this to each method's signature just before that body is
     * rewritten, so afterwards it holds the signature of the last method handled.
     */
    String currentMethodName = null;
    
    public ClassTransformer(final Set classes) {
        this.isSpecialsBridge = false;
        this.currentMember = null;
        this.currentOwner = null;
        this.currentMethodName = null;
        this.classes = classes;
    }
    
    /**
     * Rebuilds a class definition from its parts and keeps its annotations. The slot that
     * collectClassMembers fills with generated methods gets the special annotations, converted by
     * SpecialsRegistry.
     */
    public static ClassSource copyClass(final ClassSource classSource) {
        final String name = classSource.getName();
        final int accessFlags = classSource.getAccessFlags();
        final String superName = classSource.getSuperName();
        final List interfaces = classSource.getInterfaces();
        final String sourceFile = classSource.getSourceFile();
        final Set fields = classSource.getFields();
        classSource.getName();
        final Iterable annotations = classSource.getAnnotations();
        final AnnotationList list = new AnnotationList((Iterable<?>)annotations);
        return new ClassDef(name, accessFlags, superName, interfaces, sourceFile, fields, list, classSource.getNestedClasses(), SpecialsRegistry.convertAnnotations(classSource.getSpecialAnnotations()), classSource.getEnclosingMethods());
    }
    
    public final Set collectMembers() {
        final Set<ClassDef> set = new HashSet<ClassDef>();
        final Iterator<ClassSource> iterator = this.classes.iterator();
        while (iterator.hasNext()) {
            set.addAll(this.collectClassMembers(iterator.next()));
        }
        return set;
    }
    
    private Set collectClassMembers(final ClassSource classSource) {
        final HashSet set = new HashSet<ClassDef>();
        final Map specialsFor = SpecialsRegistry.getInstance().getSpecialsFor(classSource);
        // A class with no registered specials contributes no bridge.
        if (specialsFor == null) {
            return (Set)set;
        }
        this.isSpecialsBridge = classSource.equals("Lcom/safedk/android/internal/special/SpecialsBridge;");
        // Each key names a member and maps to the set of MethodSource objects copied into that
        // member's bridge.
        for (final String currentMember : (Set<String>)specialsFor.keySet()) {
            // Both fields must hold this iteration's values before the MemberIterable below is
            // built, because it copies them at construction.
            this.currentMember = currentMember;
            this.currentOwner = SpecialsRegistry.ownerName(classSource);
            String bridgeOwner;
            if (this.isSpecialsBridge) {
                bridgeOwner = classSource.getName();
            }
            else {
                bridgeOwner = SignatureUtils.toBridgeOwner(classSource.getName(), currentMember);
            }
            String methodPrefix;
            if (this.isSpecialsBridge) {
                methodPrefix = "";
            }
            else {
                methodPrefix = SignatureUtils.methodPrefix(currentMember);
            }
            final int accessFlags = classSource.getAccessFlags();
            final String superName = classSource.getSuperName();
            final List interfaces = classSource.getInterfaces();
            final String sourceFile = methodPrefix + classSource.getSourceFile();
            final Set fields = classSource.getFields();
            final Iterable nestedClasses = classSource.getNestedClasses();
            classSource.getSpecialAnnotations();
            // The bridge keeps the source class's flags, superclass, interfaces, fields and nested
            // classes. It drops the annotations and takes its methods from the MemberIterable.
            set.add(new ClassDef(bridgeOwner, accessFlags, superName, interfaces, sourceFile, fields, null, nestedClasses, new MemberIterable(this, bridgeOwner, (Set)specialsFor.get(currentMember)), classSource.getEnclosingMethods()));
        }
        return (Set)set;
    }
    
    /**
     * MemberIterable sets shiftRegisters to true when a method's parameter slots, plus one for a
     * non-static method, equal its register count. In that case every instruction goes to
     * rewriteInstruction with a shift of 1, and the result has one extra register.
     */
    public static MethodCode rewriteMethodBody(final MethodCode code, final MethodSource method, final boolean shiftRegisters, final String member, final String ownerName, final String methodName) {
        final MethodBodyBuilder methodBodyBuilder = new MethodBodyBuilder(null);
        final InstructionFactory instance = InstructionFactory.INSTANCE;
        // With an empty member the prologue is a plain debug log such as "Special-Foo> bar".
        // Otherwise the log is tied to the member and reads "Partial-Foo> bar".
        if (member.isEmpty()) {
            methodBodyBuilder.addDebugLog("Wrapper-Special", "Special-" + ownerName + "> " + methodName);
        }
        else {
            methodBodyBuilder.addLogForClass(member, ownerName, "Partial-" + ownerName + "> " + methodName);
        }
        // This is the offset where the copied instructions begin: the prologue's count plus any
        // padding that alignToFourBytes adds. Try blocks and debug info are moved by it so they
        // still point at the same instructions.
        final int n = methodBodyBuilder.getInstructionCount() + methodBodyBuilder.alignToFourBytes();
        for (final Instruction instruction : (Iterable<Instruction>)code.getInstructions()) {
            if (instruction.getOpcode() == Opcode.CONST_STRING) {
                final ConstStringInstruction constString = (ConstStringInstruction)instruction;
                // A load of the empty string becomes a load of the member name into the same
                // register. Non-empty strings fall through and are copied.
                if (((StringValue)constString.getReference()).getValue().isEmpty()) {
                    methodBodyBuilder.addConstString(constString.getRegister(), member);
                    continue;
                }
            }
            // A static call named MethodWriter is replaced by a one-register invoke-virtual on the
            // MethodRef recorded for this method.
            if (instruction.getOpcode() == Opcode.INVOKE_STATIC && ((MethodIdentifier)((InvokeInstruction)instruction).getReference()).getName().equals("MethodWriter")) {
                final MethodRef methodRef = SpecialsRegistry.findMethodRef(method);
                if (methodRef != null) {
                    final int registerCount = code.getRegisterCount();
                    final int instructionCount = ClassInstrumentor.argumentSlots(method);
                    // Parameters occupy the highest registers, so registerCount minus
                    // argumentSlots is the first parameter register. For example, 6 registers and
                    // 2 slots give register 4.
                    final Instruction createInstruction = InstructionFactory.createInstruction(Opcode.INVOKE_VIRTUAL, 1, registerCount - instructionCount, 2, 3, 4, 5, new MethodReference(SignatureUtils.toDescriptor(methodRef.owner), methodRef.name, null, SignatureUtils.toDescriptor(methodRef.descriptor)));
                    methodBodyBuilder.addAllInstructions(ClassInstrumentor.rewriteInstruction(createInstruction, shiftRegisters ? 1 : 0));
                }
                else {
                    // Without a MethodRef the call is not copied at all, and only this debug line
                    // records it.
                    DexProcessor.getLogger().debug("cannot replace MethodWriter call");
                }
            }
            else {
                methodBodyBuilder.addAllInstructions(ClassInstrumentor.rewriteInstruction(instruction, shiftRegisters ? 1 : 0));
            }
        }
        return new MethodBody(code.getRegisterCount() + (shiftRegisters ? 1 : 0), methodBodyBuilder.getInstructions(), ClassInstrumentor.rewriteTries(code.getTryBlocks(), n), ClassInstrumentor.rewriteDebugInfo(code.getDebugInfo(), n));
    }
}
