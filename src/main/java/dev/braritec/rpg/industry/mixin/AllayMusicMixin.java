/*
 * Changes how allays react to noteblocks and to item throwing when AllayService reports them as
 * configured. A configured allay ignores every noteblock except the one at its assigned station in
 * its own dimension, and it never throws its held item.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.allay.AllayService;
import dev.braritec.rpg.industry.allay.AllayTask;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.allay.AllayAi;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AllayAi.class)
abstract class AllayMusicMixin {
    /** Configured Allays only react to the noteblock at their own station. */
    @Inject(method = "hearNoteblock", at = @At("HEAD"), cancellable = true)
    private static void forest$assignedOnly(LivingEntity entity, BlockPos pos, CallbackInfo ci) {
        if (entity instanceof Allay allay && AllayService.configured(allay)) {
            GlobalPos station = AllayTask.of(allay).station;
            // A configured allay without a station ignores all noteblocks. A cancelled call also
            // skips the TAIL hook below.
            if (station == null || !station.dimension().equals(allay.level().dimension()) || !station.pos().equals(pos)) ci.cancel();
        }
    }

    @Inject(method = "hearNoteblock", at = @At("TAIL"))
    private static void forest$heard(LivingEntity entity, BlockPos pos, CallbackInfo ci) {
        // This is reached only when the vanilla reaction ran, so AllayService.heard sees only the
        // noteblocks the allay accepted.
        if (entity instanceof Allay allay) AllayService.heard(allay, pos);
    }

    @Inject(method = "throwItem", at = @At("HEAD"), cancellable = true)
    private static void forest$hold(ServerLevel level, Allay allay, Vec3 pos, CallbackInfo ci) { if (AllayService.configured(allay)) ci.cancel(); }
}
