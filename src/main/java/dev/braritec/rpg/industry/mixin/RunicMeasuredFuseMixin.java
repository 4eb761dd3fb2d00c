/*
 * Brackets the TNT block's useItemOn with MeasuredFuse.enter and MeasuredFuse.restore for server
 * players, and reports each primed TNT that is successfully added to a world to
 * MeasuredFuse.added. Any priming through the wrapped prime overload inside that bracket therefore
 * happens while MeasuredFuse holds the interacting player. Priming outside useItemOn still reports
 * the TNT, but with no player entered by this code.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.mastery.MeasuredFuse;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Separates vanilla TNT from Forest's deliberate measured-fuse interaction. */
@Mixin(TntBlock.class)
abstract class RunicMeasuredFuseMixin {
    @WrapMethod(method = "useItemOn")
    private InteractionResult forest$manualChoice(ItemStack item, BlockState state, Level level, BlockPos pos,
            Player user, InteractionHand hand, BlockHitResult hit, Operation<InteractionResult> original) {
        // Client-side players skip the bracket entirely.
        if (!(user instanceof ServerPlayer player)) return original.call(item, state, level, pos, user, hand, hit);
        // The value returned by enter is handed back to restore in the finally block. This undoes
        // the entry even if the interaction throws, and returns MeasuredFuse to whatever it held
        // before, including across nested calls.
        ServerPlayer before = MeasuredFuse.enter(player, item);
        try {
            return original.call(item, state, level, pos, user, hand, hit);
        } finally {
            MeasuredFuse.restore(before);
        }
    }

    @WrapOperation(method = "prime(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean forest$paidCharge(Level level, Entity entity, Operation<Boolean> original) {
        boolean added = original.call(level, entity);
        // Only TNT that was actually added is reported, so a rejected spawn never reaches
        // MeasuredFuse.
        if (added && entity instanceof PrimedTnt tnt) MeasuredFuse.added(tnt);
        return added;
    }
}
