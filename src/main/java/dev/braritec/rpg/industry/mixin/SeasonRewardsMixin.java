/*
 * Gives every player a compound tag of season rewards, read and written through the SeasonRewards
 * methods and stored in the player's save data under the ForestSeasonRewards key. Saving skips an
 * empty tag. Loading always replaces the field and falls back to a fresh empty tag when the key is
 * absent, so stale rewards never carry over from an earlier read.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.season.SeasonRewards;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Persists season rewards with the player's save data. */
@Mixin(Player.class)
abstract class SeasonRewardsMixin implements SeasonRewards {
    @Unique private CompoundTag forest$rewards = new CompoundTag();
    /**
     * Returns the live tag, so edits made through it are what gets saved.
     */
    @Override public CompoundTag forestSeasonRewards() { return forest$rewards; }
    /**
     * Stores a copy, so later changes to the caller's tag do not reach the stored rewards.
     */
    @Override public void forestSeasonRewards(CompoundTag rewards) { forest$rewards = rewards.copy(); }
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput out, CallbackInfo ci) {
        if (!forest$rewards.isEmpty()) out.store("ForestSeasonRewards", CompoundTag.CODEC, forest$rewards);
    }
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$read(ValueInput in, CallbackInfo ci) {
        forest$rewards = in.read("ForestSeasonRewards", CompoundTag.CODEC).orElseGet(CompoundTag::new);
    }
}
