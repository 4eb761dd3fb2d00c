/*
 * Every 100 ticks, passes up to four nearby non-spectator players who can see the mob to an
 * installed handler, skipping mobs excluded from progress.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class CreatureDiscovery {
    /**
     * Does nothing until install sets a handler.
     */
    private static Consumer<ServerPlayer> discover = player -> {};
    private CreatureDiscovery() {}
    public static void install(Consumer<ServerPlayer> handler) { discover = handler; }

    public static void tick(Mob mob, ServerLevel level) {
        if (CreativeMobContexts.progressExcluded(mob)) return;
        if (mob.tickCount % 100 != 0) return;
        int count = 0;
        for (ServerPlayer player : level.players()) {
            // 144 is squared, so players beyond 12 blocks are skipped.
            if (player.isSpectator() || player.distanceToSqr(mob) > 144D) continue;
            if (!Variants.visible(level, mob, player)) continue;
            discover.accept(player);
            if (++count >= 4) break;
        }
    }
}
