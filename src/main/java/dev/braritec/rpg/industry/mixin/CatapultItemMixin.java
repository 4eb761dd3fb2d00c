/*
 * Attaches catapult state to every dropped item entity through CatapultCarrier. The state is
 * either a CatapultShot, or an invalid flag set when saved catapult data could not be decoded.
 * Both states persist under one schema key: 1 stores the shot, and -1 marks the item invalid.
 * While either state is set, the item's tick and player pickup are gated by CatapultProjectiles,
 * merging with other items is refused, and damage is refused when the item is invalid or
 * CatapultCommit.frozen holds.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.siege.catapult.CatapultCarrier;
import dev.braritec.rpg.industry.siege.catapult.CatapultCommit;
import dev.braritec.rpg.industry.siege.catapult.CatapultProjectiles;
import dev.braritec.rpg.industry.siege.catapult.CatapultShot;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemEntity.class)
abstract class CatapultItemMixin implements CatapultCarrier {
    /**
     * Null means the item is not a catapult projectile.
     */
    @Unique private CatapultShot forest$catapult;
    /**
     * Set only by a failed load. Save writes it back as schema -1, so a broken projectile stays
     * broken across reloads.
     */
    @Unique private boolean forest$badCatapult;

    @Override public CatapultShot forest$catapultShot() { return forest$catapult; }
    @Override public boolean forest$catapultInvalid() { return forest$badCatapult; }
    /**
     * Setting a shot always clears the invalid flag. Passing null clears both states and returns
     * the item to normal.
     */
    @Override public void forest$catapultShot(CatapultShot value) { forest$catapult = value; forest$badCatapult = false; }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void save(ValueOutput out, CallbackInfo ci) {
        // Nothing is written when neither state is set, so ordinary items carry no catapult keys.
        if (forest$catapult != null) { out.putInt("forest_catapult_schema", 1); out.store("forest_catapult_shot", CatapultShot.CODEC, forest$catapult); }
        else if (forest$badCatapult) out.putInt("forest_catapult_schema", -1);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void load(ValueInput in, CallbackInfo ci) {
        // Both fields are reset before reading, so a load without catapult keys leaves an ordinary
        // item.
        forest$catapult = null; forest$badCatapult = false;
        Optional<Integer> schema = in.getInt("forest_catapult_schema"); if (schema.isEmpty()) return;
        try {
            // Schema -1, written for invalid items, and any unknown version throw here and set the
            // invalid flag again.
            if (schema.get() != 1) throw new IllegalArgumentException("Catapult schema");
            // A missing or unreadable shot leaves the Optional empty. orElseThrow then throws, and
            // the catch marks the item invalid.
            forest$catapult = in.read("forest_catapult_shot", CatapultShot.CODEC).orElseThrow();
        } catch (RuntimeException ignored) { forest$badCatapult = true; }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void tick(CallbackInfo ci) {
        // A false result from beforeTick skips vanilla tick for this tick, while true lets it run.
        if ((forest$catapult != null || forest$badCatapult) && !CatapultProjectiles.beforeTick((ItemEntity) (Object) this)) ci.cancel();
    }

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void pickup(Player player, CallbackInfo ci) {
        // Player pickup of a catapult item happens only when CatapultProjectiles.pickup returns
        // true.
        if ((forest$catapult != null || forest$badCatapult) && !CatapultProjectiles.pickup((ItemEntity) (Object) this)) ci.cancel();
    }

    @Inject(method = "isMergable", at = @At("HEAD"), cancellable = true)
    private void merge(CallbackInfoReturnable<Boolean> ci) {
        // Two catapult items, or a catapult item and a plain one, never combine into a single
        // entity.
        if (forest$catapult != null || forest$badCatapult) ci.setReturnValue(false);
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void protectCheckpoint(ServerLevel level, DamageSource source, float damage, CallbackInfoReturnable<Boolean> ci) {
        // && binds tighter than ||, so invalid items always refuse damage, while valid shots
        // refuse it only while frozen.
        if (forest$badCatapult || forest$catapult != null && CatapultCommit.frozen((ItemEntity) (Object) this)) ci.setReturnValue(false);
    }
}
