/*
 * Exposes the furnace block entity's private dataAccess container so that a material thermal menu
 * can share the same furnace values.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractFurnaceBlockEntity.class)
public interface MaterialThermalDataAccess {
    @Accessor("dataAccess") ContainerData forest$thermalData();
}
