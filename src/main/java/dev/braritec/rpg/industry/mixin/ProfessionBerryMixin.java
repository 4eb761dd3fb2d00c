/*
 * Rewards a player for picking a fully grown sweet berry bush. The handler records the bush's age,
 * lets vanilla run, then checks that the same block is still there at a lower age and that the
 * action was consumed. Only then does it log an Agriculture harvest event and request extra
 * berries.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionActions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

/** Rewards harvests of fully grown sweet berry bushes. */
@Mixin(SweetBerryBushBlock.class)
abstract class ProfessionBerryMixin {
    @WrapMethod(method = "useWithoutItem")
    private InteractionResult forest$berryHarvest(BlockState state, Level level, BlockPos position, Player actor,
            BlockHitResult hit, Operation<InteractionResult> original) {
        // Read before the call, because the original replaces the block state and the passed state
        // cannot show what the age was.
        int before = state.getValue(SweetBerryBushBlock.AGE);
        InteractionResult result = original.call(state, level, position, actor, hit);
        // Age 3 is the bush's top growth stage, so a bush picked early earns nothing.
        if (actor instanceof ServerPlayer player && before == 3
                && level.getBlockState(position).is(state.getBlock())
                && level.getBlockState(position).getValue(SweetBerryBushBlock.AGE) < before
                && result.consumesAction()) {
            ProfessionActions.event(player, Profession.AGRICULTURE, "harvest:sweet_berries", 4, 1);
            // Runs after the event, using the same position where the harvest was just confirmed.
            ProfessionActions.extraHarvest(player, position, Items.SWEET_BERRIES);
        }
        return result;
    }
}
