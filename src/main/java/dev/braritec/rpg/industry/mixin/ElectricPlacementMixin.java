/*
 * Binds a newly placed conductor, actuator or logic block to the placing player's UUID through
 * ElectricService.bind. This happens on server levels whether or not the electric rules are
 * enforced there.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricPolicies;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricTopology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
abstract class ElectricPlacementMixin {
    /**
     * Injecting at TAIL runs after vanilla setPlacedBy has finished.
     */
    @Inject(method = "setPlacedBy", at = @At("TAIL"))
    private void forest$bindPlacedWire(Level world, BlockPos pos, BlockState state, LivingEntity who, ItemStack stack, CallbackInfo ci) {
        // Placement by a non-player living entity, or of any other block, binds nothing.
        if (world instanceof ServerLevel level && who instanceof Player
                && (ElectricTopology.conductor(state.getBlock())
                || ElectricPolicies.actuator(state.getBlock())
                || ElectricPolicies.logic(state.getBlock()))) {
            ElectricService.bind(level, pos, who.getUUID());
            // Told again once bound, so a piston or placer beside it reads its owner.
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }
}
