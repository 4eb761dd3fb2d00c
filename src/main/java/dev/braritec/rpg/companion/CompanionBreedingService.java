/*
 * Connects vanilla animal breeding to companion state. allows is the pre-check: any pair that is
 * not two wolves passes, and wolf pairs must satisfy the breeding policy. After a child spawns,
 * commitAfterSpawn always runs livestock genetics first. Then, for a wolf child held by the level,
 * it rechecks the policy, attaches the inherited record to the newborn and empties both parents'
 * reserves. finishBreeding only forwards to the livestock cooldown.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.agriculture.LivestockGeneticsService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.wolf.Wolf;

/** Validates wolf pairing and commits reserve, child data and genetics after breeding. */
public final class CompanionBreedingService {
    private CompanionBreedingService() {
    }

    public static boolean allows(Animal first, Animal second) {
        return !(first instanceof Wolf firstWolf && second instanceof Wolf secondWolf)
                || CompanionBreedingPolicy.eligible(
                firstWolf.getAttached(CompanionAttachments.DATA),
                secondWolf.getAttached(CompanionAttachments.DATA),
                firstWolf.isTame() && secondWolf.isTame(),
                !firstWolf.isBaby() && !secondWolf.isBaby());
    }

    public static void commitAfterSpawn(ServerLevel level, Animal firstAnimal, Animal secondAnimal, AgeableMob child) {
        LivestockGeneticsService.inherit(firstAnimal, secondAnimal, child);
        // Returns early for families that are not all wolves, and for a child the level does not
        // hold under its UUID. This keeps a record off an entity that never joined the world.
        if (!(firstAnimal instanceof Wolf first)
                || !(secondAnimal instanceof Wolf second)
                || !(child instanceof Wolf newborn)
                || level.getEntity(child.getUUID()) != child) {
            return;
        }
        CompanionData firstData = first.getAttached(CompanionAttachments.DATA);
        CompanionData secondData = second.getAttached(CompanionAttachments.DATA);
        if (!CompanionBreedingPolicy.eligible(
                firstData,
                secondData,
                first.isTame() && second.isTame(),
                true)) {
            return;
        }
        // The child record is built from the parents' records before their reserves are reset to
        // zero. Each parent must then refill to four before it can breed again.
        newborn.setAttached(CompanionAttachments.DATA,
                CompanionBreedingPolicy.child(firstData, secondData, newborn.getUUID()));
        first.setAttached(CompanionAttachments.DATA, firstData.consumeReadyReserve());
        second.setAttached(CompanionAttachments.DATA, secondData.consumeReadyReserve());
    }

    public static void finishBreeding(Animal parent, Animal partner) {
        LivestockGeneticsService.applyBreedingCooldown(parent, partner);
    }
}
