/*
 * Wires the survival combat tagging into the server. It registers the PvP-mode mob effect under
 * SurvivalCombat.EFFECT, resets tag state when the server starts, marks shutdown when it stops,
 * and hooks SurvivalCombat.tick into the shared tick coordinator under the key "survival_pvp".
 */
package dev.braritec.rpg.pvp;

import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class FabricSurvivalCombat {
    private FabricSurvivalCombat() {}

    public static void initialize() {
        Registry.register(BuiltInRegistries.MOB_EFFECT, SurvivalCombat.EFFECT, new PvpModeEffect());
        // start() clears tags and penalties and lowers the stopping flag, so a server restart in
        // the same process begins with no leftover combat tags.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> SurvivalCombat.start());
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> SurvivalCombat.stop());
        RpgServerTickCoordinator.register("survival_pvp", 1, SurvivalCombat::tick);
    }
}
