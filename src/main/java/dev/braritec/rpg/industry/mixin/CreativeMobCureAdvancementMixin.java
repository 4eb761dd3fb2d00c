/*
 * Cancels the cured-zombie-villager advancement trigger when CreativeMobContexts.progressExcluded
 * reports either the zombie before curing or the villager it became.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.advancements.triggers.CuredZombieVillagerTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CuredZombieVillagerTrigger.class)
abstract class CreativeMobCureAdvancementMixin {
    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true)
    private void forest$testCureIsNotProgress(final ServerPlayer player, final Zombie before, final Villager after, final CallbackInfo ci) {
        // Both entities are checked, so excluding only one side is enough to stop the trigger.
        if (CreativeMobContexts.progressExcluded(before) || CreativeMobContexts.progressExcluded(after)) ci.cancel();
    }
}
