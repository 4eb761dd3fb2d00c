/*
 * Initializes the encounter platform once and clears per-level spawn timestamps when the server
 * stops.
 */
package dev.braritec.rpg.spawn;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class SpecialEncounterService extends SpecialEncounterRuntime {
    private static boolean initialized;
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        FabricEncounterPlatform.initialize();
        ServerLifecycleEvents.SERVER_STOPPED.register(SpecialEncounterRuntime::clear);
    }
    private SpecialEncounterService() {}
}
