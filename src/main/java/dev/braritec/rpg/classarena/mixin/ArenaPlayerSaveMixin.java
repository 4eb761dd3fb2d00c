/*
 * The player data written on save passes through ClassArena.savedProfile, so a player inside an
 * arena, tutorial, prison or season is saved with the profile those services keep for them rather
 * than the live one.
 */
package dev.braritec.rpg.classarena.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.classarena.ClassArena;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.TagValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PlayerDataStorage.class)
abstract class ArenaPlayerSaveMixin {
    @WrapOperation(method = "save", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/storage/TagValueOutput;buildResult()Lnet/minecraft/nbt/CompoundTag;"))
    private CompoundTag forest$savedProfile(TagValueOutput output, Operation<CompoundTag> original, Player player) {
        CompoundTag live = original.call(output);
        return player instanceof ServerPlayer server ? ClassArena.savedProfile(server, live) : live;
    }
}
