/*
 * Home movement goal fed from the pet's stored companion record. Without a record or a bound home
 * the order is null and the goal never starts.
 */
package dev.braritec.rpg.companion;

import net.minecraft.world.entity.TamableAnimal;

final class CompanionOrderGoal extends CompanionHomeMovementGoal {
    CompanionOrderGoal(TamableAnimal animal) {
        super(animal, pet -> {
            CompanionData data = pet.getAttached(CompanionAttachments.DATA);
            return data != null && data.hasHome()
                    ? new CompanionHomeMovementGoal.Order(data.mode().getSerializedName(),
                    data.homeDimension(), data.homePosition())
                    : null;
        });
    }
}
