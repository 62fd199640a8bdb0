/*
 * Translates class and method signatures from their original names to the names given in a
 * ProGuard-style mapping file, or looks them up in a Properties overrides file instead. The single
 * instance reads its configuration once, when it is created. parseMappingFile must then be called
 * for the mapping to be loaded, and resolve answers from whichever source was filled. While it
 * parses, it also reports renamed SDK packages to SdkResolver and renamed classes to SdkPackages.
 */
package com.safedk.appwrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import belnodor.manifest.SdkPackages;
import belnodor.sdks.SdkResolver;
import belnodor.util.SignatureUtils;

/**
 * Proguard Mapping (and overrides) parser
 */
public final class ProguardMapper {
    private static ProguardMapper instance;
    /**
     * Loaded only when an overrides path is configured and no mapping path is. Otherwise it stays
     * null and resolve falls through to mappings.
     */
    private Properties overrides = null;
    private String mappingPath;
    /**
     * Stays null until parseMappingFile runs with a mapping path. Class entries map the original
     * descriptor to the new one. Method entries map "class->name(params)" to "newclass->newname";
     * the key keeps the parameters in their original names and has no return type.
     */
    private Map mappings = null;


    private ProguardMapper() {
        String overridesFilePath = DexProcessorConfig.getInstance().getProperty("proguard_overrides");
        mappingPath = DexProcessorConfig.getInstance().getProperty("proguard_mapping_path");
        boolean isOverridesEmpty = overridesFilePath == null || overridesFilePath.isEmpty();
        boolean isMappingEmpty = mappingPath == null || mappingPath.isEmpty();

        if (isOverridesEmpty && isMappingEmpty) {
            return;
        }

        // When both paths are set, the mappingPath stored above wins and overrides stays null.
        if(!isOverridesEmpty && !isMappingEmpty){
            DexProcessor.logger.debug("Warning!: Both a proguard's overrides and a mapping file supplied; only taking the mapping file.\n");
            return;
        }
        // Only a mapping path was given: nothing is read here, and the file is parsed later by
        // parseMappingFile.
        if(isOverridesEmpty){
            return;
        }

        //read the overrides file as Properties class
        overrides = new Properties();
        File file = new File(overridesFilePath);
        try (FileInputStream fileInput = new FileInputStream(file)) {
            overrides.load(fileInput);

        } catch (FileNotFoundException e) {
            // A missing or unreadable file leaves overrides empty but non-null. resolve then
            // returns null for every key and never looks at mappings.
            DexProcessor.logger.debug("Could not read proguard overrides");

        } catch (IOException e) {
            DexProcessor.logger.debug("Could not read proguard overrides");
        }

    }

    /**
     * Created on first use. reset() drops the instance, so the next call reads DexProcessorConfig again.
     */
    public static ProguardMapper getInstance() {
        if (instance == null) {
            instance = new ProguardMapper();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }
    /**
     * Parse the mapping file into a map
     */
    public void parseMappingFile() {
        // Also taken when only overrides were configured, so mappings stays null.
        if (mappingPath == null || mappingPath.isEmpty()) {
            return;
        }
        long parseStartTime = System.currentTimeMillis();
        BufferedReader reader = null;
        FileReader fileReader = null;
        String currentLine = null;

        String fromClass = null;
        String toClass = null;
        String proguardMappingFile = DexProcessorConfig.getInstance().getProperty("proguard_mapping_path");

        SdkResolver resolver = SdkResolver.getInstance();
        // Each call starts a fresh map, which drops earlier entries, including full signatures
        // cached by resolve.
        mappings = new HashMap();

        try {
            fileReader = new FileReader(new File(proguardMappingFile));
            reader = new BufferedReader(fileReader);

            while ((currentLine = reader.readLine()) != null) {


                if (currentLine.trim().startsWith("#")) {
                    continue; // comment line
                }

                // An unindented line starts a class, like "com.x.Foo -> a.b:". The indented lines
                // below it are that class's members and rely on the fromClass and toClass set
                // here.
                if (!currentLine.startsWith("\t") && !currentLine.startsWith(" ")) {
                    String[] fromToParts = currentLine.split(" -> ");
                    String fromSdkPackage = resolver.getSdkPackage(fromToParts[0]);
                    String toSdkPackage = resolver.getSdkPackage(fromToParts[1]);

                    fromClass = fromToParts[0];
                    // The trailing colon ends a class line, so it is cut from toClass.
                    // fromToParts[1] still has it when passed to the resolver and in the split
                    // below.
                    toClass = fromToParts[1].replace(":", "");

                    // get default package names
                    if (!fromSdkPackage.isEmpty() && !fromToParts[0].equals(fromToParts[1])) {
                        // A new name with fewer parts than the SDK package has no package of
                        // that depth to take.
                        if (toSdkPackage.isEmpty() && fromToParts[1].split("\\.").length >= fromSdkPackage.split("\\.").length) {
                            // Example: SDK package "com.vendor.sdk" (3 parts) and new name
                            // "a.b.c.d:" give default package "a.b.c", registered as "a.b.c." for
                            // that SDK. This runs only when the class was renamed and its new name
                            // is not itself in a known SDK package.
                            String[] sdkPackageParts = fromSdkPackage.split("\\.");
                            String[] toParts = fromToParts[1].split("\\.");
                            String defaultPackage = toParts[0];
                            for (int i = 1; i < sdkPackageParts.length; i++) {
                                defaultPackage += "." + toParts[i];
                            }

                            resolver.addObfuscatedPackage(fromSdkPackage, defaultPackage + ".");
                        }
                    }

                    mappings.put(SignatureUtils.toDescriptor(fromClass), SignatureUtils.toDescriptor(toClass));

                    // save the sdks mapping
                    SdkPackages.updateNames(fromClass, toClass);
                } else {
                    // Indented lines without "(" (fields) add nothing.
                    if (currentLine.contains("(")) {  // this is mapping of a method. Add to mappings.
                        String[] fromToParts = currentLine.split(" -> ");

                        // Token 0 is the return type and token 1 is "name(params)". For example,
                        // "void load(java.lang.String,int...)" gives the name "load" and the
                        // params "java.lang.String" and "int...".
                        String[] tokens = fromToParts[0].trim().split(" ");
                        String fromMethod = tokens[1];
                        String[] fromMethodParts = fromMethod.split("\\(");
                        String fromName = fromMethodParts[0];
                        // optimization -  obfuscated name is the same as the real name, so we can skip mapping
                        if(fromName.equals(fromToParts[1])){
                            continue;
                        }
                        String[] fromParams = fromMethodParts[1].replace(")", "").split(",");
                        String toName = fromToParts[1];

                        // The key is the original class descriptor, "->", the name, and then the
                        // descriptor of each parameter in parentheses. The value has no parameter
                        // list; resolve appends one on demand.
                        String oldObfuscation = SignatureUtils.toDescriptor(fromClass) + "->" + fromName + "(";
                        String newObfuscation = SignatureUtils.toDescriptor(toClass) + "->" + toName;
                        for (String fromParam : fromParams) {
                            boolean isVarArg = false;
                            if (fromParam.endsWith("...")) {
                                fromParam = fromParam.substring(0, fromParam.length() - 3);
                                isVarArg = true;
                            }
                            String paramClassName = SignatureUtils.toDescriptor(fromParam);

                            if (isVarArg) {
                                // A vararg such as "int..." becomes an array: "[" followed by the
                                // descriptor of "int".
                                paramClassName = "[" + paramClassName;
                            }

                            oldObfuscation = oldObfuscation + paramClassName;
                        }

                        oldObfuscation = oldObfuscation + ")";

                        // Overloads get separate keys, because the parameters are part of the key.
                        mappings.put(oldObfuscation, newObfuscation);
                    }
                }

            }

        } catch (FileNotFoundException e) {
            // parsing stops; the mappings read so far are kept
            DexProcessor.logger.warn("Could not read proguard mapping: " + e);
        } catch (IOException e) {
            // parsing stops; the mappings read so far are kept
            DexProcessor.logger.warn("Could not read proguard mapping: " + e);
        } catch (Throwable e) {
            // parsing stops; the mappings read so far are kept
            DexProcessor.logger.warn("Could not parse proguard mapping line " + currentLine + ": " + e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // closing errors are ignored
            }
        }

        // Logged even when parsing stopped early on an error.
        DexProcessor.logger.debug("parseProguardMappingFile took " + (System.currentTimeMillis() - parseStartTime) + " ms");

    }

    /**
     * Resolve Proguard mapping for class/method
     *
     * @param method Method to resolve
     * @return null if could not be resolved as proguard mapping.
     *         Resolved value string otherwise.
     *         Caution: for override settings, overridden method's empty string values will return null!
     */
    public String resolve(String method) {
        if (overrides == null && mappings == null) {
            return null;
        }

        // Once overrides are loaded, they alone answer and mappings is never consulted.
        if (overrides != null) {
            String value = overrides.getProperty(method);
            if (value != null && value.isEmpty()) {
                // Proguard overrides should be ignored for this method.
                return null;
            } else {
                return value;
            }
        } 

        if (method.contains("(")) {
            String value = (String) mappings.get(method);
            if (value != null) {
                return value;
            } else {
                // Stored keys have no return type, so a full signature like
                // "Lcom/x/Foo;->load(I)V" misses and is cut at the first ")" to
                // "Lcom/x/Foo;->load(I)". If that maps to "La/b;->c", the result is "La/b;->c",
                // then each parameter type mapped through mappings in parentheses, then the mapped
                // return type.
                String methodKey = method.split("\\)")[0] + ")";
                String mappedMethod = (String) mappings.get(methodKey);
                if (mappedMethod != null) {

                    String paramObfuscation = "(";
                    for (String p : SignatureUtils.getParameterTypes(method)) {
                        paramObfuscation += SignatureUtils.mapType(p, mappings);
                    }
                    paramObfuscation += ")";
                    String obfuscation = mappedMethod + paramObfuscation + SignatureUtils.mapType(method.split("\\)")[1], mappings);
                    // Cached under the full signature, so the next lookup of the same method hits
                    // directly.
                    mappings.put(method, obfuscation);
                    return obfuscation;
                } else {
                    return null;
                }
            }
        }

        // Keys without "(" are class descriptors and are looked up as they stand.
        return (String) mappings.get(method);
    }

}
