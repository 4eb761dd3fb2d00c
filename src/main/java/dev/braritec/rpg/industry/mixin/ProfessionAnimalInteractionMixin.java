/*
 * Wraps a player's interaction with an entity so care work can be measured against the vanilla
 * result. A honey bottle held out to a living target is first offered to
 * ProfessionRuntime.medical, and a handled case replaces the vanilla interaction. Otherwise the
 * handler snapshots milk-bucket counts, the animal's age, the held stack and the sheep's shorn
 * state, then runs the original. It compares those snapshots afterwards to credit Husbandry for
 * feeding growth, shearing or milking. The feeding case also speeds growth by the player's bonus.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionRuntime;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/** Measures growth, shearing, and milking around the real Minecraft operation. */
@Mixin(Player.class)
abstract class ProfessionAnimalInteractionMixin {
    @WrapMethod(method = "interactOn")
    private InteractionResult forest$productiveCare(Entity target, InteractionHand hand, Vec3 point,
            Operation<InteractionResult> original) {
        Player self = (Player) (Object) this;
        // When medical returns true, the original interactOn is never called and SUCCESS is
        // returned in its place.
        if (self instanceof ServerPlayer healer && healer.getItemInHand(hand).is(Items.HONEY_BOTTLE)
                && target instanceof LivingEntity medicalTarget
                && ProfessionRuntime.medical(healer, medicalTarget, hand))
            return InteractionResult.SUCCESS;
        // Counts milk buckets in the inventory plus the offhand stack. The same sum is taken again
        // after the call, so a newly filled bucket raises it.
        int buckets = self.getInventory().countItem(Items.MILK_BUCKET)
                + (self.getOffhandItem().is(Items.MILK_BUCKET) ? self.getOffhandItem().getCount() : 0);
        // A negative age marks a baby animal; non-animals record 0 and cannot pass the growth
        // check.
        int beforeAge = target instanceof Animal animal ? animal.getAge() : 0;
        // Copied because the original call can shrink or replace the held stack, and both the
        // count and the item are compared afterwards.
        ItemStack before = self.getItemInHand(hand).copy();
        boolean wasSheared = target instanceof Sheep sheep && sheep.isSheared();
        InteractionResult result = original.call(target, hand, point);
        // Rewards need the action to be consumed, the work system to be ready, the player to be
        // valid, and PetService access at the target's position.
        if (self instanceof ServerPlayer player && result.consumesAction() && ProfessionWork.ready()
                && !ProfessionWork.invalid(player)
                && PetService.access(player, target.blockPosition())) {
            // Growth is credited only if a baby grew and the held stack shrank, meaning food was
            // used up.
            if (target instanceof Animal animal && beforeAge < 0 && animal.getAge() > beforeAge
                    && player.getItemInHand(hand).getCount() < before.getCount()) {
                int natural = animal.getAge() - beforeAge;
                int cap = ProfessionConfig.get(player.level().getServer()).speedCap();
                int bonus = Math.min(cap, ProfessionWork.bonus(player, Profession.HUSBANDRY));
                // The bonus is in ten-thousandths. For example, a natural gain of 2400 with bonus
                // 2500 adds floor(2400*0.25), which is 600.
                int added = (int) Math.floor(natural * Math.min(cap, bonus) / 10000.0);
                // Growth is clamped at age 0 so the bonus never pushes age above 0. The event on
                // the next line fires even when added is 0.
                if (added > 0) animal.setAge(Math.min(0, animal.getAge() + added));
                ProfessionEvidence.event(player, Profession.HUSBANDRY, "growth:" + target.getType(), 2, 1);
            } else if (target instanceof Sheep sheep && !wasSheared && sheep.isSheared()
                    && before.is(Items.SHEARS)
                    && ProfessionEvidence.interval(player, "shear:" + target.getStringUUID(), 1_200_000L))
                ProfessionEvidence.event(player, Profession.HUSBANDRY, "shearing", 4, 1);
            else if (before.is(Items.BUCKET)) {
                int after = player.getInventory().countItem(Items.MILK_BUCKET)
                        + (player.getOffhandItem().is(Items.MILK_BUCKET) ? player.getOffhandItem().getCount() : 0);
                // The per-target interval key limits how often milking the same animal can count,
                // just as the shear key does for sheep.
                if (after > buckets && ProfessionEvidence.interval(player, "milk:" + target.getStringUUID(),
                        1_200_000L))
                    ProfessionEvidence.event(player, Profession.HUSBANDRY, "milking", 2, 1);
            }
        }
        return result;
    }
}
