/*
 * Exposes the anvil menu's repairItemCountCost field through a generated accessor so other code
 * can read it.
 */
package dev.braritec.rpg.settlement.mixin;

import net.minecraft.world.inventory.AnvilMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AnvilMenu.class)
public interface AnvilBudgetAccessor {
    @Accessor("repairItemCountCost")
    int forest$materials();
}
