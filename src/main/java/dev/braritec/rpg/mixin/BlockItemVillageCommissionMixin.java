/*
 * After a block item is placed by a server player, reports the placed block to
 * VillageCommissionService. It reads the level's block state at the placement position once
 * placement has finished, so the service sees the block as actually set rather than as intended.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.economy.VillageCommissionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
abstract class BlockItemVillageCommissionMixin {
    @Inject(method = "place", at = @At("RETURN"))
    private void braritecRpg$recordVillageLighting(
            BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> callback
    ) {
        // Failed or passing results do not consume the action, so only real placements are
        // recorded.
        if (!callback.getReturnValue().consumesAction()) {
            return;
        }
        // Dispensers and other non-player placements have no player and are ignored, as are
        // client-side players.
        if (context.getPlayer() instanceof ServerPlayer player) {
            VillageCommissionService.recordPlacement(player, context.getClickedPos(), context.getLevel().getBlockState(context.getClickedPos()));
        }
    }
}
