/*
 * Reads dex files and feeds each class they hold into two shared singletons, the package registry
 * and the class hierarchy. toExistingFiles narrows path strings to files that exist, and
 * collectClasses then loads each file with dexlib2 and splits its classes by whether the package
 * registry matches them to a configured package. Matched classes mark that package renamed and add
 * their class and method records to it; unmatched classes go into the hierarchy with all their
 * methods. collectClasses needs an instance made with the boolean constructor, which sets both
 * registry fields.
 */
package belnodor.manifest;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.safedk.appwrapper.DexProcessor;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import belnodor.analysis.MethodInfo;
import belnodor.analysis.MultiDexInfo;
import belnodor.util.SignatureUtils;
import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.registry.FileCollection;
import belnodor.registry.PackageRegistry;

public class JarScanner {

    private PackageRegistry renameRegistry;
    private ClassHierarchy classRegistry;

    /**
     * Keeps input order; a missing path is logged as a warning and skipped instead of failing, so
     * an empty or all-missing list gives an empty collection.
     */
    public FileCollection toExistingFiles(List<String> stringList) {

        FileCollection files = new FileCollection();
        for (String filename : stringList) {
            File tmpFile = new File(filename);
            if (!tmpFile.exists()) {
                DexProcessor.getLogger().warn("Ignoring " + filename + ": does not exists");
            } else {
                files.add(tmpFile);
            }
        }
        return files;
    }

    public void collectClasses(FileCollection files) throws IOException {
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            // An IOException from one file ends the scan, with classes from earlier files already
            // registered.
            for (ClassDef cls : DexFileFactory.loadDexFile(file.getAbsolutePath(), null)
                    .getClasses()) {

                // All registry keys below use these converted names, not the raw descriptors.
                String classname = SignatureUtils.descriptorToName(cls.getType());
                String supername = SignatureUtils.descriptorToName(cls.getSuperclass());
                Set<String> interfaces = new HashSet<String>();
                for (String extName :
                     cls.getInterfaces()) {
                    interfaces.add(SignatureUtils.descriptorToName(extName));
                }

                PackageRegistry outRegistry = PackageRegistry.getInstance();

                // An empty result means the class lies in no configured package and takes the else
                // branch.
                String packageToRename = outRegistry.findPackage(classname);
                if (!packageToRename.isEmpty()) {
                    outRegistry.setRenamed(packageToRename, true);
                    String logicalPackage = SignatureUtils.getPackageName(classname);
                    // Example: with matched package com/foo and class package com/foo/util the
                    // prefix holds, so nothing is stored; a package not starting with com/foo is
                    // recorded as the logical one.
                    if (!logicalPackage.startsWith(packageToRename)) {
                        outRegistry.setLogicalPackage(packageToRename, logicalPackage);
                    }
                    outRegistry.addClass(packageToRename, classname);
                    // Unlike the else branch, methods of these classes go to the package registry,
                    // not onto this ClassInfo.
                    classRegistry.addClass(new ClassInfo(classname, supername, interfaces, true, cls.getAccessFlags()));

                    for (Method method : cls.getMethods()) {

                        // Every method adds to the package count, including private ones that the
                        // filter below does not record.
                        renameRegistry.addMethodCount(packageToRename, 1);

                        if (AccessFlags.PUBLIC.isSet(method.getAccessFlags()) ||
                                AccessFlags.PROTECTED.isSet(method.getAccessFlags()) ||
                                method.getName().equals("<init>")) {

                            // Only methods visible to subclasses, and constructors, are recorded
                            renameRegistry.addMethod(packageToRename, new MethodInfo(classname,
                                    method.getName(), SignatureUtils.getMethodDescriptor(method),
                                    AccessFlags.FINAL.isSet(method.getAccessFlags()),
                                    packageToRename, method));
                        }
                    }
                } else {
                    // Non-relocated classes can still have overrides and access flags that matter!
                    ClassInfo classInfo;
                    // This exact class name gets a MultiDexInfo built from its access flags alone.
                    // Every other class keeps its name, superclass, interfaces and the false flag.
                    if (classname.equals("androidx/multidex/MultiDex")) {
                        classInfo = new MultiDexInfo(cls.getAccessFlags());
                    } else {
                        classInfo = new ClassInfo(classname, supername, interfaces, false, cls.getAccessFlags());
                    }
                    for (Method method : cls.getMethods()) {
                        // Every method is kept here, whatever its access, with an empty package
                        // string because the class is in no configured package.
                        classInfo.addMethod(new MethodInfo(classname, method.getName(),
                                SignatureUtils.getMethodDescriptor(method),
                                AccessFlags.FINAL.isSet(method.getAccessFlags()), "", method));
                    }
                    classRegistry.addClass(classInfo);
                }
            }
        }
    }

    public JarScanner() {
    }

    /**
     * Binds both registry fields to the singletons that collectClasses dereferences; the
     * no-argument constructor leaves them null.
     */
    public JarScanner(boolean fromConfig) {
        this();
        renameRegistry = PackageRegistry.getInstance();
        classRegistry = ClassHierarchy.getInstance();
    }
}
