/*
 * Reads the private thrower reference of an ItemEntity, so other code can find which entity
 * dropped or threw an item.
 */
package dev.braritec.rpg.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to the thrower reference of a dropped item. */
@Mixin(ItemEntity.class)
public interface ItemEntityAccessor {
	@Accessor("thrower")
	EntityReference<Entity> braritec$getThrower();
}
