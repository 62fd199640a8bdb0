package belnodor.registry;

import java.util.ArrayList;

/**
 * The input files of a run, in classpath order.
 */
public final class FileCollection extends ArrayList {
    private static final long serialVersionUID = 1L;
}
