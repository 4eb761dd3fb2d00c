/*
 * Carries livestock traits through vanilla breeding. `inherit` builds the newborn's data from both
 * parents, stores it on the child and applies it. `applyBreedingCooldown` re-applies each parent's
 * stored data and shortens both parents' age-based cooldown to the smaller of their two genetic
 * cooldowns. Wolves and any mob `HusbandryService` supports are left untouched by both paths. Both
 * paths end in `apply`, which writes permanent attribute modifiers under fixed identifiers, so
 * repeated calls replace them rather than stack.
 */
package dev.braritec.rpg.agriculture;

import dev.braritec.rpg.industry.husbandry.HusbandryService;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.wolf.Wolf;

/**
 * Inherits livestock genetics at vanilla breeding.
 */
public final class LivestockGeneticsService {
    /**
     * Fixed modifier ids let `addOrReplacePermanentModifier` overwrite an earlier modifier of the
     * same kind on the same animal instead of adding a second one.
     */
    private static final Identifier VITALITY =
            Identifier.fromNamespaceAndPath("braritec_rpg", "livestock_vitality");
    private static final Identifier SPEED =
            Identifier.fromNamespaceAndPath("braritec_rpg", "livestock_speed");

    private LivestockGeneticsService() {
    }

    public static void inherit(Animal first, Animal second, AgeableMob child) {
        // The pattern match also binds `childAnimal`, so a child that is not an `Animal` gets no
        // data written and no modifiers applied.
        if (first instanceof Wolf || second instanceof Wolf || HusbandryService.supports(child)
                || !(child instanceof Animal childAnimal)) {
            return;
        }
        // Both parents go through `getOrCreate`, so a parent that has never been bred before still
        // contributes data.
        LivestockGeneticsData data = LivestockGeneticsData.inherited(
                LivestockGeneticsAttachments.getOrCreate(first),
                LivestockGeneticsAttachments.getOrCreate(second),
                child.getUUID());
        childAnimal.setAttached(LivestockGeneticsAttachments.DATA, data);
        apply(childAnimal, data);
    }

    public static void applyBreedingCooldown(Animal first, Animal second) {
        if (first instanceof Wolf || second instanceof Wolf
                || HusbandryService.supports(first) || HusbandryService.supports(second)) {
            return;
        }
        LivestockGeneticsData firstData = LivestockGeneticsAttachments.getOrCreate(first);
        LivestockGeneticsData secondData = LivestockGeneticsAttachments.getOrCreate(second);
        apply(first, firstData);
        apply(second, secondData);
        // Example: parent cooldowns of 6000 and 4800 give 4800. A parent whose age is already
        // lower, say 3000, keeps 3000 because of the outer min, so this step only ever shortens
        // the wait.
        int cooldown = Math.min(firstData.breedingCooldownTicks(), secondData.breedingCooldownTicks());
        first.setAge(Math.min(first.getAge(), cooldown));
        second.setAge(Math.min(second.getAge(), cooldown));
    }

    private static void apply(Animal animal, LivestockGeneticsData data) {
        AttributeInstance health = animal.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.addOrReplacePermanentModifier(new AttributeModifier(
                    VITALITY, data.vitalityPercent(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        AttributeInstance speed = animal.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.addOrReplacePermanentModifier(new AttributeModifier(
                    SPEED, data.speedPercent(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // Clamps health between half of the new maximum and the maximum. With max 20 and current
        // health 6, health becomes 10. With current health 25 after a lower max, it becomes 20.
        animal.setHealth(Math.min(animal.getMaxHealth(),
                Math.max(animal.getHealth(), animal.getMaxHealth() * 0.5F)));
    }
}
