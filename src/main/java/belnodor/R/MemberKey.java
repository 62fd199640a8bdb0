/*
 * Value key made of an int flags word and a name; two keys are equal when both parts match, and
 * hashCode uses the concatenated string name + flags, for example "run" with flags 1 hashes
 * "run1". A null name hashes to 0.
 */
package belnodor.R;

public final class MemberKey {
    private int flags;
    private String name;

    public MemberKey(int flags, String name) {
        this.flags = flags;
        this.name = name;
    }

    public final int getFlags() {
        return flags;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof MemberKey)) {
            System.out.println("return false");
            return false;
        }
        MemberKey object = (MemberKey) o;

        return flags == object.flags && name.equals(object.name);
    }

    @Override
    public final int hashCode() {
        if (name == null) {
            return 0;
        }
        return (name + flags).hashCode();
    }
}
