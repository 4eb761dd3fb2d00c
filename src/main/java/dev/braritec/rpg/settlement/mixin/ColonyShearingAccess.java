/*
 * Exposes LivingEntity's dropFromShearingLootTable as an invoker, so colony code can cast any
 * living entity to this interface and roll a shearing loot table with a chosen tool.
 */
package dev.braritec.rpg.settlement.mixin;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to vanilla's private shearing loot routine. */
@Mixin(LivingEntity.class)
public interface ColonyShearingAccess {
	/**
	 * The consumer receives the level and each stack the routine produces, and the caller decides
	 * what happens to them.
	 */
	@Invoker("dropFromShearingLootTable")
	void forest$prepareShearing(ServerLevel level, ResourceKey<LootTable> lootTable, ItemInstance tool,
			BiConsumer<ServerLevel, ItemStack> consumer);
}
