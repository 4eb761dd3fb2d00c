/*
 * Gives every chest block entity an extra pass-through archive value, read and written with its
 * normal save data under the forest_archive key. If the fields are missing, a schema 1 archive
 * gets the chest's packed position as its anchor on load and its dimension id on save.
 * forest$naturalArchive then reports whether these stamps still match the chest's current level
 * and position.
 */
package dev.braritec.rpg.industry.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import dev.braritec.rpg.industry.locks.ArchiveProof;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps an extra archive tag on chests, bound to the chest's position and dimension. */
@Mixin(ChestBlockEntity.class)
abstract class AdventureArchiveMixin implements ArchiveProof {
    /**
     * Null when the chest has no archive. It is held as a pass-through Dynamic, so unknown fields
     * survive a load and save.
     */
    @Unique private Dynamic<?> forest$archive;

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void forest$readArchive(ValueInput input, CallbackInfo ci) {
        forest$archive = input.read("forest_archive", Codec.PASSTHROUGH).orElse(null);
        // Only schema 1 compound tags are stamped. The anchor goes on a copy of the tag, so the
        // value read from input stays unchanged.
        if (forest$archive != null && forest$archive.convert(NbtOps.INSTANCE).getValue() instanceof CompoundTag tag
                && tag.getIntOr("schema", 0) == 1 && !tag.contains("anchor")) {
            CompoundTag copy = tag.copy();
            copy.putLong("anchor", ((ChestBlockEntity) (Object) this).getBlockPos().asLong());
            forest$archive = new Dynamic<>(NbtOps.INSTANCE, copy);
        }
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void forest$writeArchive(ValueOutput output, CallbackInfo ci) {
        // Chests without an archive write nothing extra.
        if (forest$archive == null) return;
        ChestBlockEntity be = (ChestBlockEntity) (Object) this;
        if (forest$archive.convert(NbtOps.INSTANCE).getValue() instanceof CompoundTag tag
                && tag.getIntOr("schema", 0) == 1 && !tag.contains("dimension") && be.getLevel() != null) {
            CompoundTag copy = tag.copy();
            copy.putString("dimension", be.getLevel().dimension().identifier().toString());
            forest$archive = new Dynamic<>(NbtOps.INSTANCE, copy);
        }
        output.store("forest_archive", Codec.PASSTHROUGH, forest$archive);
    }

    @Override public boolean forest$naturalArchive(ServerLevel level) {
        if (forest$archive == null || !(forest$archive.convert(NbtOps.INSTANCE).getValue() instanceof CompoundTag tag)) return false;
        ChestBlockEntity be = (ChestBlockEntity) (Object) this;
        // A missing anchor falls back to Long.MIN_VALUE instead of the chest position. A missing
        // dimension falls back to the given level's id and so matches. The level must also be the
        // very instance passed in.
        return be.getLevel() == level && tag.getIntOr("schema", 0) == 1
                && tag.getLongOr("anchor", Long.MIN_VALUE) == be.getBlockPos().asLong()
                && tag.getStringOr("dimension", level.dimension().identifier().toString()).equals(level.dimension().identifier().toString());
    }
}
