/*
 * Wraps every living entity's loot-table drop. An Evoker that is in a raid, or is tagged as having
 * come from one, drops no totems of undying. Every other stack, and every other entity's loot,
 * still reaches the original consumer.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
abstract class IllagerRaidLootMixin {
    @WrapMethod(method = "dropFromLootTable(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;ZLnet/minecraft/resources/ResourceKey;Ljava/util/function/Consumer;)V")
    private void forest$finiteTrophies(ServerLevel level, DamageSource source, boolean recentlyHit, ResourceKey<LootTable> table,
            Consumer<ItemStack> drop, Operation<Void> original) {
        // The tag is set by IllagerRaidOriginMixin. It covers evokers that were once given a raid
        // but no longer have a current one.
        boolean raid = (Object) this instanceof Evoker e
                && (e.getCurrentRaid() != null || e.entityTags().contains("forest_raid_origin"));
        // This filters rather than cancels, so the original loot roll runs in full and only the
        // totem stacks are thrown away.
        Consumer<ItemStack> filtered = s -> { if (!raid || !s.is(Items.TOTEM_OF_UNDYING)) drop.accept(s); };
        original.call(level, source, recentlyHit, table, filtered);
    }
}
