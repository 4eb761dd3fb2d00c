/*
 * Decides which mobs take part in player-versus-hostile MMR results. A mob counts as hostile when
 * it is a vanilla Enemy, is not one of the neutral types that own their own rating, and has no
 * owner, so tamed or summoned allies never win or lose rating for a player.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.neutral.NeutralMobTypes;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;

public final class MmrMobPolicy {
    private MmrMobPolicy() {
    }

    public static boolean isHostile(Mob mob) {
        if (mob == null || !(mob instanceof Enemy) || NeutralMobTypes.isNeutral(mob)) {
            return false;
        }
        // Any mob with an owner reference is left out, whether or not the owner is loaded.
        return !(mob instanceof OwnableEntity ownable) || ownable.getOwnerReference() == null;
    }
}
