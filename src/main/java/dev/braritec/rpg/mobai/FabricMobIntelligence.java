/*
 * Wires Fabric server events into MobIntelligenceService: every Mob loaded on the server is passed
 * to install, living-entity damage is forwarded to afterDamage, and runtime state is cleared on
 * server stop. The flag check inside the synchronized method ensures this registration happens
 * only once. It logs the total number of predator-prey pairs in MobEcologyCatalog, which is 10 for
 * the current profiles (2 + 2 + 3 + 2 + 1).
 */
package dev.braritec.rpg.mobai;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.world.entity.Mob;

import org.slf4j.LoggerFactory;

/** Thin event adapter from vanilla mob lifecycles into the mob intelligence service. */
public final class FabricMobIntelligence {
    private static boolean initialized;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof Mob mob) {
                MobIntelligenceService.install(mob);
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register(MobIntelligenceService::afterDamage);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MobIntelligenceService.clearRuntime());
        LoggerFactory.getLogger("ForestMobAI").info(
                "IA tactica registrada: memoria visual, apoyo de grupo y {} relaciones ecologicas acotadas.",
                MobEcologyCatalog.profiles().stream().mapToInt(profile -> profile.preyIds().size()).sum());
    }
}
