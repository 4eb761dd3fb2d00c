/*
 * Lets BrewingStandMenu satisfy BrewAccess by exposing its brewingStand container, which
 * BrewMenuMixin checks for a stand block entity.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.brewing.BrewAccess;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.BrewingStandMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BrewingStandMenu.class)
public interface BrewMenuAccessor extends BrewAccess {
    @Override
    @Accessor("brewingStand")
    Container forest$stand();
}
