/*
 * Runs Energy on the server through a tick callback registered with the server tick coordinator,
 * plus entry points that other code calls to test sprinting and to spend or restore Energy. On
 * every callback, each online player's sprint is cancelled if they may not sprint. On ticks that
 * are a multiple of the configured interval, each player's state is advanced through
 * EnergyRules.advance, with inputs gathered from attributes, configuration, food, nutrition and
 * season. Writes always go through PlayerEnergyAttachments.update, using a state derived from the
 * value read at the start of the same call. The resource applies only to living, non-creative,
 * non-spectator players outside the lobby and TntRun isolation.
 */
package dev.braritec.rpg.energy;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.classarena.TntRun;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.nutrition.NutritionService;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.season.SeasonClimateService;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.ThirstRules;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Authoritative server-side Energy lifecycle. */
public final class PlayerEnergyService {
    /**
     * Stops a repeated initialize from registering the tick callback twice.
     */
    private static boolean initialized;

    private PlayerEnergyService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        RpgServerTickCoordinator.register(
                "energy",
                1,
                PlayerEnergyService::tickServer);
        BraritecRpgMod.LOGGER.info("Mecanica autoritativa de Energia registrada.");
    }

    private static void tickServer(MinecraftServer server) {
        RpgServerConfig.SurvivalBalance balance = RpgServerConfigService.current(server).survival();
        // With interval 12, tick 24 updates Energy while tick 25 only enforces the sprint lock.
        boolean updateResource = Math.floorMod(
                server.getTickCount(),
                balance.energyUpdateIntervalTicks()) == 0;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            enforceSprintLock(player);
            if (updateResource) {
                tick(player);
            }
        }
    }

    /**
     * Whether the player may sprint, given the current Energy and Thirst.
     * Players outside the resource or the normal movement mode are not limited.
     */
    public static boolean canStartSprinting(ServerPlayer player) {
        // Riding, elytra flight and swimming skip the check, matching tick, which neither drains
        // nor recovers in those modes.
        if (!isResourceEnabled(player) || player.isPassenger()
                || player.isFallFlying() || player.isSwimming()) {
            return true;
        }

        PlayerEnergyData energy = PlayerEnergyAttachments.getOrCreate(player);
        // Sprinting needs a player who is not exhausted, has Energy left and has a thirst level
        // that ThirstRules accepts under the configured minimum.
        return !energy.exhausted()
                && energy.energyLevel() > 0
                && ThirstRules.canSprint(
                        PlayerThirstAttachments.getOrCreate(player).thirstLevel(),
                        RpgServerConfigService.current(player.level().getServer())
                                .survivalAdvanced().minimumThirstToSprint());
    }

    /**
     * Attempts to consume Energy for an active action.
     *
     * <p>Creative players are exempt.
     */
    public static boolean trySpend(ServerPlayer player, int amount) {
        // Non-positive costs throw even for creative players, because this check runs first.
        if (amount < 1) {
            throw new IllegalArgumentException("Energy cost must be positive");
        }
        if (player.isCreative()) {
            return true;
        }
        // Players outside the resource have actions refused rather than granted free, unlike
        // creative players.
        if (!isResourceEnabled(player)) {
            return false;
        }

        PlayerEnergyData current = PlayerEnergyAttachments.getOrCreate(player);
        // An exhausted player cannot spend even with enough Energy. Spending down to exactly zero
        // marks exhaustion, as when 5 is spent from 5.
        if (current.exhausted() || current.energyLevel() < amount) {
            return false;
        }

        int remaining = current.energyLevel() - amount;
        PlayerEnergyAttachments.update(player,
                ignored -> current.withState(remaining, remaining == 0));
        return true;
    }

    /** Restores Energy up to the player's current maximum. */
    public static void restore(ServerPlayer player, int amount) {
        if (amount < 1 || player.isCreative() || player.isSpectator()) {
            return;
        }

        PlayerEnergyData current = PlayerEnergyAttachments.getOrCreate(player);
        // The maximum is recomputed from current attributes, so a stored level that already sits
        // above it is cut down to it.
        int maximum = EnergyRules.maximumEnergy(
                PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(),
                RpgServerConfigService.current(player.level().getServer()).attributes());
        // Because the maximum is at least the base value and amount is at least 1, restored is
        // never zero, so any restore clears exhaustion.
        int restored = Math.min(maximum, current.energyLevel() + amount);
        PlayerEnergyAttachments.update(
                player,
                ignored -> current.withState(
                        restored,
                        current.exhausted() && restored == 0));
    }

    private static void enforceSprintLock(ServerPlayer player) {
        if (player.isSprinting() && !canStartSprinting(player)) {
            player.setSprinting(false);
        }
    }

    private static void tick(ServerPlayer player) {
        PlayerEnergyData current = PlayerEnergyAttachments.getOrCreate(player);
        PrimaryAttributes attributes = PlayerProgressionAttachments.getOrCreate(player)
                .primaryAttributes();
        RpgServerConfig config = RpgServerConfigService.current(player.level().getServer());
        int maximum = EnergyRules.maximumEnergy(attributes, config.attributes());
        boolean enabled = isResourceEnabled(player);
        // Riding, elytra flight and swimming neither drain nor recover Energy.
        boolean movementMode = !player.isPassenger()
                && !player.isFallFlying()
                && !player.isSwimming();
        boolean sprinting = enabled && movementMode && player.isSprinting();
        boolean canRecover = enabled && movementMode && !player.isSprinting();
        // Either saturation or a non-empty food bar counts as nutrition.
        boolean hasNutrition = player.getFoodData().getSaturationLevel() > 0.0F
                || player.getFoodData().getFoodLevel() > 0;
        int baseRecovery = RpgServerConfigService.current(player.level().getServer())
                .survival().recoveryPerUpdate()
                + EnergyRules.recoveryBonusPerUpdate(attributes)
                + NutritionService.energyRecoveryBonus(player);
        // The season percentage is applied after the base, willpower and nutrition bonuses are
        // summed, and the result is truncated, so 5 at 80 percent gives 4. The floor of 1 matters
        // because advance throws on a rate below 1.
        int seasonalRecovery = Math.max(
                1,
                baseRecovery * SeasonClimateService.energyRecoveryPercent(player) / 100);
        EnergyTransition transition = EnergyRules.advance(
                current.energyLevel(),
                current.exhausted(),
                maximum,
                enabled,
                sprinting,
                canRecover,
                hasNutrition,
                config.survival().sprintDrainPerUpdate(),
                seasonalRecovery,
                config.survivalAdvanced().energyExhaustionRecoveryThreshold());

        // Stopping the sprint here as well as in the sprint lock covers the update that drained
        // the last point.
        if (transition.stopSprinting()) {
            player.setSprinting(false);
        }
        // Hunger is charged only for Energy actually recovered, at the configured rate.
        if (transition.recoveredEnergy() > 0) {
            player.causeFoodExhaustion(transition.foodExhaustion(
                    config.survivalAdvanced().hungerExhaustionPerRecoveredEnergy()));
        }
        // The write is skipped when neither level nor exhaustion changed.
        PlayerEnergyAttachments.update(player, ignored -> current.withState(
                transition.energyLevel(),
                transition.exhausted()));
    }

    private static boolean isResourceEnabled(ServerPlayer player) {
        return player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && !OfficialLobbyService.isLobbyPlayer(player)
                && !TntRun.isolated(player);
    }
}
