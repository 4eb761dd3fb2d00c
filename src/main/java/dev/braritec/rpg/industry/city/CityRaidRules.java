/*
 * Stops city residents from acting on other players' bases in the overworld, nether and end. It
 * does this by feeding a raid description to MechanicalRules.PVE_RAID. Base ownership comes from a
 * lookup installed through bases. Until that happens the lookup returns null, so every target is
 * reported as not owned by someone else.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.permissions.MechanicalRules;
import dev.braritec.rpg.permissions.PermissionFeedback;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CityRaidRules {

    private static BiFunction<ServerLevel, BlockPos, UUID> baseOwner = (level, pos) -> null;

    public static void bases(BiFunction<ServerLevel, BlockPos, UUID> lookup) {
        // A null lookup is rejected here, so denied can apply baseOwner without a check.
        baseOwner = Objects.requireNonNull(lookup);
    }

    public static boolean survival(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD || level.dimension() == Level.NETHER || level.dimension() == Level.END;
    }

    public static boolean denied(ServerPlayer actor, BlockPos target) {
        return denied(actor.level(), target, actor.getUUID());
    }

    /** Applies the PvE raid rule to a city resident acting on a base in a survival dimension. */
    public static boolean denied(ServerLevel level, BlockPos target, UUID actor) {
        // Null actors, non-residents and every dimension besides the three survival ones are never
        // denied here.
        if (actor == null || !survival(level) || !CityProtection.resident(level.getServer(), actor)) return false;
        UUID owner = baseOwner.apply(level, target);
        // The third flag is true only when the target has an owner other than the actor; a
        // player's own base or unowned ground gives false.
        return MechanicalRules.PVE_RAID.matches(new MechanicalRules.Raid(true, true, owner != null && !owner.equals(actor)));
    }

    public static void explain(ServerPlayer player) {
        PermissionFeedback.show(player, PermissionFeedback.RAID);
    }

    private CityRaidRules() {}
}
