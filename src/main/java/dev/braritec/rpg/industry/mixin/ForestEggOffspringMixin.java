/*
 * Stops a ForestSpawnEgg from spawning offspring when used on a mob. The HEAD hook on
 * spawnOffspringFromSpawnEgg sends the player the catalog's creative_only text and returns an
 * empty Optional, so the vanilla body never runs; every other spawn egg passes through unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.ForestSpawnEgg;
import dev.braritec.rpg.industry.forging.MobEggCatalog;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpawnEggItem.class)
abstract class ForestEggOffspringMixin {
    @Inject(method = "spawnOffspringFromSpawnEgg", at = @At("HEAD"), cancellable = true)
    private static void forest$contextOnly(Player player, Mob parent,
            EntityType<? extends Mob> type, ServerLevel level, Vec3 at, ItemStack stack,
            CallbackInfoReturnable<Optional<Mob>> ci) {
        if (stack.getItem() instanceof ForestSpawnEgg) {
            player.sendSystemMessage(MobEggCatalog.text("creative_only"));
            // Setting a return value on a cancellable injection ends the method, and the empty
            // Optional reports that no mob was spawned.
            ci.setReturnValue(Optional.empty());
        }
    }
}
