/*
 * Runs timed camp rests at straw beds near a lit campfire and also rewards ordinary sleep,
 * granting energy by rest quality. initialize wires everything once: it installs a CampService
 * platform that reports vitals and starts camps, registers a tick handler, and drops sessions on
 * damage, logout and server stop. beginCamp validates and records a CampSession per player; each
 * tick trackBeds first records or settles BedSessions, then every camp is re-checked for
 * cancellation, progressed, and completed once the configured duration has passed. The two static
 * maps are the shared state between these callbacks.
 */
package dev.braritec.rpg.rest;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.energy.EnergyRules;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.industry.camp.CampService;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.Vec3;

public final class RestService {
    /**
     * Squared distance, so 16.0 means the player must be within 4 blocks of the clicked block's
     * center.
     */
    private static final double MAX_START_DISTANCE_SQUARED = 16.0D;
    /**
     * A camping player may drift at most 1.5 blocks from where the camp began before it is
     * cancelled.
     */
    private static final double MAX_MOVEMENT_SQUARED = 1.5D * 1.5D;
    /**
     * At most one camp per player, keyed by UUID; also used to find which straw beds are already
     * in use.
     */
    private static final Map<UUID, CampSession> CAMPS = new HashMap<>();
    /**
     * Tracks players currently sleeping so the reward can be paid when they wake.
     */
    private static final Map<UUID, BedSession> BEDS = new HashMap<>();
    /**
     * Guards against registering the event handlers and tick task twice.
     */
    private static boolean initialized;

    private RestService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        CampService.install(new CampService.Platform() {
            @Override
            public CampService.Vitals vitals(ServerPlayer p) {
                // Bundles current energy, maximum energy from attributes and config, thirst level
                // and rest config for CampService to use.
                return new CampService.Vitals(
                        PlayerEnergyAttachments.getOrCreate(p).energyLevel(),
                        EnergyRules.maximumEnergy(PlayerProgressionAttachments.getOrCreate(p).primaryAttributes(), RpgServerConfigService.current(p.level().getServer()).attributes()),
                        PlayerThirstAttachments.getOrCreate(p).thirstLevel(),
                        RpgServerConfigService.current(p.level().getServer()).rest());
            }

            @Override
            public InteractionResult begin(ServerPlayer p, BlockPos bed) {
                return beginCamp(p, bed);
            }
        });
        RpgServerTickCoordinator.register("rest_and_camps", 1, RestService::tick);
        ServerLivingEntityEvents.AFTER_DAMAGE.register((damaged, source, baseDamage, damage, blocked) -> {
            // Only damage above zero cancels; cancel also drops any bed session, so a sleeper who
            // is hurt gets no bed reward.
            if (damaged instanceof ServerPlayer player && damage > 0) {
                cancel(player, "damage");
            }
        });
        // Leaving drops both sessions silently, with no feedback sent.
        ServerPlayerEvents.LEAVE.register(player -> clear(player.getUUID()));
        // The maps are static and so outlive a single server in the same process; clearing them on
        // stop keeps stale sessions out of the next one.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CAMPS.clear();
            BEDS.clear();
        });
        BraritecRpgMod.LOGGER.info("Descanso con calidad, camas y campamentos registrado.");
    }

    /**
     * A bed that already hosts someone's camp is refused to every player, even without sneaking;
     * otherwise only sneaking starts a camp, and PASS lets normal bed use go ahead.
     */
    public static InteractionResult useStrawBed(ServerPlayer player, BlockPos clicked) {
        BlockPos head = player.level().hasChunkAt(clicked) ? StrawBedCamp.head(player.level(), clicked) : null;
        // A bed is identified by the dimension id string plus its head position, matching how
        // CampSession stores them.
        if (head != null && CAMPS.values().stream().anyMatch(session -> session.dimension().equals(player.level().dimension().identifier().toString()) && session.bed().equals(head))) {
            return deny(player, "rest.braritec_rpg.already_resting");
        }
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        return beginCamp(player, clicked);
    }

    /**
     * Checks run in a fixed order and the first failure decides the message, so a creative player
     * at an invalid bed sees survival_only, not invalid_bed.
     */
    public static InteractionResult beginCamp(ServerPlayer player, BlockPos clicked) {
        BlockPos head = player.level().hasChunkAt(clicked) ? StrawBedCamp.head(player.level(), clicked) : null;
        // Repeated here because beginCamp is also reached through the CampService platform, which
        // skips useStrawBed.
        if (head != null && CAMPS.values().stream().anyMatch(session -> session.dimension().equals(player.level().dimension().identifier().toString()) && session.bed().equals(head))) {
            return deny(player, "rest.braritec_rpg.already_resting");
        }
        if (CAMPS.containsKey(player.getUUID())) {
            return deny(player, "rest.braritec_rpg.already_resting");
        }
        if (player.isCreative() || player.isSpectator()) {
            return deny(player, "rest.braritec_rpg.survival_only");
        }
        // Distance is taken to the clicked half, not the head; head is null when the block is not
        // an intact, free straw bed.
        if (head == null || player.distanceToSqr(Vec3.atCenterOf(clicked)) > MAX_START_DISTANCE_SQUARED) {
            return deny(player, "rest.braritec_rpg.invalid_bed");
        }
        if (!StrawBedCamp.allowed(player.level(), head)) {
            return deny(player, "rest.braritec_rpg.invalid_dimension");
        }
        if (!CampService.permitted(player, head)) {
            return deny(player, "rest.braritec_rpg.denied");
        }
        RpgServerConfig.RestBalance rest = RpgServerConfigService.current(player.level().getServer()).rest();
        // Both food and thirst must meet their configured minimums; the same test cancels a
        // running camp with reason resources.
        if (player.getFoodData().getFoodLevel() < rest.minimumFoodLevel() || PlayerThirstAttachments.getOrCreate(player).thirstLevel() < rest.minimumThirstLevel()) {
            return deny(player, "rest.braritec_rpg.too_depleted");
        }
        // A null result means no campfire was found within campfireRadius, and that radius is
        // passed into the message.
        BlockPos fire = CampService.fire(player, head, rest.campfireRadius());
        if (fire == null) {
            return deny(player, "rest.braritec_rpg.needs_fire", rest.campfireRadius());
        }
        if (hasThreat(player, rest.threatRadius())) {
            return deny(player, "rest.braritec_rpg.monsters_nearby");
        }
        // A player already at full energy may still camp if CampService reports a need for rest.
        if (!hasEnergyRoom(player) && !CampService.needsRest(player)) {
            return deny(player, "rest.braritec_rpg.energy_full");
        }
        boolean sheltered = CampService.sheltered(player.level(), head);
        // Stores the start position for the movement check, the fire for the lit check, the game
        // time for duration, and the bed head for integrity checks.
        CAMPS.put(player.getUUID(), new CampSession(
                player.level().dimension().identifier().toString(), player.position(),
                fire.immutable(), player.level().getGameTime(), sheltered, head));
        player.setSprinting(false);
        player.sendSystemMessage(Component.translatable("rest.braritec_rpg.started",
                rest.campDurationTicks() / 20, Component.translatable(qualityKey(false, sheltered))), true);
        return InteractionResult.SUCCESS_SERVER;
    }

    private static void tick(MinecraftServer server) {
        // Bed tracking runs before camps each tick, so a player who lies down in a real bed is
        // already sleeping when the camp checks below run.
        trackBeds(server);
        // An explicit iterator lets sessions be removed mid-loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, CampSession>> iterator = CAMPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, CampSession> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            CampSession session = entry.getValue();
            // Players who are gone or dead lose the session with no feedback.
            if (player == null || !player.isAlive() || player.hasDisconnected()) {
                iterator.remove();
                continue;
            }
            RpgServerConfig.RestBalance rest = RpgServerConfigService.current(server).rest();
            // Config is read fresh each tick, so changed limits apply to camps already running.
            String reason = cancellationReason(player, session, rest);
            if (reason != null) {
                iterator.remove();
                ContextualFeedbackService.denied(player, "camp_cancel_" + reason,
                        "rest.braritec_rpg.cancelled." + reason);
                continue;
            }
            // Progress is reported every tick that passes the cancellation checks, including the
            // tick the camp completes.
            CampService.progress(player, session.startedAt(), rest.campDurationTicks());
            // E.g. started at tick 1000 with a 600-tick duration, the camp completes on the first
            // tick at or after 1600.
            if (player.level().getGameTime() - session.startedAt() < rest.campDurationTicks()) {
                continue;
            }
            // The session is removed before completion, so it ends even if the bed cannot be
            // consumed and no reward is paid.
            iterator.remove();
            completeCamp(player, session, rest);
        }
    }

    /**
     * Sleep is detected by polling: the first sleeping tick opens a BedSession, and the first
     * non-sleeping tick closes it and may pay out.
     */
    private static void trackBeds(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Runs for every online player each tick, whether or not they are resting.
            CampService.tickInfo(player);
            BedSession previous = BEDS.get(player.getUUID());
            if (player.isSleeping()) {
                // putIfAbsent keeps the first sleeping tick as the start; shelter is fixed then,
                // as no sky visible from the sleeping block.
                BEDS.putIfAbsent(player.getUUID(), new BedSession(
                        player.level().dimension().identifier().toString(), player.level().getGameTime(),
                        !player.level().canSeeSky(player.blockPosition())));
                continue;
            }
            if (previous != null) {
                BEDS.remove(player.getUUID());
                if (player.isAlive()
                        && player.level().dimension().identifier().toString().equals(previous.dimension())
                        && player.level().getGameTime() - previous.startedAt() >= 80L) {
                    completeBed(player, previous.sheltered(), RpgServerConfigService.current(server).rest());
                }
            }
        }
    }

    /**
     * Returns the first failing condition as a suffix for the feedback and message keys, or null
     * if the camp may continue.
     */
    private static String cancellationReason(ServerPlayer player, CampSession session, RpgServerConfig.RestBalance rest) {
        if (!player.level().dimension().identifier().toString().equals(session.dimension())) {
            return "dimension";
        }
        if (player.position().distanceToSqr(session.start()) > MAX_MOVEMENT_SQUARED) {
            return "moved";
        }
        // Sleeping in any bed ends a camp, as does the camp bed being broken or becoming occupied,
        // since intact rejects occupied halves.
        if (player.isSleeping() || !StrawBedCamp.intact(player.level(), session.bed())) {
            return "bed";
        }
        if (!StrawBedCamp.allowed(player.level(), session.bed())) {
            return "dimension";
        }
        // An unloaded campfire chunk counts as a lost fire rather than being waited out.
        if (!player.level().hasChunkAt(session.campfire())
                || !CampfireBlock.isLitCampfire(player.level().getBlockState(session.campfire()))) {
            return "fire";
        }
        if (!CampService.permitted(player, session.bed()) || !PetService.access(player, session.campfire())) {
            return "permission";
        }
        if (hasThreat(player, rest.threatRadius())) {
            return "threat";
        }
        if (player.getFoodData().getFoodLevel() < rest.minimumFoodLevel()
                || PlayerThirstAttachments.getOrCreate(player).thirstLevel() < rest.minimumThirstLevel()) {
            return "resources";
        }
        // Ends the camp early once energy is full and CampService no longer reports a need for
        // rest.
        if (!hasEnergyRoom(player) && !CampService.needsRest(player)) {
            return "restored";
        }
        return null;
    }

    private static void completeCamp(ServerPlayer player, CampSession session, RpgServerConfig.RestBalance rest) {
        // Shelter is measured again at completion, so the reward follows the bed's current
        // surroundings.
        boolean sheltered = CampService.sheltered(player.level(), session.bed());
        // Consuming removes the straw bed; if it is no longer intact or allowed, the camp ends
        // with no reward, drain or message.
        if (!StrawBedCamp.consume(player.level(), session.bed())) {
            return;
        }
        CampService.rested(player);
        int percent = sheltered ? rest.shelteredCampEnergyPercent() : rest.exposedCampEnergyPercent();
        // gained is the real increase after capping, which is what the reward message shows.
        int gained = restoreEnergy(player, percent);
        // Camping costs thirst and food on top of the energy gain, using the survival config's
        // drain settings.
        PlayerThirstAttachments.update(player, data -> data.advance(rest.campThirstDrainUnits(), false, 0,
                RpgServerConfigService.current(player.level().getServer()).survival().thirstDrainUnitsPerPoint(),
                RpgServerConfigService.current(player.level().getServer()).survival().dehydrationDamageIntervalTicks()));
        player.causeFoodExhaustion((float) rest.campFoodExhaustion());
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.STRAW_BED_BREAK_LEAVE,
                SoundSource.PLAYERS, 0.8F, 0.8F);
        ContextualFeedbackService.reward(player, "rest.braritec_rpg.completed",
                Component.translatable(qualityKey(false, sheltered)), gained);
    }

    private static void completeBed(ServerPlayer player, boolean sheltered, RpgServerConfig.RestBalance rest) {
        // Bed rests use the bed percentages, and no bed is consumed and no thirst or food cost
        // applies.
        int percent = sheltered ? rest.shelteredBedEnergyPercent() : rest.exposedBedEnergyPercent();
        int gained = restoreEnergy(player, percent);
        ContextualFeedbackService.reward(player, "rest.braritec_rpg.bed_completed",
                Component.translatable(qualityKey(true, sheltered)), gained);
    }

    private static boolean hasEnergyRoom(ServerPlayer player) {
        // Strictly below maximum, so a player exactly at maximum has no room.
        return PlayerEnergyAttachments.getOrCreate(player).energyLevel()
                < EnergyRules.maximumEnergy(PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(), RpgServerConfigService.current(player.level().getServer()).attributes());
    }

    /**
     * Returns the energy actually added; e.g. current 25, maximum 30, percent 25 restores to 30
     * and returns 5.
     */
    private static int restoreEnergy(ServerPlayer player, int percent) {
        int maximum = EnergyRules.maximumEnergy(PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(), RpgServerConfigService.current(player.level().getServer()).attributes());
        // current is read before the update, so the returned difference is measured against the
        // old level.
        PlayerEnergyData current = PlayerEnergyAttachments.getOrCreate(player);
        int restored = RestRules.restoredEnergy(current.energyLevel(), maximum, percent);
        PlayerEnergyAttachments.update(player, ignored -> current.withState(restored, false));
        return restored - current.energyLevel();
    }

    private static boolean hasThreat(ServerPlayer player, int radius) {
        return CampService.threat(player, radius);
    }

    /**
     * Any bed session is dropped silently; feedback is sent only when a camp was actually running.
     */
    private static void cancel(ServerPlayer player, String reason) {
        BEDS.remove(player.getUUID());
        if (CAMPS.remove(player.getUUID()) != null) {
            ContextualFeedbackService.denied(player, "camp_cancel_" + reason,
                    "rest.braritec_rpg.cancelled." + reason);
        }
    }

    private static InteractionResult deny(ServerPlayer player, String key, Object... args) {
        // The feedback id gets a "straw_bed_" prefix while the message key is passed unchanged,
        // with args filling its placeholders.
        ContextualFeedbackService.denied(player, "straw_bed_" + key, key, args);
        return InteractionResult.FAIL;
    }

    private static void clear(UUID playerId) {
        CAMPS.remove(playerId);
        BEDS.remove(playerId);
    }

    /**
     * E.g. a sheltered camp maps to SHELTERED_CAMP and gives
     * "rest.braritec_rpg.quality.sheltered_camp".
     */
    private static String qualityKey(boolean bed, boolean sheltered) {
        return "rest.braritec_rpg.quality."
                + RestRules.quality(bed, sheltered).name().toLowerCase(Locale.ROOT);
    }

    /**
     * dimension is the level's identifier string; campfire and bed are immutable positions so
     * later block changes cannot alter them.
     */
    private record CampSession(String dimension, Vec3 start, BlockPos campfire, long startedAt,
                               boolean sheltered, BlockPos bed) {
    }

    private record BedSession(String dimension, long startedAt, boolean sheltered) {
    }
}
