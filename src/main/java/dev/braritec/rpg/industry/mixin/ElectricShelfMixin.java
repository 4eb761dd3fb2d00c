/*
 * Sends a shelf's hotbar swap through ElectricSecondaryConsumers.shelfSwap, which gets the shelf,
 * the arguments and a callback that runs the vanilla swap. Its boolean becomes the method's
 * result.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricSecondaryConsumers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ShelfBlock;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ShelfBlock.class)
abstract class ElectricShelfMixin {
    @WrapMethod(method = "swapHotbar")
    private boolean forest$paidShelf(Level level, BlockPos pos, Inventory inventory, Operation<Boolean> original) {
        // The cast through Object lets the mixin pass itself as the ShelfBlock it is applied to.
        return ElectricSecondaryConsumers.shelfSwap((ShelfBlock) (Object) this, level, pos, inventory,
                () -> original.call(level, pos, inventory));
    }
}
