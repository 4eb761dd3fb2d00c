/*
 * Wraps the cave-vine berry pick so that a server player who really takes ripe glow berries earns
 * agriculture progress and a chance at an extra harvest. The berry state is read before and after
 * the vanilla call, and this change together with the result decides whether anything is credited.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionActions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CaveVines.class)
interface ProfessionGlowBerryMixin {
    @WrapMethod(method = "use")
    private static InteractionResult forest$vineHarvest(Entity actor, BlockState state, Level level, BlockPos pos, Operation<InteractionResult> original) {
        // Read before the call because picking replaces the state with one that has no berries, so
        // a read taken afterwards would always show none.
        boolean ripe = CaveVines.hasGlowBerries(state);
        InteractionResult result = original.call(actor, state, level, pos);
        // All four must hold: a server player, ripe before, bare after, and a result that consumes
        // the action, so a bare vine or a client call credits nothing.
        if (actor instanceof ServerPlayer p && ripe && !CaveVines.hasGlowBerries(level.getBlockState(pos)) && result.consumesAction()) {
            ProfessionActions.event(p, Profession.AGRICULTURE, "harvest:glow_berries", 4, 1);
            ProfessionActions.extraHarvest(p, pos, Items.GLOW_BERRIES);
        }
        return result;
    }
}
