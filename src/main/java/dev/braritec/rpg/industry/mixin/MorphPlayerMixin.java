/*
 * Gives every player a synched byte holding its morph form and a private field holding its
 * retained morph book. The form is what the rest of the code checks: any form above zero forces
 * the swimming pose and blocks melee attacks. The book getter and setter both go through copy(),
 * so callers never share the stored instance. Server-side players are registered with
 * MorphProjection once construction ends.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.morph.MorphBook;
import dev.braritec.rpg.industry.morph.MorphCarrier;
import dev.braritec.rpg.industry.morph.MorphProjection;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The synched form state. A player starts in form zero.
 */
@Mixin(Player.class)
abstract class MorphPlayerMixin implements MorphCarrier {

    /**
     * The id is allocated against Player.class and exposed through forest$morphDataIndex, so other
     * code can find this entry among the player's synched values.
     */
    @Unique
    private static final EntityDataAccessor<Byte> FOREST_MORPH = SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    @Unique
    private MorphBook.Retained forest$morph = MorphBook.Retained.empty();

    @Inject(method = "<init>", at = @At("TAIL"))
    private void forest$nativeId(CallbackInfo ci) {
        // Only server players are registered. Client-side player instances skip this step.
        if ((Object) this instanceof net.minecraft.server.level.ServerPlayer p) MorphProjection.register(p);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void forest$define(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // The default of zero is why a new player starts in form zero before any save data is
        // read.
        builder.define(FOREST_MORPH, (byte) 0);
    }

    @Override
    public int forest$morphDataIndex() {
        return FOREST_MORPH.id();
    }

    @Override
    public int forest$morphForm() {
        return ((Player) (Object) this).getEntityData().get(FOREST_MORPH).intValue();
    }

    @Override
    public void forest$morphForm(int code) {
        // Only codes 0 to 2 are accepted, which keeps the byte cast lossless; for example, 3
        // throws instead of being stored.
        if (code < 0 || code > 2) throw new IllegalArgumentException("Unknown form");
        ((Player) (Object) this).getEntityData().set(FOREST_MORPH, (byte) code);
    }

    @Override
    public MorphBook.Retained forest$morphBook() {
        return forest$morph.copy();
    }

    @Override
    public void forest$morphBook(MorphBook.Retained data) {
        forest$morph = data.copy();
    }

    @Inject(method = "updatePlayerPose", at = @At("TAIL"))
    private void forest$physicalPose(CallbackInfo ci) {
        // Runs after vanilla has picked a pose, so it overrides that choice on every update while
        // the form is nonzero.
        if (forest$morphForm() > 0) ((Player) (Object) this).setPose(Pose.SWIMMING);
    }

    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void forest$noAnimalAttack(Entity target, CallbackInfo ci) {
        // Cancelling at the head skips the entire vanilla attack method, not just its damage.
        if (forest$morphForm() > 0) ci.cancel();
    }
}
