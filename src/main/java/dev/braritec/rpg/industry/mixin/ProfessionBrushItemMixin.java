/*
 * Speeds up a player's brushing by rewriting the remaining-ticks argument before vanilla's
 * onUseTick sees it. Elapsed use time is scaled up by the capped Archaeology bonus, so vanilla
 * acts as if more of the use has passed.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/** Speeds up brush use by the player's archaeology bonus. */
@Mixin(BrushItem.class)
abstract class ProfessionBrushItemMixin {
    @WrapMethod(method = "onUseTick")
    private void forest$cadence(Level level, LivingEntity entity, ItemStack stack, int remaining,
            Operation<Void> original) {
        int bonus = 0;
        if (entity instanceof ServerPlayer player && ProfessionWork.ready()) {
            int cap = ProfessionConfig.get(player.level().getServer()).speedCap();
            bonus = Math.min(cap, ProfessionWork.bonus(player, Profession.ARCHAEOLOGY));
        }
        int duration = ((BrushItem) (Object) this).getUseDuration(stack, entity);
        // Clamped so a remaining value above the duration counts as zero elapsed ticks.
        int elapsed = Math.max(0, duration - remaining);
        // For example, duration 200, remaining 180 and bonus 5000 give elapsed 20, scaled to 30,
        // so 170 is passed on. With bonus 0 the value passes through unchanged.
        double rate = 1.0 + bonus / 10_000.0;
        int scaled = (int) Math.floor(elapsed * rate);
        // If this tick's scaled span covers vanilla's stroke tick (elapsed mod 10 equals 4), that
        // tick is passed on, so no bonus skips a stroke.
        int stroke = scaled - Math.floorMod(scaled - 4, 10);
        if (elapsed > 0 && stroke > (int) Math.floor((elapsed - 1) * rate)) {
            scaled = stroke;
        }
        int adjusted = duration - scaled;
        original.call(level, entity, stack, adjusted);
    }
}
