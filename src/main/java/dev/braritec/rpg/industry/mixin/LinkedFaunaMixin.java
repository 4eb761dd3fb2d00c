/*
 * Gives every living entity a stored care value for `LinkedFauna`, read and written through the
 * `Care` interface. It persists in save data and adds `LinkedFauna` drops after the loot table has
 * dropped.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.linked.LinkedFauna;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class LinkedFaunaMixin implements LinkedFauna.Care {
    /**
     * Zero means no care is recorded. Loading clamps to zero and saving skips zero, so the value
     * is never negative after a load.
     */
    @Unique
    private long forest$care;

    @Override
    public long forest$nextCare() {
        return forest$care;
    }

    @Override
    public void forest$nextCare(long value) {
        forest$care = value;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$careSave(ValueOutput output, CallbackInfo callback) {
        // Only positive values are written, so an entity with no care value carries no
        // `forest_linked_care` tag.
        if (forest$care > 0L) {
            output.putLong("forest_linked_care", forest$care);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$careLoad(ValueInput input, CallbackInfo callback) {
        // A missing tag reads as 0 and a stored negative becomes 0.
        forest$care = Math.max(0L, input.getLongOr("forest_linked_care", 0L));
    }

    /**
     * The full descriptor picks the overload taking ServerLevel, DamageSource and boolean. At
     * TAIL, the extra drops come after the vanilla loot.
     */
    @Inject(method = "dropFromLootTable(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;Z)V", at = @At("TAIL"))
    private void forest$usefulDrops(ServerLevel level, DamageSource source, boolean severe, CallbackInfo callback) {
        LinkedFauna.drops(level, (LivingEntity) (Object) this, source);
    }
}
