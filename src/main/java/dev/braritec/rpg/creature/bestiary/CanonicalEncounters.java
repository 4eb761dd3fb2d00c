/*
 * Picks a themed replacement mob and profile for a challenge room spawn, or else returns the
 * caller's fallback entity with no profile. choose uses the fallback when the run lacks spatial
 * data of schema 2 or higher, when the chunk is unloaded, when authored roles apply, or when the
 * seeded rolls or filters fail. Candidates from CanonicalProfiles are filtered by boss flag, slot
 * role, dimension, structure and biome theme, and a few fixed exclusions. A boss pick must also
 * pass an arena scan and a water match. targetVisible separately aims a mob at the nearest
 * eligible participant it can see.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.GeneralChallengeRuntime;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.living.IdentityEncounterCatalog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministic bounded encounter roster for current generated rooms. */
public final class CanonicalEncounters {
    /**
     * An empty profile marks the plain fallback, so apply returns true without touching the mob;
     * otherwise the result of CanonicalProfiles.apply is passed through.
     */
    public record Choice(String entity, String profile) {
        public boolean apply(Mob mob) { return profile.isEmpty() || CanonicalProfiles.apply(mob, profile); }
    }
    /**
     * An empty spatial Optional counts as not current, so such runs always keep their fallback
     * entities.
     */
    private static boolean current(ChallengeGenerator run) { return run.spatial().filter(p -> p.schema() >= 2).isPresent(); }
    /**
     * Rejects non-hostile profiles, TROOP and JOCKEY contexts, and the listed traits first. The
     * habitat comes from the bestiary definition when the entity id equals "braritec_rpg:" plus
     * a kind id, and from the profile otherwise. Overworld habitats are matched by substrings of
     * the structure and biome, and the first matching prefix decides. For example, habitat
     * "jungle" in a "desert" structure with biome "sparse_jungle" passes through the biome test.
     */
    private static boolean theme(CanonicalProfiles.Definition d, ServerLevel level, String structure, String biome) {
        if (!d.relation().equals("hostile") || d.context().equals("TROOP") || d.context().equals("JOCKEY")
                || d.traits().stream().anyMatch(t -> switch (t) {
                    case "clone", "echo", "visage", "vessel", "imperfect" -> true;
                    default -> false;
                })) return false;
        BestiaryKind kind = Arrays.stream(BestiaryKind.values()).filter(k -> ("braritec_rpg:" + k.id).equals(d.entity())).findFirst().orElse(null);
        CanonicalBestiary.Definition shape = (kind == null) ? null : CanonicalBestiary.of(kind);
        String habitat = (shape == null) ? d.habitat() : shape.habitat();
        // The Nether and the End accept only their own habitat families plus the named vanilla
        // entities.
        if (level.dimension() == Level.NETHER) return habitat.startsWith("nether_") || habitat.startsWith("fortress")
                || habitat.startsWith("forge_") || d.entity().equals("minecraft:hoglin") || d.entity().equals("minecraft:blaze");
        if (level.dimension() == Level.END) return habitat.startsWith("end_") || habitat.equals("enriched_end")
                || habitat.equals("sculk_end") || habitat.startsWith("sift_") || habitat.startsWith("sculk_")
                || d.entity().equals("minecraft:enderman") || d.entity().equals("minecraft:shulker");
        // Any dimension other than the three, and any foreign-dimension habitat in the overworld,
        // is rejected here.
        if (level.dimension() != Level.OVERWORLD || habitat.startsWith("nether_") || habitat.startsWith("fortress")
                || habitat.startsWith("end_") || habitat.contains("sculk_end") || habitat.equals("enriched_end") || habitat.startsWith("sift_")) return false;
        if (habitat.startsWith("ocean_")) return structure.contains("monument") || structure.contains("ocean");
        if (habitat.startsWith("jungle")) return structure.contains("jungle") || biome.contains("jungle");
        if (habitat.startsWith("frozen")) return structure.contains("igloo") || biome.contains("snow") || biome.contains("frozen");
        if (habitat.equals("desert")) return structure.contains("desert") || biome.contains("desert");
        if (habitat.startsWith("highland")) return biome.contains("peaks") || biome.contains("highland") || biome.contains("windswept");
        if (habitat.startsWith("illager") || habitat.startsWith("tower")) return structure.contains("mansion") || structure.contains("outpost") || structure.contains("trial");
        if (habitat.startsWith("swamp") || habitat.startsWith("marsh") || habitat.startsWith("witch")) return structure.contains("swamp") || biome.contains("swamp") || biome.contains("marsh");
        if (habitat.startsWith("cow")) return biome.contains("mushroom");
        if (habitat.startsWith("forge") || habitat.startsWith("copper") || habitat.startsWith("storm")) return structure.contains("trial");
        if (habitat.startsWith("crypt") || habitat.startsWith("cave") || habitat.startsWith("forest_cave") || habitat.startsWith("deep")) return structure.contains("mineshaft") || structure.contains("ancient_city") || structure.contains("trial");
        // A habitat that matches none of the prefixes above qualifies only through the "ancient"
        // trait, and only in a trial or mineshaft structure.
        return d.traits().contains("ancient") && (structure.contains("trial") || structure.contains("mineshaft"));
    }
    /**
     * The "sword" trait wins over any ability, and support abilities are checked before ranged
     * ones.
     */
    private static String role(CanonicalProfiles.Definition d) {
        if (d.traits().contains("sword")) return "melee";
        if (Set.of("LINK", "RAISE", "ROOTS", "SNARE", "MEND_ALLY", "SHIELD_LINK", "SUMMON_ZOMBIE",
                "SUMMON_BLAZE", "STORM_SUMMON", "CAULDRON", "PILLARS").contains(d.ability())) return "support";
        // The whole || chain forms the condition of the ternary, so a skeleton or pillager entity
        // counts as ranged whatever its ability is.
        return Set.of("ARROW", "VOLLEY", "SPORE_BOLT", "POISON_ARROW", "HARPOON", "WITHER_ARROW", "CHILL_BOLT", "FLAME_VOLLEY",
                "GUARDIAN_BEAM", "SOUL_BEAM", "GOO_BOLT", "DART_VOLLEY", "SOUL_VOLLEY", "LAVA_LOB").contains(d.ability())
                || d.entity().contains("skeleton") || d.entity().endsWith(":pillager") ? "ranged" : "melee";
    }
    /**
     * Non-bosses always pass. For bosses, a 13×6×13 box from one block below center to four above
     * is scanned. Every cell must be within 16 blocks of the run position (distSqr 256), loaded,
     * inside the border, permitted, and free of block entities. The bottom layer needs a sturdy
     * top face. The layers above must have no collision and, for water bosses, must hold water.
     * One bad cell rejects the spot.
     */
    private static boolean arena(ServerLevel level, ChallengeGenerator run, BlockPos center, CanonicalProfiles.Definition d) {
        if (!d.boss()) return true; boolean water = CanonicalTestBoss.water(d);
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-6, -1, -6), center.offset(6, 4, 6))) {
            if (p.distSqr(run.pos()) > 256 || !level.hasChunkAt(p) || !level.getWorldBorder().isWithinBounds(p) || !CreatureAccess.allows(level, p, null) || level.getBlockEntity(p) != null) return false;
            BlockState block = level.getBlockState(p);
            if (p.getY() < center.getY() ? !block.isFaceSturdy(level, p, Direction.UP)
                    : (!block.getCollisionShape(level, p).isEmpty() || (water && !level.getFluidState(p).is(FluidTags.WATER)))) return false;
        }
        return true;
    }
    public static Choice choose(ServerLevel level, ChallengeGenerator run, BlockPos pos, int wave, int index, boolean bossRoom, boolean allowBoss, String fallback) {
        Choice original = new Choice(fallback, ""); if (!current(run) || !level.hasChunkAt(pos)) return original;
        // When authored roles cover this wave, canonical choices never replace the fallback.
        if (IdentityEncounterCatalog.authoredRoles(run, wave, run.totalWaves())) return original;
        String structure = GeneralChallengeRuntime.structureType(run.structureId()); String biome = level.getBiome(pos).unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        // The seed depends only on activation, run position and wave, so every slot in a wave
        // starts from the same random stream.
        long seed = run.activation() ^ run.pos().asLong() ^ ((long) wave * 7146057691288625177L);
        // The 1-in-4 draw happens only for slot 0 of an allowed boss room, because of
        // short-circuiting. That shifts the later draws for that slot compared with the other
        // slots.
        SplittableRandom random = new SplittableRandom(seed); boolean boss = allowBoss && bossRoom && index == 0 && random.nextInt(4) == 0;
        // Non-boss slots keep the fallback on two of every three rolls.
        if (!boss && random.nextInt(3) != 0) return original;
        // Slot 0 takes any role, slot 2 takes ranged, and every other slot takes melee. Bosses
        // skip the role filter entirely.
        String desired = index == 0 ? "any" : (index == 2 ? "ranged" : "melee");
        List<CanonicalProfiles.Definition> choices = CanonicalProfiles.all().stream()
                .filter(d -> d.boss() == boss && (boss || desired.equals("any") || role(d).equals(desired)) && theme(d, level, structure, biome)
                        && !d.entity().equals("minecraft:ender_dragon") && !d.entity().equals("minecraft:wither") && d.mounts().isEmpty()
                        && !CanonicalProfiles.noProgressProfile(d)).toList();
        if (choices.isEmpty()) return original;
        // floorMod keeps the index in range even when nextInt is negative or the sum overflows.
        // For example, nextInt -7 with index 2 and 4 choices gives floorMod(-5, 4) = 3.
        int pick = Math.floorMod(random.nextInt() + index, choices.size());
        CanonicalProfiles.Definition selected = choices.get(pick);
        // Water profiles must stand in water and others must not. A failed arena or water test
        // returns the fallback rather than trying another candidate.
        return arena(level, run, pos, selected) && CanonicalTestBoss.water(selected) == level.getFluidState(pos).is(FluidTags.WATER)
                ? new Choice(selected.entity(), selected.id()) : original;
    }
    /**
     * Only listed participants that are alive, not spectating, not in creative, visible and
     * attackable count. The nearest one by squared distance becomes the target, and with none the
     * current target is left unchanged.
     */
    public static void targetVisible(Mob mob, List<UUID> participants) {
        if (mob.level() instanceof ServerLevel level) level.players().stream()
                .filter(p -> participants.contains(p.getUUID()) && p.isAlive() && !p.isSpectator() && !p.isCreative() && mob.hasLineOfSight(p) && mob.canAttack(p))
                .min(Comparator.comparingDouble(mob::distanceToSqr)).ifPresent(mob::setTarget);
    }
    private CanonicalEncounters() { }
}
