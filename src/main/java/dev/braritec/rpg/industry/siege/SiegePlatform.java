/*
 * Decides whether a siege is active for a player at a block. The siege condition itself is an
 * installed predicate, and the raid and territory rules then narrow it further.
 */
package dev.braritec.rpg.industry.siege;

import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class SiegePlatform {
    private static BiPredicate<ServerPlayer, BlockPos> active = (player, pos) -> false;

    public static void install(BiPredicate<ServerPlayer, BlockPos> value) {
        active = Objects.requireNonNull(value);
    }

    public static boolean active(ServerPlayer operator, BlockPos target) {
        // The loaded-chunk test runs first, so nothing else is consulted for an unloaded target.
        // Until install is called, the default predicate makes this always false.
        return operator.level().hasChunkAt(target) && active.test(operator, target) && !CityRaidRules.denied(operator, target) && TerritoryCompatibility.allows(operator.level(), target, operator.getUUID(), TerritoryCompatibility.Action.EXPLOSION);
    }

    private SiegePlatform() {
    }
}
