/*
 * Wraps server-side block breaking so that broken blocks are reported to profession logic and tool
 * wear from productive work is counted. Block state, tool and placed status are captured before
 * vanilla runs, because the break clears the block and damages the tool.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.ProfessionActions;
import dev.braritec.rpg.profession.ProfessionWorldLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerPlayerGameMode.class)
abstract class ProfessionMiningMixin {
    @Shadow
    @Final
    protected ServerPlayer player;

    @WrapMethod(method = "destroyBlock")
    private boolean forest$professionExtraction(BlockPos pos, Operation<Boolean> original) {
        BlockState state = player.level().getBlockState(pos);
        // Copied so its damage value stays fixed before the break; the live stack would already
        // show the new wear.
        ItemStack tool = player.getMainHandItem().copy();
        // Looked up before the break, while the ledger still describes the block at this position.
        boolean placed = ProfessionWorldLedger.get(player.level().getServer()).placed(player.level(), pos);
        boolean accepted = original.call(pos);
        // A true result is not enough on its own; the block must also have changed, which confirms
        // the break took place.
        if (accepted && player.level().getBlockState(pos).getBlock() != state.getBlock()) {
            ProfessionActions.broken(player, pos, state, tool, placed);
            // Wear counts only on blocks not placed by a player, broken with the correct tool or
            // as logs cut with an axe. The same item must still be in hand with more damage; for
            // example, damage 10 before and 11 after reports 1.
            if (!placed && (ProfessionActions.mining(state) && tool.isCorrectToolForDrops(state) || state.is(BlockTags.LOGS) && tool.is(ItemTags.AXES))
                    && ItemStack.isSameItem(player.getMainHandItem(), tool) && player.getMainHandItem().getDamageValue() > tool.getDamageValue())
                ProfessionActions.productiveWear(player.getMainHandItem(), player.getMainHandItem().getDamageValue() - tool.getDamageValue());
        }
        return accepted;
    }
}
