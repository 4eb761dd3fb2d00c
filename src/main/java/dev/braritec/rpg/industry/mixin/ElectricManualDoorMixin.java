/*
 * Adds two behaviours in front of vanilla door use. First, AdventureLocks may claim any
 * server-side use and return its own result, and this check runs whether or not electric
 * enforcement is on. Second, under enforcement, a sneaking player can toggle a door whose type
 * cannot be opened by hand, after a LivingTools access check at ElectricGates' access root.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricGates;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.locks.AdventureLocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DoorBlock.class)
abstract class ElectricManualDoorMixin {
    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void forest$manualCrank(BlockState state, Level world, BlockPos pos, Player who,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> callback) {
        // The lock check comes first, so a locked door is handled by AdventureLocks before any
        // crank rule applies.
        if (world instanceof ServerLevel adventureLevel && who instanceof ServerPlayer adventurePlayer) {
            InteractionResult lockResult = AdventureLocks.manualUse(adventurePlayer, pos);
            // A null result means AdventureLocks does not handle this door, and checking
            // continues.
            if (lockResult != null) {
                callback.setReturnValue(lockResult);
                return;
            }
        }
        // Sneaking players crank doors that cannot be opened by hand.
        if (!(world instanceof ServerLevel level) || !(who instanceof ServerPlayer player)
                || !ElectricService.enforced(level) || !who.isShiftKeyDown()
                || ((DoorBlock) (Object) this).type().canOpenByHand()) return;
        // Access is checked at the position ElectricGates.accessRoot maps the door to, not
        // necessarily at the clicked block.
        BlockPos root = ElectricGates.accessRoot(level, pos);
        // When access fails, no result is set and normal door handling continues.
        if (!LivingTools.access(player, root, true)) return;
        ((DoorBlock) (Object) this).setOpen(player, world, state, pos, !state.getValue(DoorBlock.OPEN));
        // SUCCESS is set after setOpen toggles the current OPEN value, which cancels vanilla
        // handling.
        callback.setReturnValue(InteractionResult.SUCCESS);
    }
}
