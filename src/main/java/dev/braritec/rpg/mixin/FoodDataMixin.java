/*
 * Exposes the exhaustion level and the food tick timer through OfficialFoodNeedsAccess so they can
 * be read and restored, and gates FoodData's tick. A flag set when the heal redirect withholds
 * healing makes the next addExhaustion redirect skip its charge.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.official.OfficialFoodNeedsAccess;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.ThirstRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the food tick for lobby players and withholds natural regeneration,
 * together with the exhaustion it would cost, when the player's thirst does
 * not meet the configured regeneration minimum.
 */
@Mixin(FoodData.class)
abstract class FoodDataMixin implements OfficialFoodNeedsAccess {
    @Shadow private float exhaustionLevel;

    @Shadow private int tickTimer;

    /**
     * Set only by the heal redirect and cleared both at tick start and by the exhaustion redirect,
     * so it spans only one heal-then-exhaustion pair.
     */
    @Unique private boolean braritecRpg$suppressRegenerationCost;

    @Override public float forestExhaustion() { return exhaustionLevel; }

    @Override public int forestFoodTickTimer() { return tickTimer; }

    /**
     * Writes both values back directly, with no clamping.
     */
    @Override public void forestRestoreFoodProgress(float exhaustion, int timer) {
        exhaustionLevel = exhaustion;
        tickTimer = timer;
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$resetRegenerationGate(ServerPlayer player, CallbackInfo callback) {
        // Cleared at the start of every tick, so a flag left over from an earlier tick never
        // suppresses a charge.
        this.braritecRpg$suppressRegenerationCost = false;
        if (OfficialLobbyService.isLobbyPlayer(player)) callback.cancel();
    }

    @Redirect(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;heal(F)V")
    )
    private void braritecRpg$requireThirstForNaturalHealing(
        ServerPlayer player,
        float amount
    ) {
        // The thirst level must meet the minimum read from the server's config; a refused heal
        // sets the flag instead of healing.
        if (ThirstRules.canNaturallyRegenerate(
            PlayerThirstAttachments.getOrCreate(player).thirstLevel(),
            RpgServerConfigService.current(player.level().getServer())
                .survivalAdvanced()
                .minimumThirstForRegeneration()
        )) {
            player.heal(amount);
        } else {
            this.braritecRpg$suppressRegenerationCost = true;
        }
    }

    @Redirect(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/food/FoodData;addExhaustion(F)V")
    )
    private void braritecRpg$doNotChargeSuppressedHealing(FoodData foodData, float amount) {
        // Every addExhaustion call in tick passes through here, and only a call after a refused
        // heal is skipped. The flag is cleared either way, so one refusal skips exactly one
        // charge.
        if (!this.braritecRpg$suppressRegenerationCost) foodData.addExhaustion(amount);
        this.braritecRpg$suppressRegenerationCost = false;
    }
}
