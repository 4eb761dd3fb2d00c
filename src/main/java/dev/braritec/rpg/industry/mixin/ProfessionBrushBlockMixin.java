/*
 * Shortens the wait between brush strokes on brushable blocks in line with a player's Archaeology
 * bonus. The handler lets vanilla perform the stroke, then detects a counted stroke by a rise in
 * brushCount. In that case it overwrites the cooldown end tick that vanilla just set.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Shortens the cooldown after each brush stroke by the player's archaeology bonus. */
@Mixin(BrushableBlockEntity.class)
abstract class ProfessionBrushBlockMixin {
    @Shadow private int brushCount;
    @Shadow private long coolDownEndsAtTick;

    @WrapMethod(method = "brush")
    private boolean forest$stroke(long gameTime, ServerLevel level, LivingEntity entity, Direction side,
            ItemStack tool, Operation<Boolean> original) {
        // A rise in brushCount marks a stroke that actually advanced; calls still on cooldown
        // leave it unchanged.
        int before = brushCount;
        boolean changed = original.call(gameTime, level, entity, side, tool);
        if (brushCount > before && entity instanceof ServerPlayer player && ProfessionWork.ready()) {
            int cap = ProfessionConfig.get(level.getServer()).speedCap();
            int bonus = Math.min(cap, ProfessionWork.bonus(player, Profession.ARCHAEOLOGY));
            // The cooldown is 10 ticks divided by 1 plus the bonus in ten-thousandths, never below
            // 1. For example, bonus 2500 gives floor(10/1.25), which is 8, and bonus 10000 gives
            // 5. A bonus of 0 keeps vanilla's value.
            if (bonus > 0) coolDownEndsAtTick = gameTime
                    + Math.max(1, (int) Math.floor(10 / (1.0 + Math.min(cap, bonus) / 10000.0)));
        }
        return changed;
    }
}
