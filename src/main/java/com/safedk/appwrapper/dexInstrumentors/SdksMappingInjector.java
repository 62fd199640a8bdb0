/*
 * Produces a copy of a class definition whose direct methods come from a MethodIterable over this
 * injector. The static buildClinitBody is used there to generate a static initializer. That
 * initializer fills five TreeMap fields of SdksMapping from the SDKs known to SdkResolver. The
 * body is rebuilt from the resolver on each call, so it reflects the resolver's state at that
 * moment.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Set;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;

import belnodor.sdks.SdkInfo;
import belnodor.sdks.SdkResolver;

public final class SdksMappingInjector {

    ClassDef classDef;

    public SdksMappingInjector(ClassDef classDef) {
        this.classDef = classDef;
    }

    /**
     * Static and instance fields and virtual methods are passed through. Only the direct methods
     * are supplied through this injector, which keeps classDef for them.
     */
    public final ClassDef withClinitMethods() {
        return new ImmutableClassDef(
                classDef.getType(), classDef.getAccessFlags(), classDef.getSuperclass(), classDef.getInterfaces(), classDef.getSourceFile(), classDef.getAnnotations(),
                classDef.getStaticFields(), classDef.getInstanceFields(),
                new MethodIterable(this),
                classDef.getVirtualMethods()
        );
    }


    /**
     * Builds a static initializer that fills the SdksMapping maps with the resolved SDKs.
     */
    static MethodImplementation buildClinitBody() {
        MethodBodyBuilder builder = new MethodBodyBuilder(null);


        ImmutableFieldReference field_sdkPackageToName = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackageToName", "Ljava/util/TreeMap;");
        ImmutableFieldReference field_sdkPackageToUUID = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackageToUUID", "Ljava/util/TreeMap;");
        ImmutableFieldReference field_sdkPackages = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackages", "Ljava/util/TreeMap;");
        ImmutableFieldReference field_sdkPackageUUIDToVersion = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackageUUIDToVersion", "Ljava/util/TreeMap;");
        ImmutableFieldReference field_sdkAdaptersUUID = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkAdaptersUUID", "Ljava/util/TreeMap;");

        // All five map fields are handled first, each with registers 0 and 1, before any addMapPut
        // below.
        builder.addSortedMapField(0, 1, field_sdkPackageToName);
        builder.addSortedMapField(0, 1, field_sdkPackageToUUID);
        builder.addSortedMapField(0, 1, field_sdkPackages);
        builder.addSortedMapField(0, 1, field_sdkPackageUUIDToVersion);
        builder.addSortedMapField(0, 1, field_sdkAdaptersUUID);


        SdkResolver resolver = SdkResolver.getInstance();
        ArrayList<String> names = resolver.getSdkPackages();

        // Entries follow the order of getSdkPackages. An SDK is written only if it is enabled,
        // valid and included.
        for(String name:names){
            SdkInfo sdk = resolver.getSdk(name);
            if(sdk.isEnabled() && sdk.isValid() && sdk.isIncluded()){
                builder.addMapPut(field_sdkPackageToName,name,sdk.getName());

                for(String pkg: (Set<String>) sdk.getPackages()){
                    builder.addMapPut(field_sdkPackages,pkg,name);
                }
                builder.addMapPut(field_sdkPackageToUUID,name,sdk.getUuid());


                builder.addMapPut(field_sdkPackages,name,name);
                // Adapter and version entries are written only for non-null, non-empty values;
                // both are keyed or valued by the SDK's UUID.
                if(sdk.getAdapterId()!=null && sdk.getAdapterId().length()>0){
                    builder.addMapPut(field_sdkAdaptersUUID,sdk.getAdapterId(),sdk.getUuid());
                }
                if(sdk.getVersion()!=null && sdk.getVersion().length()>0){
                    builder.addMapPut(field_sdkPackageUUIDToVersion,sdk.getUuid(),sdk.getVersion());
                }

            }
        }

        builder.addDefaultReturn("V");
        // Declares 3 registers, with no try blocks and no debug items (the two nulls).
        return new ImmutableMethodImplementation(
                3, builder.getInstructions(),
                null, null
        );
    }

}
