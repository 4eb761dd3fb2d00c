/*
 * One-time wiring of MMR persistence into server lifecycle events; repeat calls are ignored under
 * the class lock. It configures the repository's runtime mode and registers a per-server tick that
 * passes the server's PvE credit settings. State is loaded when the server starts and closed when
 * it stops.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricMmrRepositoryEvents {
    private static boolean initialized;

    private FabricMmrRepositoryEvents() {}

    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        // True is passed when the client gametest system property is set or either the gametest or
        // packaged QA mod is loaded.
        MmrStateRepository.configureRuntime(Boolean.getBoolean("fabric.client.gametest")
                || FabricLoader.getInstance().isModLoaded("braritec-rpg-gametest")
                || FabricLoader.getInstance()
                .isModLoaded("braritec-rpg-packaged-qa"));
        RpgServerTickCoordinator.register("mmr_persistence", 1, server ->
                MmrStateRepository.tick(server,
                        MmrRuntimeBalance.pveCreditSettings(server)));
        ServerLifecycleEvents.SERVER_STARTED.register(MmrStateRepository::state);
        ServerLifecycleEvents.SERVER_STOPPED.register(MmrStateRepository::close);
    }
}
