/*
 * Tracks the hazard rooms of running dungeon challenges for each server level and applies their
 * periodic effects to participants. `enter` records a `Threat` under the run's core position when
 * the room is one of the three hazard types and hazards are allowed; otherwise it drops any
 * earlier threat for that core. It then optionally announces the room. `tick` samples every 20
 * game ticks and discards threats whose run ended, changed wave, passed 600 ticks or lost its
 * loaded center. Surviving threats follow a 100-tick cycle of telegraph particles followed by one
 * hit. `resume` rebuilds a threat silently for a run restored from saved state.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.living.LivingTools;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DungeonRoomRuntime {

    /**
     * `core` is the key and the run lookup position, `center` is the point that exposure and
     * particles are measured from, and `began` is the game time that sets the cycle phase and age.
     */
    private record Threat(BlockPos core, BlockPos center, List<UUID> participants, DungeonRunPlanner.Room room, long began) {}

    /**
     * Static state shared by every call; inner maps are keyed by immutable core positions, and a
     * level's entry is removed once its map empties.
     */
    private static final Map<ServerLevel, Map<BlockPos, Threat>> ACTIVE = new WeakHashMap<>();

    private DungeonRoomRuntime() {
    }

    public static void clear(MinecraftServer server) {
        // Removes the threats of every level belonging to the given server, leaving other servers'
        // levels untouched.
        ACTIVE.keySet().removeIf(level -> level.getServer() == server);
    }

    /**
     * `relative` is a player position minus the block center of the room. Arrow gallery is a thin
     * slab along x (|z| under 0.65, |x| under 5). Frosted floor is a horizontal radius under 3 (9
     * is 3 squared) and spore cellar under 2.5 (6.25). Example: relative (2,0,2) gives 8, so it is
     * exposed on frosted floor but not in a spore cellar. Other room types never expose anyone.
     */
    public static boolean exposed(DungeonRunPlanner.RoomType type, Vec3 relative) {
        return switch (type) {
            case ARROW_GALLERY -> Math.abs(relative.z) < 0.65D
                    && Math.abs(relative.x) < 5.0D
                    && Math.abs(relative.y) < 3.0D;
            case FROSTED_FLOOR -> relative.x * relative.x + relative.z * relative.z < 9.0D
                    && Math.abs(relative.y) < 2.0D;
            case SPORE_CELLAR -> relative.x * relative.x + relative.z * relative.z < 6.25D
                    && Math.abs(relative.y) < 2.0D;
            default -> false;
        };
    }

    public static void tick(ServerLevel level) {
        if (level.getGameTime() % 20L != 0L) {
            return;
        }
        var active = ACTIVE.get(level);
        if (active == null) {
            return;
        }
        ChallengeGeneratorState state = ChallengeGeneratorState.get(level.getServer());
        // Iterates a snapshot because entries are removed from `active` inside the loop, which
        // would otherwise break iteration of the live map.
        for (var entry : List.copyOf(active.entrySet())) {
            Threat threat = entry.getValue();
            ChallengeGenerator run = state.at(level.dimension().identifier().toString(), threat.core());
            long elapsed = level.getGameTime() - threat.began();
            // A threat lives only while its run is active on the same wave and at most 600 ticks
            // after `began`; a `began` in the future also removes it.
            if (run == null || !run.active() || run.currentWave() != threat.room().wave() || elapsed < 0L || elapsed > 600L
                    || !level.hasChunkAt(threat.center())) {
                active.remove(entry.getKey());
                continue;
            }
            // For spatial runs the threat is kept but paused, with no particles and no hit, while
            // no participant is online, alive, non-spectating, allowed access and valid for the
            // current wave.
            if (run.spatial().isPresent() && threat.participants().stream()
                    .map(playerId -> level.getServer().getPlayerList().getPlayer(playerId))
                    .noneMatch(candidate -> candidate != null && candidate.level() == level && candidate.isAlive()
                            && !candidate.isSpectator() && LivingTools.access(candidate, run.pos(), false)
                            && run.spatial().get().valid(level, run.currentWave(), candidate))) {
                continue;
            }
            // Example: began 1000, sampled at 1060 gives elapsed 60, and 60 % 100 is 60, so the
            // hit fires; at 1140 elapsed is 140 and 40 is under 60, so only the telegraph draws.
            boolean hit = elapsed % 100L == 60L;
            if (elapsed % 100L < 60L) {
                Vec3 center = Vec3.atCenterOf(threat.center());
                if (threat.room().type() == DungeonRunPlanner.RoomType.ARROW_GALLERY) {
                    CombatSignals.line(level, center.add(-5.0D, 0.1D, 0.0D), center.add(5.0D, 0.1D, 0.0D), ParticleTypes.CRIT);
                } else if (threat.room().type() == DungeonRunPlanner.RoomType.FROSTED_FLOOR) {
                    CombatSignals.ring(level, center, 3.0D, ParticleTypes.SNOWFLAKE);
                } else if (threat.room().type() == DungeonRunPlanner.RoomType.SPORE_CELLAR) {
                    CombatSignals.ring(level, center, 2.5D, ParticleTypes.SPORE_BLOSSOM_AIR);
                }
            }
            if (!hit) {
                continue;
            }
            for (UUID id : threat.participants()) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                // Each participant is checked on its own; exposure uses the room center, not the
                // core.
                if (p == null || p.level() != level || !p.isAlive() || p.isSpectator()
                        || !LivingTools.access(p, threat.center(), false)
                        || !exposed(threat.room().type(), p.position().subtract(Vec3.atCenterOf(threat.center())))) {
                    continue;
                }
                switch (threat.room().type()) {
                    case ARROW_GALLERY -> {
                        Vec3 from = Vec3.atCenterOf(threat.center()).add(-5.0D, 1.0D, 0.0D);
                        // The arrow is fired from the gallery's west end, one block up, and only
                        // hits when nothing with a collider blocks the line to the player's eyes;
                        // fluids are ignored.
                        if (level.clip(new ClipContext(from, p.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS) {
                            p.hurtServer(level, p.damageSources().magic(), 2.0F);
                        }
                    }
                    case FROSTED_FLOOR -> p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0));
                    case SPORE_CELLAR -> p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0));
                    default -> {
                    }
                }
            }
        }
        // Dropping the empty inner map lets later ticks return early on the null lookup.
        if (active.isEmpty()) {
            ACTIVE.remove(level);
        }
    }

    public static void enter(ServerLevel level, BlockPos center, List<UUID> participants,
                             DungeonRunPlanner.Room room, int totalRooms) {
        enter(level, center, center, participants, room, totalRooms);
    }

    /** Restores the room context for a loaded active run. */
    public static void resume(ServerLevel level, ChallengeGenerator g) {
        // Does nothing for inactive runs, runs with no live mobs, non-spatial runs, or a core that
        // already has a threat.
        if (!g.active() || g.activeMobs().isEmpty() || g.spatial().isEmpty()
                || ACTIVE.getOrDefault(level, Map.of()).containsKey(g.pos())) {
            return;
        }
        SpatialDungeonPlan s = g.spatial().get();
        long age = level.getGameTime() - s.began();
        if (age < 0L || age > 600L) {
            return;
        }
        String type = GeneralChallengeRuntime.structureType(g.structureId());
        // Rebuilds the room from the same deterministic plan inputs (structure type, or the raw id
        // when the type is blank, with activation as seed), so the same wave yields the same room.
        DungeonRunPlanner.Room room = SpatialDungeonPlan.roomRule(g,
                DungeonRunPlanner.plan(type.isBlank() ? g.structureId() : type, g.activation(),
                        g.totalWaves(), 1000).room(g.currentWave()), g.totalWaves());
        // Passes the saved `began` so the cycle phase and the 600-tick limit continue, and `false`
        // for announce so no messages repeat.
        enter(level, g.pos(), SpatialDungeonPlan.center(g, g.currentWave()), g.participants(), room, g.totalWaves(),
                SpatialDungeonPlan.hazardAllowed(g, g.currentWave(), room), s.began(), false);
    }

    public static void enter(ServerLevel level, BlockPos core, BlockPos center, List<UUID> participants,
                             DungeonRunPlanner.Room room, int totalRooms) {
        enter(level, core, center, participants, room, totalRooms, true, level.getGameTime(), true);
    }

    public static void enter(ServerLevel level, BlockPos core, BlockPos center, List<UUID> participants,
                             DungeonRunPlanner.Room room, int totalRooms, boolean hazard, long began, boolean announce) {
        // Only the three hazard types are tracked; any other room removes the old threat for this
        // core, so a previous hazard stops when the run moves on.
        if (hazard && (room.type() == DungeonRunPlanner.RoomType.ARROW_GALLERY
                || room.type() == DungeonRunPlanner.RoomType.FROSTED_FLOOR
                || room.type() == DungeonRunPlanner.RoomType.SPORE_CELLAR)) {
            // Re-entering with the same core replaces the earlier threat; participants are copied
            // at this point.
            ACTIVE.computeIfAbsent(level, k -> new LinkedHashMap<>()).put(core.immutable(),
                    new Threat(core.immutable(), center.immutable(), List.copyOf(participants), room, began));
        } else {
            var active = ACTIVE.get(level);
            if (active != null) {
                active.remove(core);
            }
        }
        if (!announce) {
            return;
        }
        SimpleParticleType particle = EndContent.particle("dungeon_room/" + room.type().id());
        level.sendParticles(particle, center.getX() + 0.5D, center.getY() + 1.1D, center.getZ() + 0.5D,
                24, 1.8D, 0.8D, 1.8D, 0.04D);
        // The miniboss vault gets the ominous activation sound and every other room gets the
        // detection sound.
        level.playSound(null, center,
                room.type() == DungeonRunPlanner.RoomType.MINIBOSS_VAULT
                        ? SoundEvents.TRIAL_SPAWNER_OMINOUS_ACTIVATE
                        : SoundEvents.TRIAL_SPAWNER_DETECT_PLAYER,
                SoundSource.BLOCKS, 0.9F, 1.0F);
        for (UUID id : participants) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            // Only participants in this level within 16 blocks of the center (256 is 16 squared)
            // are told; dead players are not filtered out here.
            if (player == null || player.level() != level || player.isSpectator()
                    || player.distanceToSqr(Vec3.atCenterOf(center)) > 256.0D) {
                continue;
            }
            // The `true` flag sends the room summary to the action bar, and the next message goes
            // to chat.
            player.sendSystemMessage(Component.translatable("challenge.braritec_rpg.room",
                    room.wave(), totalRooms,
                    Component.translatable("challenge.braritec_rpg.room." + room.type().id()),
                    Component.translatable("challenge.braritec_rpg.risk." + room.risk().name().toLowerCase())), true);
            player.sendSystemMessage(hazard
                    ? Component.translatable("purpose.braritec_rpg.room." + room.type().id())
                    : SpatialDungeonPlan.text("compact_safe"));
        }
    }
}
