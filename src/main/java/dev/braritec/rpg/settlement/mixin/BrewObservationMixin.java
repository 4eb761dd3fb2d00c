/*
 * Snapshots the stand's four slots before doBrew and passes them, with the stand, to
 * BrewService.completed after doBrew returns, so the service can compare contents before and after
 * a brew.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.brewing.BrewService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BrewingStandBlockEntity.class)
abstract class BrewObservationMixin {
    /**
     * Per-stand snapshot; it holds the empty list whenever no brew is in progress.
     */
    @Unique
    private List<ItemStack> forest$before = List.of();

    /**
     * doBrew is static, so the stand argument is cast to reach its own snapshot field. Copies are
     * taken because doBrew changes the live stacks, and plain references would show the post-brew
     * contents.
     */
    @Inject(method = "doBrew", at = @At("HEAD"))
    private static void before(ServerLevel level, BlockPos pos, BrewingStandBlockEntity stand, CallbackInfo info) {
        ((BrewObservationMixin) (Object) stand).forest$before = List.of(
                stand.getItem(0).copy(), stand.getItem(1).copy(), stand.getItem(2).copy(), stand.getItem(3).copy());
    }

    @Inject(method = "doBrew", at = @At("RETURN"))
    private static void after(ServerLevel level, BlockPos pos, BrewingStandBlockEntity stand, CallbackInfo info) {
        BrewObservationMixin mixin = (BrewObservationMixin) (Object) stand;
        BrewService.completed(level, stand, mixin.forest$before);
        // Reset after the call so the copies are not held until the next brew.
        mixin.forest$before = List.of();
    }
}
