/*
 * Replaces the sleep check inside ServerLevel.tick. The vanilla percentage test must pass first;
 * then RestRules.canAdvanceNight compares the dimension's default clock tick count with the
 * configured earliest night-skip tick. Enough sleepers can therefore still be held off until that
 * point.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.rest.RestRules;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.SleepStatus;
import net.minecraft.world.clock.WorldClock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerLevel.class)
abstract class ServerLevelSleepMixin {

    @Redirect(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/players/SleepStatus;areEnoughDeepSleeping(ILjava/util/List;)Z"
            )
    )
    private boolean braritec$delayEarlyNightSkip(
            SleepStatus status,
            int percentage,
            List<ServerPlayer> players
    ) {
        // Too few sleepers returns false straight away, without reading the clock or the config.
        if (!status.areEnoughDeepSleeping(percentage, players)) {
            return false;
        }
        ServerLevel level = (ServerLevel) (Object) this;
        Optional<Holder<WorldClock>> clock = level.dimensionType().defaultClock();
        // A dimension with no default clock has no tick count to compare, so it keeps vanilla
        // behaviour and the skip proceeds.
        if (clock.isEmpty()) {
            return true;
        }
        // Reads the running total from the server clock manager's instance of that clock. It is
        // evaluated again on every tick that has enough sleepers, so the skip happens as soon as
        // the rule allows it.
        long ticks = level.getServer().clockManager()
                .getInstance(clock.get())
                .totalTicks();
        return RestRules.canAdvanceNight(
                ticks,
                RpgServerConfigService.current(level.getServer()).rest().earliestNightSkipTick()
        );
    }
}
