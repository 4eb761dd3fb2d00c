/*
 * Tracks, for each monster and player pair, a suspicion level that rises or falls with what the
 * monster can see and hear of the player, and turns it into a stage and a behavior. Each update
 * interval, coordinatedTick samples the nearest eligible monsters around every survival player,
 * advances suspicion through StealthPerceptionRules, and then applyBehavior makes the monster
 * target, investigate or watch. Damage events and block breaks add noise pulses and forced
 * exposure, and a detection spreads suspicion to nearby monsters. modifyAmbushDamage boosts
 * crouched melee hits from behind on unsuspecting monsters, and disperse wipes awareness for
 * smoke. All state lives in three static maps that are pruned each update and cleared when the
 * server stops.
 */
package dev.braritec.rpg.stealth;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.spell.Necromancy;
import dev.braritec.rpg.industry.spell.SpellDamage;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class StealthPerceptionService {
    /**
     * One entry per monster and player pair, so one monster can hold a different stage toward each
     * player.
     */
    private static final Map<AwarenessKey, Awareness> AWARENESS = new HashMap<>();
    /**
     * Holds only the strongest still-relevant noise pulse per player, because emitNoise merges new
     * pulses into the existing one.
     */
    private static final Map<UUID, NoisePulse> PLAYER_NOISE = new HashMap<>();
    /**
     * Server tick from which the player may land another ambush.
     */
    private static final Map<UUID, Long> AMBUSH_COOLDOWN = new HashMap<>();
    private static boolean initialized;

    private StealthPerceptionService() {}

    /**
     * Registers the tick task, the event hooks, the stop cleanup and the command; the synchronized
     * flag turns every later call into a no-op.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        RpgServerTickCoordinator.register("stealth_perception", 1, StealthPerceptionService::coordinatedTick);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(StealthPerceptionService::afterDamage);
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                // Breaking a block emits a 0.9 pulse lasting 8 ticks, which monsters within
                // hearing range pick up on their next sample.
                emitNoise(serverPlayer, 0.90, 8);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearRuntime());
        // The command reports the caller's own visibility and noise percentages.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
            dispatcher.register(Commands.literal("sigilo")
                    .executes(context -> status(context.getSource().getPlayerOrException()))));
        BraritecRpgMod.LOGGER.info("Percepcion gradual, ruido, investigacion y emboscadas registrados.");
    }

    private static void coordinatedTick(MinecraftServer server) {
        RpgServerConfig.StealthBalance balance = RpgServerConfigService.current(server).stealth();
        // Runs only on ticks that are multiples of the interval; with an interval of 5, ticks 0, 5
        // and 10 do work and the ticks between return at once.
        if (Math.floorMod(server.getTickCount(), balance.updateIntervalTicks()) != 0) {
            return;
        }
        long tick = server.getTickCount();
        // Collects the pairs sampled in this pass, so the pruning below can drop zero-suspicion
        // entries for monsters that left range.
        Set<AwarenessKey> observed = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Dead, creative and spectator players are not sampled, so their entries stop
            // refreshing and age out.
            if (!player.isAlive() || player.isCreative() || player.isSpectator()) {
                continue;
            }
            observePlayer(player, balance, tick, observed);
        }
        // Awareness entries expire after 200 ticks without observation; ambush cooldowns after 1200 ticks.
        AWARENESS.entrySet().removeIf(entry -> tick - entry.getValue().lastObservedTick > 200L
            || (entry.getValue().suspicion <= 0 && !observed.contains(entry.getKey())
                && tick >= entry.getValue().forcedExposureUntil));
        PLAYER_NOISE.entrySet().removeIf(entry -> entry.getValue().expiresAtTick < tick);
        AMBUSH_COOLDOWN.entrySet().removeIf(entry -> entry.getValue() + 1200L < tick);
    }

    private static void observePlayer(
            ServerPlayer player,
            RpgServerConfig.StealthBalance balance,
            long tick,
            Set<AwarenessKey> observed
    ) {
        ServerLevel level = player.level();
        // The box is wide enough for either sense; with visual 16 and hearing 12 it is max(22.4,
        // 18) = 22.4 blocks.
        double searchRange = Math.max(balance.baseVisualRange() * 1.4, balance.baseHearingRange() * 1.5);
        List<Monster> nearby = new ArrayList<>(level.getEntitiesOfClass(
            Monster.class,
            player.getBoundingBox().inflate(searchRange),
            StealthPerceptionService::eligible
        ));
        // Sorting nearest first makes the cap below keep the closest monsters and drop the
        // farthest.
        nearby.sort(Comparator.comparingDouble(player::distanceToSqr));
        if (nearby.size() > balance.maxMobsPerPlayer()) {
            // Clearing the subList view removes those elements from the backing list.
            nearby.subList(balance.maxMobsPerPlayer(), nearby.size()).clear();
        }

        NoisePulse pulse = PLAYER_NOISE.get(player.getUUID());
        // A pulse that has expired but is not yet pruned counts as silence.
        double actionNoise = pulse == null || pulse.expiresAtTick < tick ? 0 : pulse.intensity;
        // The squared threshold equals a speed of 0.04 blocks per tick.
        boolean moving = player.getDeltaMovement().lengthSqr() > 0.0016;
        int light = Math.max(0, Math.min(15, level.getMaxLocalRawBrightness(player.blockPosition())));
        double armor = armorNoise(player);
        StealthSurface surface = surface(level.getBlockState(player.blockPosition().below()));
        int agility = PlayerProgressionAttachments.getOrCreate(player).primaryAttributes().value(PrimaryAttribute.AGILITY);
        for (Monster mob : nearby) {
            AwarenessKey key = new AwarenessKey(mob.getUUID(), player.getUUID());
            observed.add(key);
            // A new entry starts UNAWARE with zero suspicion.
            Awareness state = AWARENESS.computeIfAbsent(key, ignored -> new Awareness());
            state.lastObservedTick = tick;
            double distance = Math.sqrt(mob.distanceToSqr(player));
            boolean lineOfSight = mob.getSensing().hasLineOfSight(player);
            int awarenessRank = awarenessRank(mob);
            StealthPerceptionRules.Sample sample = StealthPerceptionRules.sample(new StealthPerceptionRules.Input(
                distance,
                lineOfSight,
                moving,
                player.isCrouching(),
                player.isSprinting(),
                player.isSwimming(),
                player.isInvisible(),
                light,
                armor,
                actionNoise,
                surface,
                agility,
                awarenessRank
            ), balance);
            // The position is remembered only when the monster got some signal; otherwise the
            // older position stays for investigating.
            if (sample.visualSignal() > 0 || sample.auditorySignal() > 0) {
                state.lastSignalPosition = player.blockPosition().immutable();
            }
            // While forced exposure lasts, suspicion is pinned at the detection threshold and the
            // sample is ignored.
            if (tick < state.forcedExposureUntil) {
                state.suspicion = balance.detectionThreshold();
            } else {
                // Advances by the ticks elapsed since the last update, which is the update
                // interval.
                state.suspicion = StealthPerceptionRules.advance(
                    state.suspicion,
                    sample,
                    balance.updateIntervalTicks(),
                    balance
                );
            }
            StealthAwareness nextStage = StealthPerceptionRules.stage(state.suspicion, balance);
            // Must run before stage is overwritten, because it compares the new stage with the
            // previous one.
            onStageChange(player, mob, state, nextStage, tick);
            state.stage = nextStage;
            applyBehavior(level, mob, player, state, balance, tick);
        }
    }

    private static void applyBehavior(
            ServerLevel level,
            Monster mob,
            ServerPlayer player,
            Awareness state,
            RpgServerConfig.StealthBalance balance,
            long tick
    ) {
        if (state.stage == StealthAwareness.DETECTED) {
            // A monster already fighting another target keeps it; only a free monster, or one
            // already on this player, targets the player.
            if (mob.getTarget() == null || mob.getTarget() == player) {
                mob.setTarget(player);
            }
            // Alerts spread once per detection episode; the flag is re-armed only when the stage
            // drops back below SUSPICIOUS.
            if (!state.alertShared) {
                state.alertShared = true;
                shareAlert(level, mob, player, balance, tick);
            }
            return;
        }
        // A monster that is no longer DETECTED lets go of the player, unless forced exposure from
        // a hit still holds.
        if (mob.getTarget() == player && tick >= state.forcedExposureUntil) {
            mob.setTarget(null);
        }
        // Monsters busy with another target neither investigate nor watch.
        if (mob.getTarget() != null) {
            return;
        }
        BlockPos remembered = state.lastSignalPosition;
        if (state.stage == StealthAwareness.INVESTIGATING) {
            if (remembered == null) {
                return;
            }
            mob.getLookControl().setLookAt(
                remembered.getX() + 0.5,
                remembered.getY() + 0.5,
                remembered.getZ() + 0.5,
                30,
                30
            );
            // A path is started only when navigation is idle, so each update does not restart the
            // walk.
            if (mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(remembered.getX() + 0.5, remembered.getY(), remembered.getZ() + 0.5, 0.82);
            }
        } else if (state.stage == StealthAwareness.SUSPICIOUS) {
            if (remembered != null) {
                mob.getLookControl().setLookAt(
                    remembered.getX() + 0.5,
                    remembered.getY() + 0.5,
                    remembered.getZ() + 0.5,
                    20,
                    20
                );
            }
        } else {
            // Any stage other than DETECTED, INVESTIGATING or SUSPICIOUS re-arms alert sharing.
            state.alertShared = false;
        }
    }

    private static void shareAlert(
            ServerLevel level,
            Monster source,
            ServerPlayer player,
            RpgServerConfig.StealthBalance balance,
            long tick)
    {
        // Higher rarity shares more suspicion, capped at detection; with alertSuspicion 40, rank 2
        // and threshold 100, allies get min(100, 50) = 50.
        int sharedSuspicion = Math.min(
            balance.detectionThreshold(),
            balance.alertSuspicion() + awarenessRank(source) * 5
        );
        int shared = 0;
        // The box is centered on the source's block and includes the source itself, which is
        // skipped below.
        for (Monster ally : level.getEntitiesOfClass(
            Monster.class,
            new AABB(source.blockPosition()).inflate(balance.alertRadius()),
            StealthPerceptionService::eligible
        )) {
            // At most 24 allies are alerted.
            if (ally == source || shared >= 24) {
                continue;
            }
            Awareness awareness = AWARENESS.computeIfAbsent(
                new AwarenessKey(ally.getUUID(), player.getUUID()),
                ignored -> new Awareness()
            );
            // Taking the max means a shared alert never lowers an ally's existing suspicion.
            awareness.suspicion = Math.max(awareness.suspicion, sharedSuspicion);
            // Refreshing the tick keeps the entry from being pruned even when the ally is not
            // among the player's nearest monsters.
            awareness.lastObservedTick = tick;
            // The ally's stage only updates on its next observation, and it then investigates the
            // player's position at alert time.
            awareness.lastSignalPosition = player.blockPosition().immutable();
            shared++;
        }
        if (shared > 0) {
            ProgressiveHelpService.onMilestone(player, HelpMilestone.STEALTH_COUNTERMEASURE_OBSERVED);
            if (StealthFeedback.allow(player, 4)) {
                player.sendSystemMessage(Component.translatable("stealth.braritec_rpg.alert_shared"), true);
            }
        }
    }

    private static void onStageChange(
            ServerPlayer player,
            Monster mob,
            Awareness state,
            StealthAwareness next,
            long tick)
    {
        // Feedback is given only for a rise in stage, and at most once per 20 ticks per pair; the
        // stage itself still advances in the caller when feedback is skipped.
        if (next.ordinal() <= state.stage.ordinal()
            || (state.lastFeedbackTick != Long.MIN_VALUE
                && tick - state.lastFeedbackTick < 20L))
        {
            return;
        }
        state.lastFeedbackTick = tick;
        // The milestone is recorded before the StealthFeedback gate, so it counts even when the
        // message is suppressed.
        if (next == StealthAwareness.SUSPICIOUS) {
            ProgressiveHelpService.onMilestone(player, HelpMilestone.STEALTH_SUSPICION_OBSERVED);
        }
        if (!StealthFeedback.allow(player, next.ordinal())) {
            return;
        }
        if (next == StealthAwareness.SUSPICIOUS) {
            player.sendSystemMessage(Component.translatable(
                "stealth.braritec_rpg.suspicious",
                mob.getDisplayName()
            ), true);
        } else if (next == StealthAwareness.INVESTIGATING) {
            player.sendSystemMessage(Component.translatable(
                "stealth.braritec_rpg.investigating",
                mob.getDisplayName()
            ), true);
        } else if (next == StealthAwareness.DETECTED) {
            player.sendSystemMessage(Component.translatable(
                "stealth.braritec_rpg.detected",
                mob.getDisplayName()
            ), true);
        }
    }

    private static void afterDamage(LivingEntity damaged, DamageSource source, float baseDamage, float damage, boolean blocked) {
        // Only damage that actually landed on an eligible monster counts.
        if (damage <= 0 || !(damaged instanceof Monster mob) || !eligible(mob)) {
            return;
        }
        // Credits the owner of the damage first, then the direct entity, so a tamed pet or a shot
        // projectile traces back to its player.
        ServerPlayer player = responsiblePlayer(source.getEntity());
        if (player == null) {
            player = responsiblePlayer(source.getDirectEntity());
        }
        if (player == null) {
            return;
        }
        // Besides exposing the hit monster, the hit makes a 1.25 noise pulse for 10 ticks that
        // nearby monsters can hear.
        expose(mob, player, player.level().getServer().getTickCount());
        emitNoise(player, 1.25, 10);
    }

    /**
     * Returns the damage unchanged unless it is a direct hit by a crouching player, not a spell or
     * artifact, on an eligible monster; projectiles fail because the direct entity must be the
     * attacker.
     */
    public static float modifyAmbushDamage(LivingEntity victim, DamageSource source, float damage) {
        if (SpellDamage.active(source) || source.is(ArtifactRuntime.DAMAGE) || damage <= 0
            || !(victim instanceof Monster mob) || !eligible(mob)
            || !(source.getEntity() instanceof ServerPlayer attacker)
            || source.getDirectEntity() != attacker || !attacker.isCrouching())
        {
            return damage;
        }
        RpgServerConfig.StealthBalance balance = RpgServerConfigService.current(
            attacker.level().getServer()
        ).stealth();
        long tick = attacker.level().getServer().getTickCount();
        // A player with no cooldown entry defaults to 0, which never blocks.
        if (AMBUSH_COOLDOWN.getOrDefault(attacker.getUUID(), 0L) > tick || !behind(attacker, mob)) {
            return damage;
        }
        Awareness awareness = AWARENESS.get(new AwarenessKey(mob.getUUID(), attacker.getUUID()));
        // A monster with no awareness entry counts as having zero suspicion.
        double suspicion = awareness == null ? 0 : awareness.suspicion;
        if (suspicion >= balance.suspicionThreshold()) {
            return damage;
        }
        float multiplier = StealthPerceptionRules.ambushMultiplier(awarenessRank(mob), balance);
        // The cooldown starts only after an ambush actually succeeds; at tick 1000 with a cooldown
        // of 200, the next ambush is possible from tick 1200.
        AMBUSH_COOLDOWN.put(attacker.getUUID(), tick + balance.ambushCooldownTicks());
        ProgressiveHelpService.onMilestone(attacker, HelpMilestone.STEALTH_AMBUSH_COMPLETED);
        // The message shows the bonus as a percent; a multiplier of 1.5 shows 50.
        attacker.sendSystemMessage(Component.translatable(
            "stealth.braritec_rpg.ambush",
            Math.round((multiplier - 1) * 100)
        ), true);
        return damage * multiplier;
    }

    public static void emitNoise(ServerPlayer player, double intensity, int durationTicks) {
        // Non-finite, zero or negative intensities and durations below one tick are ignored.
        if (player == null || !Double.isFinite(intensity) || intensity <= 0 || durationTicks < 1) {
            return;
        }
        long expires = player.level().getServer().getTickCount() + durationTicks;
        // Overlapping pulses merge to the louder intensity and the later expiry; 0.9 until tick
        // 108 merged with 1.25 until tick 110 gives 1.25 until 110.
        PLAYER_NOISE.merge(
            player.getUUID(),
            new NoisePulse(Math.min(2.0, intensity), expires),
            (left, right) -> new NoisePulse(
                Math.max(left.intensity, right.intensity),
                Math.max(left.expiresAtTick, right.expiresAtTick)
            )
        );
    }

    /**
     * A monster can be affected by smoke only if it is alive, in the player's level, and both
     * creature and territory rules allow this player to act at its position.
     */
    public static boolean permitsSmoke(ServerPlayer player, Monster monster) {
        return player != null && monster != null && player.level() == monster.level()
            && monster.isAlive()
            && CreatureAccess.allows(player.level(), monster.blockPosition(), player.getUUID())
            && TerritoryCompatibility.allows(
                player.level(), monster.blockPosition(), player.getUUID(),
                TerritoryCompatibility.Action.CONTROL
            );
    }

    public static void disperse(ServerPlayer player, double radius) {
        if (player == null || !Double.isFinite(radius) || radius <= 0) {
            return;
        }
        Set<UUID> nearby = new HashSet<>();
        // Unlike the perception scan, this box is filtered only by isAlive, and permitsSmoke then
        // decides.
        for (Monster monster : player.level().getEntitiesOfClass(
            Monster.class,
            player.getBoundingBox().inflate(radius),
            LivingEntity::isAlive
        )) {
            if (!permitsSmoke(player, monster)) {
                continue;
            }
            nearby.add(monster.getUUID());
            if (monster.getTarget() == player) {
                monster.setTarget(null);
            }
        }
        // Only this player's entries for the permitted monsters are removed; other players keep
        // their awareness of the same monsters.
        AWARENESS.entrySet().removeIf(entry -> entry.getKey().playerId().equals(player.getUUID())
            && nearby.contains(entry.getKey().mobId()));
        // Dropping the pulse also silences the player's recent noise right away.
        PLAYER_NOISE.remove(player.getUUID());
    }

    /**
     * Creates the entry if needed, so even a monster that was never sampled becomes fully aware
     * when hit.
     */
    private static void expose(Monster mob, ServerPlayer player, long tick) {
        Awareness awareness = AWARENESS.computeIfAbsent(
            new AwarenessKey(mob.getUUID(), player.getUUID()),
            ignored -> new Awareness()
        );
        // Direct hits keep the mob fully aware for 100 ticks.
        awareness.forcedExposureUntil = Math.max(
            awareness.forcedExposureUntil,
            tick + 100L
        );
        // Refreshing the tick keeps the entry alive through pruning while exposure is active.
        awareness.lastObservedTick = tick;
        awareness.lastSignalPosition = player.blockPosition().immutable();
    }

    /**
     * True when the attacker is more than about 110 degrees off the victim's facing, since the
     * cosine must be below -0.35.
     */
    private static boolean behind(ServerPlayer attacker, Monster victim) {
        Vec3 directionToAttacker = attacker.position().subtract(victim.position()).normalize();
        Vec3 forward = victim.getLookAngle().normalize();
        return forward.dot(directionToAttacker) < -0.35;
    }

    /**
     * Samples the player as if a rank-0 monster stood at distance 0 with line of sight, giving a
     * worst-case reading that ignores any real monster.
     */
    private static int status(ServerPlayer player) {
        RpgServerConfig.StealthBalance balance = RpgServerConfigService.current(
            player.level().getServer()
        ).stealth();
        boolean moving = player.getDeltaMovement().lengthSqr() > 0.0016;
        NoisePulse pulse = PLAYER_NOISE.get(player.getUUID());
        double action = pulse == null || pulse.expiresAtTick < player.level().getServer().getTickCount()
            ? 0 : pulse.intensity;
        int light = Math.max(0, Math.min(15, player.level().getMaxLocalRawBrightness(player.blockPosition())));
        int agility = PlayerProgressionAttachments.getOrCreate(player).primaryAttributes().agility();
        StealthPerceptionRules.Sample sample = StealthPerceptionRules.sample(new StealthPerceptionRules.Input(
            0,
            true,
            moving,
            player.isCrouching(),
            player.isSprinting(),
            player.isSwimming(),
            player.isInvisible(),
            light,
            armorNoise(player),
            action,
            surface(player.level().getBlockState(player.blockPosition().below())),
            agility,
            0
        ), balance);
        player.sendSystemMessage(Component.translatable(
            "stealth.braritec_rpg.status",
            Math.round(sample.visibility() * 100),
            Math.round(Math.min(1.0, sample.noise()) * 100)
        ));
        // A command result of 1 reports success to the dispatcher.
        return 1;
    }

    /**
     * Sums a weight per worn armor piece, capped at 1.0; iron helmet, iron chestplate, leather
     * leggings and no boots give 0.14 + 0.14 + 0.025 = 0.305.
     */
    private static double armorNoise(ServerPlayer player) {
        double total = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        }) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // The first matching substring wins, so the order of these checks decides an item's
            // weight.
            String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            if (path.contains("netherite")) {
                total += 0.16;
            } else if (path.contains("iron")) {
                total += 0.14;
            } else if (path.contains("diamond")) {
                total += 0.12;
            } else if (path.contains("bronze")) {
                total += 0.16;
            } else if (path.contains("chainmail") || path.contains("copper") || path.contains("golden")) {
                total += 0.10;
            } else if (path.contains("elytra")) {
                total += 0.08;
            } else {
                total += 0.025;
            }
        }
        return Math.min(1.0, total);
    }

    /**
     * The first match wins; moss_carpet contains carpet and is MUFFLED before the moss check, and
     * copper_block is RESONANT.
     */
    private static StealthSurface surface(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (path.contains("wool") || path.contains("carpet")) {
            return StealthSurface.MUFFLED;
        }
        if (path.contains("moss") || path.contains("snow") || path.contains("sand")
            || path.contains("dirt") || path.contains("grass") || path.contains("mud"))
        {
            return StealthSurface.SOFT;
        }
        if (path.contains("metal") || path.contains("copper") || path.contains("iron")
            || path.contains("glass") || path.contains("amethyst"))
        {
            return StealthSurface.RESONANT;
        }
        return StealthSurface.NORMAL;
    }

    /**
     * The rarity ordinal from the enemy profile, or 0 when the monster has no profile.
     */
    private static int awarenessRank(Mob mob) {
        EnemyProfile profile = EnemyAttachments.profile(mob);
        return profile == null ? 0 : profile.rarity().ordinal();
    }

    /**
     * Necromancy-marked monsters, dead monsters and the warden, wither and ender dragon are left
     * out of perception, damage hooks, alerts and ambushes.
     */
    private static boolean eligible(Monster mob) {
        if (Necromancy.marked(mob)) {
            return false;
        }
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        return mob.isAlive() && !path.equals("warden") && !path.equals("wither")
            && !path.equals("ender_dragon");
    }

    /**
     * Returns null when neither the entity nor its owner is a server player.
     */
    private static ServerPlayer responsiblePlayer(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof OwnableEntity ownable
            && ownable.getOwner() instanceof ServerPlayer owner)
        {
            return owner;
        }
        if (entity instanceof TraceableEntity traceable
            && traceable.getOwner() instanceof ServerPlayer traceOwner)
        {
            return traceOwner;
        }
        return null;
    }

    /**
     * Clearing everything at server stop means a later server start in the same process begins
     * with no leftover awareness, noise or cooldowns.
     */
    private static synchronized void clearRuntime() {
        StealthFeedback.clear();
        AWARENESS.clear();
        PLAYER_NOISE.clear();
        AMBUSH_COOLDOWN.clear();
    }

    private record AwarenessKey(UUID mobId, UUID playerId) {}

    private record NoisePulse(double intensity, long expiresAtTick) {}

    /**
     * Mutable per-pair state, updated in place by the tick pass, the damage hook and alert
     * sharing.
     */
    private static final class Awareness {
        private double suspicion;
        private StealthAwareness stage = StealthAwareness.UNAWARE;
        /**
         * Zero by default, which means no forced exposure at any positive tick.
         */
        private long forcedExposureUntil;
        private long lastObservedTick;
        /**
         * The MIN_VALUE sentinel means no feedback has been sent yet, which skips the 20-tick
         * throttle.
         */
        private long lastFeedbackTick = Long.MIN_VALUE;
        private boolean alertShared;
        /**
         * Null until the monster first sees or hears the player, is hit, or receives a shared
         * alert.
         */
        private BlockPos lastSignalPosition;
    }
}
