/*
 * Exposes the brewing stand block entity's brewTime and fuel fields as read accessors for other
 * code.
 */
package dev.braritec.rpg.settlement.mixin;

import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BrewingStandBlockEntity.class)
public interface BrewStandAccessor {
    @Accessor("brewTime") int forest$brewTime();
    @Accessor("fuel") int forest$fuel();
}
