package belnodor.filters;

public abstract class Alignment {
    private static boolean enabled = true;

    // Rounds up to the next multiple of four; the second argument is not used
    public static int alignUp(int i, int alignment) {
        // Parsed as (i + 3) & ~3, e.g. 5 gives 8 and 8 stays 8.
        return i + 3 & ~3;
    }

}
