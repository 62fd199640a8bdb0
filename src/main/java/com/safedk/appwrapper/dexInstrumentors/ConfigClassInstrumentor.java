/*
 * Rebuilds a class definition with some methods rewritten or dropped, and keeps its fields and
 * methods in their original order. Methods named getSdkKey, and with viaUUID also extractUrlPrefix
 * and getDefaultConfig, get a body that returns a configured string. When the property is absent,
 * the method is left unchanged. Every other method carrying the Api annotation is kept, stripped
 * or renamed according to its "premium" and "name" elements and isPremium. withBody records each
 * method whose body it replaces with MethodHelper.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;

import com.safedk.appwrapper.DexProcessorConfig;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.value.BooleanEncodedValue;
import org.jf.dexlib2.iface.value.StringEncodedValue;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

public final class ConfigClassInstrumentor extends ClassInstrumentor {

    private ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;

    private ClassDef classDef;

    public ConfigClassInstrumentor(ClassDef classDef) {
        this.classDef = classDef;
    }

    public ClassDef instrument(boolean viaUUID, boolean isPremium) {
        List<Method> filteredMethods = new ArrayList<>();
        for (Method method : classDef.getMethods()) {

            if (viaUUID) {
                if (method.getName().equals("extractUrlPrefix")) {
                    DexProcessorConfig config = DexProcessorConfig.getInstance();
                    String url = config.getProperty("server_url");
                    ImmutableMethodImplementation strippedBody = null;
                    // If server_url is unset, strippedBody stays null and withBody returns the
                    // method untouched.
                    if (url != null) {
                        MethodBodyBuilder builder = new MethodBodyBuilder(classDef);
                        // The body is "const-string v0, <url>; return-object v0", so the method
                        // declares 1 register.
                        builder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(url)));
                        builder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
                        strippedBody = new ImmutableMethodImplementation(1, builder.getInstructions(), null, null);
                    }
                    method = withBody(method, strippedBody);
                    filteredMethods.add(method);
                    // Replaced methods skip the annotation check below, so they are never stripped
                    // or renamed.
                    continue;
                }

                if (method.getName().equals("getDefaultConfig")) {
                    DexProcessorConfig config = DexProcessorConfig.getInstance();
                    String prefix = config.getProperty("config_prefix");
                    ImmutableMethodImplementation strippedBody = null;
                    if (prefix != null) {
                        MethodBodyBuilder builder = new MethodBodyBuilder(classDef);
                        builder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(prefix)));
                        builder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
                        strippedBody = new ImmutableMethodImplementation(1, builder.getInstructions(), null, null);
                    }
                    method = withBody(method, strippedBody);
                    filteredMethods.add(method);
                    continue;
                }
            }

            // Checked whether or not viaUUID is set.
            if (method.getName().equals("getSdkKey")) {
                DexProcessorConfig config = DexProcessorConfig.getInstance();
                String sdkKey = config.getProperty("max_sdk_key");
                ImmutableMethodImplementation strippedBody = null;
                if (sdkKey != null) {
                    MethodBodyBuilder builder = new MethodBodyBuilder(classDef);
                    builder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(sdkKey)));
                    builder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
                    strippedBody = new ImmutableMethodImplementation(1, builder.getInstructions(), null, null);
                }
                method = withBody(method, strippedBody);
                filteredMethods.add(method);
                continue;
            }


            boolean stripMethod = false;



            // Only the Api annotation matters; once stripMethod is set, no later element clears
            // it.
            for (Annotation annotation : method.getAnnotations()) {
                if (!annotation.getType().equals("Lcom/safedk/android/utils/annotations/Api;")) {
                    continue;
                }

                for (AnnotationElement element : annotation.getElements()) {
                    if (element.getName().equals("premium")) {
                        // Non-short-circuit AND of two booleans: premium=true with isPremium=true
                        // strips the method, and every other combination keeps it.
                        if (((BooleanEncodedValue) element.getValue()).getValue() & isPremium) {
                            stripMethod = true;
                        }
                    }

                    if (element.getName().equals("name")) {
                        // A non-premium build drops a method with a "name" element. A premium
                        // build renames it and keeps the annotations and body. If premium=true is
                        // also present, the premium build strips it anyway.
                        if (!isPremium) {
                            stripMethod = true;
                        } else {
                            // rename the method to the annotated name
                            String name = ((StringEncodedValue) element.getValue()).getValue();
                            method = new ImmutableMethod(method.getDefiningClass(), name, method.getParameters(), method.getReturnType(), method.getAccessFlags(), method.getAnnotations(),
                                    method.getHiddenApiRestrictions(), method.getImplementation());
                        }
                    }
                }
            }

            if (!stripMethod) {
                filteredMethods.add(method);
            }
        }
        // Fields pass through as they are. The method list holds the kept, replaced and renamed
        // methods in their original order.
        return new ImmutableClassDef(
                classDef.getType(), classDef.getAccessFlags(), classDef.getSuperclass(), classDef.getInterfaces(), classDef.getSourceFile(), classDef.getAnnotations(),
                classDef.getFields(), filteredMethods
        );
    }


    /**
     * A null body means no replacement, so nothing is recorded. Otherwise the original method is
     * recorded before the copy with the new body is built.
     */
    private static Method withBody(Method method, MethodImplementation body) {
        if (body == null) {
            return method;
        }
        MethodHelper.recordReplacedMethod(method);
        return new ImmutableMethod(
                method.getDefiningClass(), method.getName(), method.getParameters(), method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), method.getHiddenApiRestrictions(),
                body
        );
    }
}
