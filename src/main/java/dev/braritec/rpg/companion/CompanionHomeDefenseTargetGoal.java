/*
 * Defense goal wired to the wolf's stored companion record. Wolves with no record or no home get a
 * null order, which keeps the goal from starting.
 */
package dev.braritec.rpg.companion;

import net.minecraft.world.entity.animal.wolf.Wolf;

final class CompanionHomeDefenseTargetGoal extends CompanionHomeDefenseGoal {
    CompanionHomeDefenseTargetGoal(Wolf wolf) {
        super(wolf, pet -> {
            CompanionData data = pet.getAttached(CompanionAttachments.DATA);
            return data != null && data.hasHome()
                    ? new CompanionHomeMovementGoal.Order(data.mode().getSerializedName(),
                    data.homeDimension(), data.homePosition())
                    : null;
        });
    }
}
