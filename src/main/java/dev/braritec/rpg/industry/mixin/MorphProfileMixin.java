/*
 * Persists the morph book in server player save data, restores it on load and carries it across
 * respawn. It also forwards ticks and deaths to MorphRuntime. A book that decodes is written with
 * schema 1 through MorphBook.CODEC. One that doesn't is kept as its raw NBT tags and written back
 * unchanged, so unreadable data survives a save. Every path that replaces the book also sets the
 * synched form and registers the player with MorphProjection again.
 */
package dev.braritec.rpg.industry.mixin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import dev.braritec.rpg.industry.morph.MorphBook;
import dev.braritec.rpg.industry.morph.MorphCarrier;
import dev.braritec.rpg.industry.morph.MorphProjection;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.morph.MorphSession;

import java.util.Optional;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class MorphProfileMixin {
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput out, CallbackInfo ci) {
        // The carrier returns a copy, so saving works on a snapshot and never changes the live
        // book.
        MorphBook.Retained data = ((MorphCarrier) this).forest$morphBook();
        if (data.valid()) {
            out.putInt("forest_metamorphosis_schema", 1);
            out.store("forest_metamorphosis", MorphBook.CODEC, data.book());
        } else {
            // For an invalid book, the tags captured at load are written back under the same keys.
            // A key that was absent stays absent.
            data.raw().ifPresent(raw -> out.store("forest_metamorphosis", Codec.PASSTHROUGH,
                    new Dynamic((DynamicOps) NbtOps.INSTANCE, raw)));
            data.schema().ifPresent(raw -> out.store("forest_metamorphosis_schema",
                    Codec.PASSTHROUGH, new Dynamic((DynamicOps) NbtOps.INSTANCE, raw)));
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput in, CallbackInfo ci) {
        MorphCarrier carrier = (MorphCarrier) this;
        // Reading with PASSTHROUGH first captures the original tags, so they can be kept even if
        // decoding later fails.
        Optional<Tag> raw = in.read("forest_metamorphosis", Codec.PASSTHROUGH)
                .map(d -> (Tag) d.convert((DynamicOps) NbtOps.INSTANCE).getValue());
        Optional<Tag> schema = in.read("forest_metamorphosis_schema", Codec.PASSTHROUGH)
                .map(d -> (Tag) d.convert((DynamicOps) NbtOps.INSTANCE).getValue());
        // When neither key exists the player has no morph data, so the book is reset to empty and
        // the form to zero.
        if (raw.isEmpty() && schema.isEmpty()) {
            carrier.forest$morphBook(MorphBook.Retained.empty());
            carrier.forest$morphForm(0);
            MorphProjection.register((ServerPlayer) (Object) this);
            return;
        }
        try {
            Optional<MorphBook> decoded = in.read("forest_metamorphosis", MorphBook.CODEC);
            // All three checks must pass: the schema must be an int tag, its value must be 1, and
            // the codec must have decoded the book. For example, a schema of 2, or a schema stored
            // as a non-int tag, falls through to the preserving path.
            if (schema.filter(IntTag.class::isInstance).isPresent()
                    && in.getIntOr("forest_metamorphosis_schema", 0) == 1
                    && decoded.isPresent()) {
                carrier.forest$morphBook(new MorphBook.Retained(true, decoded.get(), Optional.empty(), Optional.empty()));
                // The form is the code of the active session's form, or zero when there is no
                // session.
                carrier.forest$morphForm(decoded.get().session().map(s -> s.form().code).orElse(0));
                MorphProjection.register((ServerPlayer) (Object) this);
                return;
            }
        } catch (RuntimeException ignored) {
            // Preserve the exact unsupported component below.
        }
        // The book is marked invalid but keeps the raw and schema tags, so forest$save writes them
        // back untouched.
        carrier.forest$morphBook(new MorphBook.Retained(false, MorphBook.empty(), raw, schema));
        carrier.forest$morphForm(0);
        MorphProjection.register((ServerPlayer) (Object) this);
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void forest$respawn(ServerPlayer original, boolean alive, CallbackInfo ci) {
        // Reads from the old player entity, whose state is being copied into this new one.
        MorphBook.Retained before = ((MorphCarrier) original).forest$morphBook();
        MorphBook after = before.book();
        if (before.valid()) {
            // When alive is true and a session exists, the session is advanced to its ending
            // through progress. Otherwise the whole book is ended.
            if (alive && after.session().isPresent()) {
                MorphSession s = after.session().get();
                after = after.progress(s, s.ending());
            } else after = after.end();
        }
        MorphCarrier carrier = (MorphCarrier) this;
        // An invalid book passes through unchanged with its raw and schema tags, so it still
        // survives later saves.
        carrier.forest$morphBook(new MorphBook.Retained(before.valid(), after, before.raw(), before.schema()));
        // The form follows the updated book, and is always zero for an invalid book.
        carrier.forest$morphForm(before.valid()
                ? after.session().map(s -> s.form().code).orElse(0)
                : 0);
        MorphProjection.register((ServerPlayer) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$tick(CallbackInfo ci) {
        MorphRuntime.tick((ServerPlayer) (Object) this);
    }

    @Inject(method = "die", at = @At("TAIL"))
    private void forest$death(DamageSource source, CallbackInfo ci) {
        ServerPlayer p = (ServerPlayer) (Object) this;
        // Death handling runs only if the player is no longer alive once die has finished.
        if (!p.isAlive()) MorphRuntime.death(p);
    }
}
