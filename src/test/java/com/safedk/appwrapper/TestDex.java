/*
 * Static helpers build immutable dexlib2 class and method definitions and write them out as dex
 * files for the wrapper tests. cls and method fill in public access and leave interfaces, source
 * file and annotations out. returnsString, calls and init produce tiny method bodies of two
 * instructions each. exampleApp writes the fixed app that WrapJobTest wraps, and main writes that
 * same app to the path given as its first argument.
 */
package com.safedk.appwrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction11x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Builds the small dex files the tests run on, with dexlib2's writer.
 */
public final class TestDex {
    /**
     * Every class made here gets this access flag; methods get it too unless a caller passes other
     * flags.
     */
    static final int PUBLIC = AccessFlags.PUBLIC.getValue();

    public static ClassDef cls(String type, String superType, Method... methods) {
        return cls(type, superType, Collections.<ImmutableField>emptyList(), methods);
    }

    public static ClassDef cls(String type, String superType, List<ImmutableField> fields, Method... methods) {
        // The class has no interfaces, source file or annotations; fields default to an empty list
        // in the shorter overload.
        return new ImmutableClassDef(type, PUBLIC, superType, null, null, null, fields, Arrays.asList(methods));
    }

    public static Method method(String type, String name, String returnType, int flags, int registers, Instruction... code) {
        // The method has no parameters and no annotations, and its body is the given instructions
        // with no try blocks or debug items.
        return new ImmutableMethod(type, name, null, returnType, flags, null, null,
                new ImmutableMethodImplementation(registers, Arrays.asList(code), null, null));
    }

    /** A method returning the string s. */
    public static Method returnsString(String type, String name, String s) {
        // One register: const-string puts s in v0 and return-object returns v0.
        return method(type, name, "Ljava/lang/String;", PUBLIC, 1,
                new ImmutableInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(s)),
                new ImmutableInstruction11x(Opcode.RETURN_OBJECT, 0));
    }

    /** A void method calling the given method of its own class. */
    public static Method calls(String type, String name, String calledClass, String calledName) {
        // With one register and no parameters, v0 is the receiver this, so invoke-virtual passes
        // this as the single argument to calledClass->calledName()V.
        return method(type, name, "V", PUBLIC, 1,
                new ImmutableInstruction35c(Opcode.INVOKE_VIRTUAL, 1, 0, 0, 0, 0, 0,
                        new ImmutableMethodReference(calledClass, calledName, null, "V")),
                new ImmutableInstruction10x(Opcode.RETURN_VOID));
    }

    public static Method init(String type, String superType) {
        // The constructor's body is the usual call of the superclass <init> on this (v0), then
        // return-void.
        return method(type, "<init>", "V", PUBLIC | AccessFlags.CONSTRUCTOR.getValue(), 1,
                new ImmutableInstruction35c(Opcode.INVOKE_DIRECT, 1, 0, 0, 0, 0, 0,
                        new ImmutableMethodReference(superType, "<init>", null, "V")),
                new ImmutableInstruction10x(Opcode.RETURN_VOID));
    }

    /**
     * An app with the SDK mapping class, the config class, an SDK's view class, the app's subclass of
     * it, its main activity and its application class. Run as a program it writes that app to the
     * given path.
     */
    public static File exampleApp(File file) throws IOException {
        String mapping = "Lcom/safedk/android/utils/SdksMapping;";
        String conf = "Lcom/safedk/android/utils/Config;";
        // SdksMapping gets an empty static initializer, and Config.getSdkKey returns "old-key";
        // WrapJobTest expects the wrapper to rewrite both. Ad extends View, MyAd extends Ad and
        // calls Ad.load, and Main and App carry the onCreate methods the manifest points at.
        return write(file,
                cls(mapping, "Ljava/lang/Object;", method(mapping, "<clinit>", "V",
                        AccessFlags.STATIC.getValue() | AccessFlags.CONSTRUCTOR.getValue(), 0,
                        new ImmutableInstruction10x(Opcode.RETURN_VOID))),
                cls(conf, "Ljava/lang/Object;", returnsString(conf, "getSdkKey", "old-key")),
                cls("Lcom/foo/sdk/Ad;", "Landroid/view/View;", init("Lcom/foo/sdk/Ad;", "Landroid/view/View;")),
                cls("Lcom/app/MyAd;", "Lcom/foo/sdk/Ad;", calls("Lcom/app/MyAd;", "show", "Lcom/foo/sdk/Ad;", "load")),
                cls("Lcom/app/Main;", "Landroid/app/Activity;", returnsString("Lcom/app/Main;", "onCreate", "x")),
                cls("Lcom/app/App;", "Landroid/app/Application;", method("Lcom/app/App;", "onCreate", "V", PUBLIC, 0,
                        new ImmutableInstruction10x(Opcode.RETURN_VOID))));
    }

    public static void main(String[] args) throws IOException {
        exampleApp(new File(args[0]));
    }

    public static File write(File file, ClassDef... classes) throws IOException {
        // The classes are copied into an ArrayList and written with the default opcodes; the given
        // file is returned for chaining.
        DexFileFactory.writeDexFile(file.getPath(), new ImmutableDexFile(Opcodes.getDefault(), new ArrayList<>(Arrays.asList(classes))));
        return file;
    }
}
