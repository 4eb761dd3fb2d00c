/*
 * Delays witch potion throws. On the server, performRangedAttack no longer throws at once; instead
 * it hands the target to a WitchThrowPreparation owned by each witch, which is ticked at the end
 * of every aiStep. An item stack is registered as synced entity data and exposed through the
 * Carrier getter and setter, so the item about to be thrown can reach clients. On the client the
 * original attack still runs.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.WitchThrowPreparation;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Witch.class)
abstract class WitchThrowPreparationMixin implements WitchThrowPreparation.Carrier {
    /**
     * The stack must be defined in defineSynchedData below before get or set is used on it.
     */
    @Unique private static final EntityDataAccessor<ItemStack> forest$preview =
            SynchedEntityData.defineId(Witch.class, EntityDataSerializers.ITEM_STACK);
    @Unique private final WitchThrowPreparation forest$preparation = new WitchThrowPreparation();

    @Override
    public ItemStack forest$throwPreview() {
        return ((Witch) (Object) this).getEntityData().get(forest$preview);
    }

    @Override
    public void forest$throwPreview(ItemStack stack) {
        ((Witch) (Object) this).getEntityData().set(forest$preview, stack);
    }

    @Override
    public WitchThrowPreparation forest$throwPreparation() {
        return forest$preparation;
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void forest$define(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // An EMPTY default means no throw is being previewed.
        builder.define(forest$preview, ItemStack.EMPTY);
    }

    @Inject(method = "performRangedAttack", at = @At("HEAD"), cancellable = true)
    private void forest$prepare(LivingEntity target, float power, CallbackInfo ci) {
        // Only the server cancels the original throw; the client side is left unchanged.
        if (!((Witch) (Object) this).level().isClientSide()) {
            forest$preparation.begin((Witch) (Object) this, target);
            ci.cancel();
        }
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void forest$release(CallbackInfo ci) {
        // Runs after vanilla's aiStep on both client and server.
        forest$preparation.tick((Witch) (Object) this);
    }
}
