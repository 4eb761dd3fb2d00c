/*
 * Wires the regional boss runtime into Fabric: installs the encounter platform and reward handler,
 * tracks bosses as entities load and unload, ticks them through the coordinator, and clears state
 * when the server stops.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class RegionalBossService extends RegionalBossRuntime {
 /**
  * The initialized flag makes repeated calls do nothing, so listeners register once.
  */
 private static boolean initialized; public static void initialize(){ if(initialized) return; initialized=true; FabricEncounterPlatform.initialize(); RegionalBossRuntime.initializeRewards(); ServerEntityEvents.ENTITY_LOAD.register((entity,level)->track(entity)); ServerEntityEvents.ENTITY_UNLOAD.register((entity,level)->untrack(entity.getUUID())); RpgServerTickCoordinator.register("regional_bosses",5,RegionalBossRuntime::tick); ServerLifecycleEvents.SERVER_STOPPING.register(RegionalBossRuntime::clear);} private RegionalBossService(){}
}
