package com.safedk.appwrapper.dexInstrumentors;

/**
 * What kind of member a weaving record is about; a partial one carries the class it names.
 */
public final class MemberKind {
    public static final MemberKind CTOR = new MemberKind("CTOR");
    public static final MemberKind METHOD = new MemberKind("METHOD");
    public static final MemberKind PARAMNOTNULL = new MemberKind("PARAMNOTNULL");
    public static final MemberKind PARTIAL = new MemberKind("PARTIAL");

    private final String name;

    private MemberKind(String name) {
        this.name = name;
    }

    public MemberKind withName(String className) {
        return new MemberKind(name + ":" + className);
    }

    @Override
    public String toString() {
        return name;
    }
}
