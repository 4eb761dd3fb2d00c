/*
 * Replaces vanilla anvil degradation for `MaterialAnvilBlock` with its own three-stage `DAMAGE`
 * property.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.MaterialAnvilBlock;

import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AnvilBlock.class)
abstract class MaterialAnvilDamageMixin {
    /**
     * The target is static, so the injector is static too, and it cancels only for
     * `MaterialAnvilBlock` states.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private static void forest$damageState(BlockState state, CallbackInfoReturnable<BlockState> callback) {
        if (state.getBlock() instanceof MaterialAnvilBlock) {
            int damage = state.getValue(MaterialAnvilBlock.DAMAGE);
            // Damage 0 becomes 1 and 1 becomes 2. At 2 the result is null, which callers of
            // `damage` take to mean the anvil breaks.
            callback.setReturnValue(damage == 2
                    ? null
                    : state.setValue(MaterialAnvilBlock.DAMAGE, damage + 1));
        }
    }
}
