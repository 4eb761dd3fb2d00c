/*
 * Runs thirst on the server every tick for each online player. Each tick records the player's
 * position, computes activity units scaled by climate, the tanning value and attributes, and
 * buffers them with a dehydration tick count in a per-UUID RuntimeProgress. Every 20 ticks, and
 * before any drink or salt change, flush applies the buffer to the stored PlayerThirstData and may
 * deal 1 point of starvation damage. Flushing before hydrate or consume keeps buffered drain from
 * landing after the new level. Buffers are dropped on respawn, server stop and in exempt game
 * modes, and on leave after a final flush.
 */
package dev.braritec.rpg.thirst;

import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.tanning.TanningService;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.season.SeasonClimateService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PlayerThirstService {
    /**
     * This squared threshold means a player must move more than 0.01 blocks in one tick to count
     * as moving.
     */
    private static final double MOVEMENT_EPSILON_SQUARED = 0.0001D;
    private static final int FLUSH_INTERVAL_TICKS = 20;

    /**
     * These maps are runtime-only, keyed by player UUID, and never saved.
     */
    private static final Map<UUID, Vec3> LAST_POSITIONS = new HashMap<>();
    private static final Map<UUID, RuntimeProgress> PROGRESS = new HashMap<>();
    private static boolean initialized;

    private PlayerThirstService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        RpgServerTickCoordinator.register(
                "thirst",
                1,
                server -> {
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        tick(player);
                    }
                }
        );
        // Flushing before dropping the buffer keeps the activity gathered since the last flush.
        ServerPlayerEvents.LEAVE.register(player -> {
            flush(player);
            LAST_POSITIONS.remove(player.getUUID());
            PROGRESS.remove(player.getUUID());
        });
        // Seeding the new position makes the respawn teleport read as no movement. The unflushed
        // buffer is discarded.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            LAST_POSITIONS.put(newPlayer.getUUID(), newPlayer.position());
            PROGRESS.remove(newPlayer.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearRuntimeState());
    }

    static void clearRuntimeState() {
        LAST_POSITIONS.clear();
        PROGRESS.clear();
    }

    public static void drinkWater(ServerPlayer player) {
        BalanceCampaignService.recordDrink(player, "water");
        drink(player, RpgServerConfigService.current(player.level().getServer())
                .survival()
                .waterBottleRestore());
    }

    public static void drinkPotion(ServerPlayer player) {
        BalanceCampaignService.recordDrink(player, "potion");
        drink(player, RpgServerConfigService.current(player.level().getServer())
                .survivalAdvanced()
                .potionRestore());
    }

    public static void drinkHoney(ServerPlayer player) {
        BalanceCampaignService.recordDrink(player, "honey");
        drink(player, RpgServerConfigService.current(player.level().getServer())
                .survivalAdvanced()
                .honeyBottleRestore());
    }

    public static void drinkMilk(ServerPlayer player) {
        BalanceCampaignService.recordDrink(player, "milk");
        drink(player, RpgServerConfigService.current(player.level().getServer())
                .survivalAdvanced()
                .milkBucketRestore());
    }

    /**
     * Also calls the player's food data with 1 food point and zero saturation.
     */
    public static void drink(ServerPlayer player, int restoreAmount) {
        hydrate(player, restoreAmount);
        player.getFoodData().eat(1, 0.0F);
    }

    public static void hydrateFromFood(ServerPlayer player) {
        hydrate(player, 1);
    }

    /**
     * Non-positive amounts are ignored.
     */
    public static void hydrateFromMeal(ServerPlayer player, int extraAmount) {
        if (extraAmount > 0) {
            hydrate(player, extraAmount);
        }
    }

    /**
     * Flushes with dehydration allowed, which may deal damage, then drops the buffer, including
     * its sub-unit remainder, before subtracting.
     */
    public static void consumeForSalt(ServerPlayer player, int amount) {
        if (amount < 1) {
            return;
        }
        flush(player, true);
        PROGRESS.remove(player.getUUID());
        PlayerThirstAttachments.update(
                player,
                state -> state.consume(amount)
        );
    }

    /**
     * Uses the same flush-then-drop order as consumeForSalt, so the hydration applies to an
     * up-to-date level.
     */
    private static void hydrate(ServerPlayer player, int restoreAmount) {
        flush(player, true);
        PROGRESS.remove(player.getUUID());
        PlayerThirstAttachments.update(
                player,
                state -> state.hydrate(restoreAmount)
        );
    }

    private static void tick(ServerPlayer player) {
        Vec3 currentPosition = player.position();
        // The position is stored before the exempt check, so movement made while exempt is not
        // counted on return to survival.
        Vec3 previousPosition = LAST_POSITIONS.put(
                player.getUUID(),
                currentPosition
        );
        // Exempt players flush without dehydration, which resets the stored timer. Later exempt
        // ticks find no buffer, so flush returns at once.
        if (player.isCreative()
                || player.isSpectator()
                || OfficialLobbyService.isLobbyPlayer(player)) {
            flush(player, false);
            PROGRESS.remove(player.getUUID());
            return;
        }

        // With no previous position, the first tick counts as not moving.
        boolean moved = previousPosition != null
                && previousPosition.distanceToSqr(currentPosition)
                > MOVEMENT_EPSILON_SQUARED;

        ClimateRules.ClimateProfile climate = ClimateRules.prepared(
                ClimateRules.profile(
                        SeasonClimateService.localTemperature(player),
                        Level.NETHER.equals(player.level().dimension()),
                        player.level().isRainingAt(player.blockPosition()),
                        player.isOnFire()
                ),
                player.hasEffect(MobEffects.FIRE_RESISTANCE)
        );

        // The tanning value is passed as the climate percent, so it must lie between 70 and 200 or
        // the call throws. For example, moving at percent 125 gives 2 × 125 = 250.
        int climateScaledActivityUnits = ThirstRules.scaledActivityUnits(
                moved,
                player.isSprinting() || player.isSwimming(),
                TanningService.thirst(
                        player,
                        climate.thirstDrainPercent(),
                        SeasonClimateService.localTemperature(player),
                        Level.NETHER.equals(player.level().dimension())
                )
        );
        int scaledActivityUnits = ThirstRules.applyAttributeEfficiency(
                climateScaledActivityUnits,
                PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(),
                RpgServerConfigService.current(player.level().getServer()).attributes()
        );

        PlayerThirstData current = PlayerThirstAttachments.getOrCreate(player);
        // Reads the stored level, not buffered drain, so the timer starts counting only after a
        // flush has reached 0.
        boolean deprivationActive = current.thirstLevel() == 0
                && player.getFoodData().getFoodLevel() > 0;
        RuntimeProgress progress = PROGRESS.computeIfAbsent(
                player.getUUID(),
                ignored -> new RuntimeProgress()
        );
        progress.scaledActivityUnits += scaledActivityUnits;
        progress.dehydrationTicks = deprivationActive
                ? progress.dehydrationTicks + 1
                : 0;
        progress.ticksSinceFlush += 1;
        if (progress.ticksSinceFlush < FLUSH_INTERVAL_TICKS) {
            return;
        }

        flush(player);
    }

    private static void flush(ServerPlayer player) {
        flush(player, true);
    }

    private static void flush(ServerPlayer player, boolean allowDehydration) {
        RpgServerConfig.SurvivalBalance balance = RpgServerConfigService.current(player.level().getServer())
                .survival();
        RuntimeProgress progress = PROGRESS.get(player.getUUID());
        if (progress == null) {
            return;
        }
        // Below one whole unit with no dehydration, only the tick counter resets, and the partial
        // units keep accumulating. An exempt flush goes on, so advance resets the stored timer.
        if (allowDehydration && progress.scaledActivityUnits < 100 && progress.dehydrationTicks == 0) {
            progress.ticksSinceFlush = 0;
            return;
        }

        // Accumulated units are scaled by percent; only whole units are applied.
        int activityUnits = progress.scaledActivityUnits / 100;
        PlayerThirstData current = PlayerThirstAttachments.getOrCreate(player);
        // When allowDehydration is false, damage is blocked and advance resets the stored timer to
        // 0.
        boolean deprivationActive = allowDehydration
                && current.thirstLevel() == 0
                && player.getFoodData().getFoodLevel() > 0;
        // Damage is checked before advance because advance wraps the timer past the interval.
        boolean damageDue = current.dehydrationDamageDue(
                deprivationActive,
                progress.dehydrationTicks,
                balance.dehydrationDamageIntervalTicks()
        );
        PlayerThirstData updated = current.advance(
                activityUnits,
                deprivationActive,
                progress.dehydrationTicks,
                balance.thirstDrainUnitsPerPoint(),
                balance.dehydrationDamageIntervalTicks()
        );
        // advance returns the same instance when nothing changed, so this skips a redundant
        // attach.
        if (!updated.equals(current)) {
            player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, updated);
        }

        // Deals 1 damage from the starvation source, but only while the difficulty and health
        // rules permit it.
        if (damageDue
                && ThirstRules.dehydrationCanDamage(
                        player.getHealth(),
                        player.level().getDifficulty()
                )) {
            player.hurtServer(
                    player.level(),
                    player.damageSources().starve(),
                    1.0F
            );
        }
        progress.resetAfterFlush();
    }

    /**
     * Buffers per-player work between flushes: activity in hundredths of a unit, dehydration ticks
     * and ticks since the last flush.
     */
    private static final class RuntimeProgress {
        private int scaledActivityUnits;
        private int dehydrationTicks;
        private int ticksSinceFlush;

        /**
         * Keeps only the hundredths that did not make a whole unit. For example, 1234 applies 12
         * units and keeps 34.
         */
        private void resetAfterFlush() {
            scaledActivityUnits %= 100;
            dehydrationTicks = 0;
            ticksSinceFlush = 0;
        }
    }
}
