/*
 * Holds compile-time build constants: a development probe switch and the release version string.
 */
package dev.braritec.rpg.internal;

public final class BuildFeatures {
    public static final boolean DEVELOPMENT_PROBES = false;
    public static final String VERSION = "1.0.0-rc.15";
    private BuildFeatures() {}
}
