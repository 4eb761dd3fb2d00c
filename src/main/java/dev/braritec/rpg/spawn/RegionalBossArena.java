/*
 * Answers arena questions for a regional or End boss mob: who may take part, which arena fixture
 * block entities belong to its fight, and whether those fixtures are active. Boss state comes from
 * view, which reads the mob's regional attachment or, in the End, the End encounter state.
 * fixtures rebuilds the fixture list on every query from one of three sources (an End challenge
 * generator site, a living site piece, or a box around a creative-context mob) and keeps only what
 * belongs accepts. prepare and clear change fixture state through arm and release, while the other
 * public methods only read it.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.challenge.GeneralChallengeRuntime;
import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.endgame.EndEncounterState;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.living.LivingArenaFixtureEntity;
import dev.braritec.rpg.industry.living.LivingArenaFixtures;
import dev.braritec.rpg.industry.living.LivingSiteObservation;
import dev.braritec.rpg.industry.living.LivingSitePiece;
import dev.braritec.rpg.industry.living.LivingTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RegionalBossArena {
    /**
     * Common shape for boss state, whichever of the two sources it was read from.
     */
    public record View(String id, int phase, List<UUID> participants) {
    }

    /**
     * The regional attachment takes priority. End encounter state is consulted only when the mob
     * is in the End dimension, and null means the mob is not a tracked boss.
     */
    public static View view(Mob mob) {
        RegionalBossData regional = EnemyRuntime.regional(mob);
        if (regional != null) {
            return new View(regional.bossId(), regional.phase(), regional.participants());
        }
        if (mob.level() instanceof ServerLevel l && l.dimension() == Level.END) {
            EndEncounterState.Boss end = EndEncounterState.get(l.getServer()).boss(mob.getUUID());
            if (end != null) return new View(end.id(), end.phase(), end.participants());
        }
        return null;
    }

    /**
     * Because && binds tighter than ||, the creative alternative needs both a creative context and
     * a matching owner. A listed participant passes without either.
     */
    public static boolean eligible(ServerPlayer p, Mob mob) {
        View data = view(mob);
        return data != null && mob.isAlive() && mob.level() == p.level()
                && (data.participants().contains(p.getUUID())
                || CreativeMobContexts.test(mob) && p.getUUID().equals(CreativeMobContexts.owner(mob)));
    }

    /**
     * Returns the End generator tied to this mob only when it is active, not retired, in this
     * dimension, of one of the four End structure types, loaded, and still the generator block.
     * Otherwise it returns null.
     */
    private static ChallengeGenerator endSite(Mob mob) {
        if (!(mob.level() instanceof ServerLevel l) || l.dimension() != Level.END) return null;
        ChallengeGenerator g = ChallengeGeneratorState.get(l.getServer()).encounterForMob(mob.getUUID());
        if (g == null || g.retired() || !g.active()
                || !g.dimensionId().equals(l.dimension().identifier().toString())) {
            return null;
        }
        String type = GeneralChallengeRuntime.structureType(g.structureId());
        return Set.of(
                "braritec_rpg:end_chorus_sanctum",
                "braritec_rpg:end_resonance_vault",
                "braritec_rpg:end_obsidian_watch",
                "braritec_rpg:end_convergence"
        ).contains(type)
                && l.hasChunkAt(g.pos())
                && l.getBlockState(g.pos()).is(EndContent.generator())
                ? g
                : null;
    }

    private static LivingSitePiece piece(Mob mob) {
        return mob.level() instanceof ServerLevel l
                ? LivingSiteObservation.at(l, mob.blockPosition()).piece()
                : null;
    }

    /**
     * A fixture belongs when it is in the same level, in a loaded chunk, and no more than 16
     * blocks away (distSqr 256). It must then pass one of three tests in order: the creative owner
     * test, an End site offset match, or the living piece bounding box.
     */
    public static boolean belongs(Mob mob, LivingArenaFixtureEntity fixture) {
        if (!(mob.level() instanceof ServerLevel l) || fixture.getLevel() != l
                || !l.hasChunkAt(fixture.getBlockPos())
                || mob.blockPosition().distSqr(fixture.getBlockPos()) > 256.0
        ) return false;
        UUID own = CreativeMobContexts.owner(mob);
        if (own != null && fixture.testBy(own)) return true;
        ChallengeGenerator end = endSite(mob);
        // The fixture must have been authored at the generator position and sit exactly at one of
        // the END_SITES offsets from it, with that site's kind.
        if (end != null && fixture.authoredAt(end.pos())
                && LivingArenaFixtures.END_SITES.stream().anyMatch(site ->
                end.pos().offset(site.offset()).equals(fixture.getBlockPos())
                        && site.kind().equals(fixture.kind()))) return true;
        LivingSitePiece piece = piece(mob);
        return piece != null
                && piece.getBoundingBox().isInside(fixture.getBlockPos())
                && fixture.authoredAt(piece.templatePosition());
    }

    /**
     * Only one source is searched: the End site wins over a living piece, and the creative scan
     * runs only when neither exists. Every candidate is still checked by belongs.
     */
    private static List<LivingArenaFixtureEntity> fixtures(Mob mob) {
        if (!(mob.level() instanceof ServerLevel l)) return List.of();
        ArrayList<LivingArenaFixtureEntity> result = new ArrayList<>();
        LivingSitePiece piece = piece(mob);
        ChallengeGenerator end = endSite(mob);
        if (end != null) {
            for (LivingArenaFixtures.Site site : LivingArenaFixtures.END_SITES) {
                BlockPos at = end.pos().offset(site.offset());
                if (l.hasChunkAt(at) && l.getBlockEntity(at) instanceof LivingArenaFixtureEntity fixture
                        && belongs(mob, fixture)
                ) result.add(fixture);
            }
        } else if (piece != null) {
            for (LivingArenaFixtures.Site site : LivingArenaFixtures.SITES) {
                BlockPos at = piece.templatePosition().offset(site.offset());
                if (l.hasChunkAt(at) && l.getBlockEntity(at) instanceof LivingArenaFixtureEntity fixture
                        && belongs(mob, fixture)
                ) result.add(fixture);
            }
        } else if (CreativeMobContexts.test(mob)) {
            // Scans a 9 by 9 box, 5 blocks tall, from one below to three above the mob's feet.
            for (BlockPos pos : BlockPos.betweenClosed(
                    mob.blockPosition().offset(-4, -1, -4),
                    mob.blockPosition().offset(4, 3, 4)
            )) {
                if (l.hasChunkAt(pos) && l.getBlockEntity(pos) instanceof LivingArenaFixtureEntity fixture
                        && belongs(mob, fixture)) result.add(fixture);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Tests which side of origin an active anchor is on. For example, with origin (0,0,0), side
     * (1,0,0) and sign -1, an anchor block at x=-3 has centre x -2.5, and -2.5 times -1 is
     * positive, so the result is true.
     */
    public static boolean anchorOpen(Mob mob, Vec3 origin, Vec3 side, int sign) {
        return fixtures(mob).stream().anyMatch(f ->
                f.kind().equals("anchor")
                        && f.active(mob)
                        && Vec3.atCenterOf(f.getBlockPos()).subtract(origin).dot(side) * sign > 0
        );
    }

    public static boolean active(Mob mob, String kind) {
        return fixtures(mob).stream().anyMatch(f -> f.kind().equals(kind) && f.active(mob));
    }

    /**
     * 6.25 is 2.5 squared, so the position must be within 2.5 blocks of the fixture's bottom
     * centre.
     */
    public static boolean shelter(Mob mob, String kind, Vec3 position) {
        return fixtures(mob).stream().anyMatch(f ->
                f.kind().equals(kind) && f.active(mob)
                        && Vec3.atBottomCenterOf(f.getBlockPos()).distanceToSqr(position) < 6.25
        );
    }

    /**
     * Selects and arms one cover fixture for the ice_king rule from phase 2 onward, then signals
     * the choice with particles and an overlay message.
     */
    public static void prepare(Mob mob, String rule, int sequence, int phase, Vec3 marked) {
        if (!(mob.level() instanceof ServerLevel l)
                || !rule.equals("ice_king") || phase <= 1) return;
        View data = view(mob);
        if (data == null) return;
        // Sorting by packed position gives a stable order, so the same sequence number always maps
        // to the same cover.
        List<LivingArenaFixtureEntity> candidates = fixtures(mob).stream()
                .filter(f -> f.kind().equals("cover"))
                .sorted(Comparator.comparingLong(f -> f.getBlockPos().asLong()))
                .toList();
        if (candidates.isEmpty()) return;
        // The actor is the first online participant in this level who is eligible and can access
        // at least one cover. If none qualifies, the creative owner is used instead.
        ServerPlayer actor = data.participants().stream()
                .map(id -> l.getServer().getPlayerList().getPlayer(id))
                .filter(p -> p != null && p.level() == l && eligible(p, mob)
                        && candidates.stream().anyMatch(f ->
                        LivingTools.access(p, f.getBlockPos(), false)))
                .findFirst()
                .orElse(null);
        if (actor == null) {
            UUID owner = CreativeMobContexts.owner(mob);
            actor = owner == null ? null : l.getServer().getPlayerList().getPlayer(owner);
        }
        if (actor == null) return;
        ArrayList<LivingArenaFixtureEntity> permitted = new ArrayList<>();
        for (LivingArenaFixtureEntity fixture : candidates) {
            if (LivingTools.access(actor, fixture.getBlockPos(), false)) permitted.add(fixture);
        }
        if (permitted.isEmpty()) return;
        // floorMod keeps the index in range for any sequence. With 3 permitted covers, sequence 1
        // picks index 0, sequence 5 picks 1, and sequence 0 picks 2.
        LivingArenaFixtureEntity chosen =
                permitted.get(Math.floorMod(sequence - 1, permitted.size()));
        // Every candidate is released, including those the actor cannot access, before the chosen
        // one is armed. If arm fails, all covers stay released and nothing is signalled.
        for (LivingArenaFixtureEntity fixture : candidates) fixture.release(mob);
        if (!chosen.arm(mob, actor, 30, 100)) return;
        CombatSignals.ring(l, Vec3.atBottomCenterOf(chosen.getBlockPos()), 1.0, ParticleTypes.SNOWFLAKE);
        // Only eligible players within 16 blocks of the boss who have line of sight and access to
        // the chosen cover get the message.
        for (ServerPlayer p : l.getEntitiesOfClass(
                ServerPlayer.class,
                mob.getBoundingBox().inflate(16),
                p -> eligible(p, mob)
                        && mob.hasLineOfSight(p)
                        && LivingTools.access(p, chosen.getBlockPos(), false)
        )) {
            p.sendOverlayMessage(Component.translatable(
                    "rhythm.braritec_rpg.boss.ice_cover",
                    phase
            ));
        }
    }

    /**
     * Releases only the fixtures that fixtures currently finds, so fixtures in unloaded chunks or
     * out of range are not touched.
     */
    public static void clear(Mob mob) {
        for (LivingArenaFixtureEntity fixture : fixtures(mob)) fixture.release(mob);
    }

    private RegionalBossArena() {
    }
}
