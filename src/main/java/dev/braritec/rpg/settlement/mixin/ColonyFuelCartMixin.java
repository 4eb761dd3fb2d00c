/*
 * Lets colony rail code read a furnace minecart's private fuel counter, and freezes the whole cart
 * while ColonyCommit has locked its UUID.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRailFuel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecartFurnace.class)
abstract class ColonyFuelCartMixin implements ColonyRailFuel.Access {
    /**
     * The vanilla fuel field, shadowed so forest$colonyFuel can return it without reflection.
     */
    @Shadow
    private int fuel;

    @Override
    public int forest$colonyFuel() {
        return fuel;
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void checkpointFence(CallbackInfo ci) {
        MinecartFurnace cart = (MinecartFurnace) (Object) this;
        // Cancelling at HEAD skips the entire tick, so movement, fuel use and physics all pause.
        // This happens only on server levels; client copies keep ticking.
        if (cart.level() instanceof ServerLevel level && ColonyCommit.entityLocked(level, cart.getUUID())) {
            ci.cancel();
        }
    }
}
