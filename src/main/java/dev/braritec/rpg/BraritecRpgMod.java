/*
 * Fabric entry point that wires up the mod's server-side services once at load time. It registers
 * a hook that prepares world data under the world root when a server starts. It then runs the
 * provenance check and initializes configuration, the tick coordinator, all modules and the
 * specific content systems in a fixed order, and logs a startup line.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.bootstrap.RpgModuleBootstrap;
import dev.braritec.rpg.compat.LoaderWorldData;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.forging.FabricMobEggContent;
import dev.braritec.rpg.official.CobblestoneLobbyPortal;
import dev.braritec.rpg.provenance.ProjectProvenance;
import dev.braritec.rpg.pvp.FabricSurvivalCombat;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BraritecRpgMod implements ModInitializer {
    public static final String MOD_ID = "braritec_rpg";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // The world path exists only once a server is starting, so data preparation waits for this
        // event instead of running here.
        ServerLifecycleEvents.SERVER_STARTING.register(
                server -> LoaderWorldData.prepare(server.getWorldPath(LevelResource.ROOT), "fabric"));
        ProjectProvenance.verifyEmbeddedIdentity();
        RpgServerConfigService.initialize();
        RpgServerTickCoordinator.initialize();
        RpgModuleBootstrap.initializeAll();
        FabricMobEggContent.initialize();
        CobblestoneLobbyPortal.initialize();
        FabricSurvivalCombat.initialize();
        LOGGER.info("Forest of Dearest Wishes iniciado.");
    }
}
