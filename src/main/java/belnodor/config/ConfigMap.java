/*
 * Raw HashMap subtype that adds only a fixed serialVersionUID.
 */
package belnodor.config;

import java.util.HashMap;

public final class ConfigMap extends HashMap
{
    private static final long serialVersionUID = 1L;
}
