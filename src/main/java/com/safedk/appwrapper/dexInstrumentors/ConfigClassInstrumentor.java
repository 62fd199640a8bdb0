package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.safedk.appwrapper.AppConfig;
import belnodor.w.L;

/**
 * Rewrites the config class. Some getters are made to return configured strings, and methods
 * carrying the Api annotation are dropped or renamed depending on the build type.
 */
public final class ConfigClassInstrumentor extends ClassInstrumentor {

    private L state = L.a;

    private belnodor.o.c classDef;

    public ConfigClassInstrumentor(belnodor.o.c classDef) {
        this.classDef = classDef;
    }

    /**
     * Builds a new class definition from classDef; the methods are copied into a filtered list.
     */
    public belnodor.o.c instrument(boolean viaUUID, boolean isPremium) {
        List<belnodor.o.g> filteredMethods = new ArrayList<>();
        for (belnodor.o.g method : (Iterable<belnodor.o.g>) classDef.l()) {

            // The URL and config-prefix getters are replaced only for viaUUID. The SDK-key getter
            // below is replaced in every build.
            if (viaUUID) {
                if (method.n_().equals("extractUrlPrefix")) {
                    AppConfig config = AppConfig.getInstance();
                    String url = config.getProperty("server_url");
                    belnodor.u.n strippedBody = null;
                    // If the property is missing, the body stays null and withBody keeps the
                    // original method, which is still added.
                    if (url != null) {
                        MethodBodyBuilder builder = new MethodBodyBuilder(classDef);
                        builder.addInstruction(L.a(belnodor.a.k.CONST_STRING, 0, new belnodor.x.f(url)));
                        builder.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, 0));
                        // Register count 1: the body only loads the constant into v0 and returns
                        // it.
                        strippedBody = new belnodor.u.n(1, builder.getInstructions(), null, null);
                    }
                    method = withBody(method, strippedBody);
                    filteredMethods.add(method);
                    continue;
                }

                if (method.n_().equals("getDefaultConfig")) {
                    AppConfig config = AppConfig.getInstance();
                    String prefix = config.getProperty("config_prefix");
                    belnodor.u.n strippedBody = null;
                    if (prefix != null) {
                        MethodBodyBuilder builder = new MethodBodyBuilder(classDef);
                        builder.addInstruction(L.a(belnodor.a.k.CONST_STRING, 0, new belnodor.x.f(prefix)));
                        builder.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, 0));
                        strippedBody = new belnodor.u.n(1, builder.getInstructions(), null, null);
                    }
                    method = withBody(method, strippedBody);
                    filteredMethods.add(method);
                    continue;
                }
            }

            if (method.n_().equals("getSdkKey")) {
                AppConfig config = AppConfig.getInstance();
                String sdkKey = config.getProperty("max_sdk_key");
                belnodor.u.n strippedBody = null;
                if (sdkKey != null) {
                    MethodBodyBuilder builder = new MethodBodyBuilder(classDef);
                    builder.addInstruction(L.a(belnodor.a.k.CONST_STRING, 0, new belnodor.x.f(sdkKey)));
                    builder.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, 0));
                    strippedBody = new belnodor.u.n(1, builder.getInstructions(), null, null);
                }
                method = withBody(method, strippedBody);
                filteredMethods.add(method);
                continue;
            }


            boolean stripMethod = false;



            // Only the Api annotation is inspected; methods without it are always kept.
            for (belnodor.o.a_2 annotation : (Set<belnodor.o.a_2>) method.i()) {
                if (!annotation.b().equals("Lcom/safedk/android/utils/annotations/Api;")) {
                    continue;
                }

                for (belnodor.o.b element : (Set<belnodor.o.b>) annotation.c()) {
                    if (element.a().equals("premium")) {
                        // Stripped when the annotation's premium value is true and this is a
                        // premium build.
                        if (((belnodor.t.c) element.b()).b() & isPremium) {
                            stripMethod = true;
                        }
                    }

                    // A name element strips the method in non-premium builds and renames it in
                    // premium ones. If a premium element already set stripMethod, the method stays
                    // stripped.
                    if (element.a().equals("name")) {
                        if (!isPremium) {
                            stripMethod = true;
                        } else {
                            // rename the method to the annotated name
                            String name = ((belnodor.t.r) element.b()).b();
                            method = new belnodor.u.l(method.a(), name, method.e(), method.o_(), method.b(), method.i(),
                                    method.j(), method.k());
                        }
                    }
                }
            }

            if (!stripMethod) {
                filteredMethods.add(method);
            }
        }
        // Methods left out of filteredMethods do not appear in the returned class.
        belnodor.u.e result = new belnodor.u.e(
                classDef.a(), classDef.c(), classDef.b(), classDef.e(), classDef.d(), classDef.f(),
                classDef.i(), filteredMethods
        );
        return result;
    }


    /**
     * A null body means "no replacement". Only real replacements are recorded in MethodHelper.
     */
    private static belnodor.o.g withBody(belnodor.o.g method, belnodor.o.h body) {
        if (body == null) {
            return method;
        }
        MethodHelper.recordReplacedMethod(method);
        return new belnodor.u.l(
                method.a(), method.n_(), method.e(), method.o_(), method.b(), method.i(), method.j(),
                body
        );
    }
}
