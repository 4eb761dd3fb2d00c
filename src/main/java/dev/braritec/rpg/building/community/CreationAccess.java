/*
 * Decides whether a player may build at a position: botany rules, fortification build rules, the
 * world border and colony commit blocking must all agree. The checks short-circuit in this order,
 * so a later check never runs once an earlier one fails.
 */
package dev.braritec.rpg.building.community;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.settlement.colony.ColonyCommit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class CreationAccess {
    public static boolean allowed(ServerPlayer p, BlockPos at) {
        return BotanyInteractions.allowed(p, at) && FortificationHooks.get().build(p, at)
                && p.level().getWorldBorder().isWithinBounds(at) && !ColonyCommit.blocks(p.level(), at);
    }
    private CreationAccess() {
    }
}
