/*
 * Holds the saved state of one companion: owner, mode, generation, three genes, breeding reserve,
 * optional home and a revision counter. Records are never mutated; every change method returns a
 * new copy with the revision advanced. Fresh companions get genes hashed from their entity UUID,
 * while children average their parents' genes plus a small seeded mutation. The codec enforces
 * value ranges on load, and the compact constructor rejects any schema other than CURRENT_SCHEMA.
 */
package dev.braritec.rpg.companion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

/** Immutable persistent companion state. */
public record CompanionData(int schemaVersion, UUID ownerId, CompanionMode mode,
        int generation, int vitalityGene, int speedGene, int defenseGene,
        int breedingReserve, String homeDimension, BlockPos homePosition, long revision) {
    /**
     * Decoding fails for genes outside 0..20, a reserve outside 0..4, a negative generation or
     * revision, or a non-positive schema version.
     */
    public static final Codec<CompanionData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ExtraCodecs.POSITIVE_INT.fieldOf("schema_version").forGetter(CompanionData::schemaVersion),
            UUIDUtil.CODEC.fieldOf("owner_id").forGetter(CompanionData::ownerId),
            CompanionMode.CODEC.fieldOf("mode").forGetter(CompanionData::mode),
            ExtraCodecs.NON_NEGATIVE_INT.fieldOf("generation").forGetter(CompanionData::generation),
            Codec.intRange(0, 20).fieldOf("vitality_gene").forGetter(CompanionData::vitalityGene),
            Codec.intRange(0, 20).fieldOf("speed_gene").forGetter(CompanionData::speedGene),
            Codec.intRange(0, 20).fieldOf("defense_gene").forGetter(CompanionData::defenseGene),
            Codec.intRange(0, 4).fieldOf("breeding_reserve").forGetter(CompanionData::breedingReserve),
            // Optional home fields let records without a bound home still decode.
            Codec.STRING.optionalFieldOf("home_dimension", "").forGetter(CompanionData::homeDimension),
            BlockPos.CODEC.optionalFieldOf("home_position", BlockPos.ZERO)
                    .forGetter(CompanionData::homePosition),
            ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("revision").forGetter(CompanionData::revision)
    ).apply(instance, CompanionData::new));
    public static final int CURRENT_SCHEMA = 1;
    public static final int WOLF_RESERVE_MAX = 4;

    public CompanionData {
        // Gene and reserve ranges are checked only on decode, not here. Null home fields are
        // rejected, so hasHome and the home goals can dereference them.
        if (schemaVersion != CURRENT_SCHEMA || generation < 0 || revision < 0 || homeDimension == null || homePosition == null) {
            throw new IllegalArgumentException("compañero inválido");
        }
        // immutable() stores a fixed position even if the caller passed a mutable one.
        homePosition = homePosition.immutable();
    }

    public CompanionData(int schemaVersion, UUID ownerId, CompanionMode mode, int generation,
            int vitalityGene, int speedGene, int defenseGene, int breedingReserve, long revision) {
        this(schemaVersion, ownerId, mode, generation, vitalityGene, speedGene, defenseGene,
                breedingReserve, "", BlockPos.ZERO, revision);
    }

    public static CompanionData generated(UUID ownerId, UUID entityId) {
        // Folding both UUID halves gives each entity a stable seed, so the same entity always gets
        // identical genes. The three genes use differently scaled seeds so that they differ from
        // one another.
        long seed = entityId.getMostSignificantBits() ^ entityId.getLeastSignificantBits();
        return new CompanionData(CURRENT_SCHEMA, ownerId, CompanionMode.DEFENDER, 0,
                gene(seed), gene(seed * 31L + 7L), gene(seed * 131L + 17L), 0, 0);
    }

    public static CompanionData inherited(CompanionData first, CompanionData second, UUID childId) {
        if (!first.ownerId.equals(second.ownerId)) throw new IllegalArgumentException("Parents must share an owner");
        // Rotating the low half by 17 bits before the XOR mixes the seed differently from
        // generated. The result depends on the child's own UUID, not only on its parents.
        long seed = childId.getMostSignificantBits()
                ^ Long.rotateLeft(childId.getLeastSignificantBits(), 17);
        // Children start PASSIVE, one generation past the older parent, with an empty reserve,
        // revision 0 and no home.
        return new CompanionData(CURRENT_SCHEMA, first.ownerId, CompanionMode.PASSIVE,
                Math.max(first.generation, second.generation) + 1,
                inheritedGene(first.vitalityGene, second.vitalityGene, seed),
                inheritedGene(first.speedGene, second.speedGene, seed * 31L + 7L),
                inheritedGene(first.defenseGene, second.defenseGene, seed * 131L + 17L), 0, 0);
    }

    private static int gene(long seed) {
        // The unsigned remainder keeps the result in 0..20 even when the mixed seed is negative.
        return (int) Long.remainderUnsigned(seed ^ (seed >>> 29), 21L);
    }

    private static int inheritedGene(int first, int second, long seed) {
        // Example: parents 10 and 13 average to 11, and a mutation of -1, 0 or +1 gives 10..12.
        // Parents 20 and 20 with +1 give 21, which is clamped to 20.
        int average = Math.floorDiv(first + second, 2);
        int mutation = (int) Long.remainderUnsigned(seed ^ (seed >>> 33), 3L) - 1;
        return Math.clamp(average + mutation, 0, 20);
    }

    public boolean hasHome() {
        return !homeDimension.isBlank();
    }

    public CompanionData withMode(CompanionMode value) {
        return new CompanionData(schemaVersion, ownerId, value, generation, vitalityGene,
                speedGene, defenseGene, breedingReserve, homeDimension, homePosition, nextRevision());
    }

    public CompanionData withHome(String dimension, BlockPos position) {
        return new CompanionData(schemaVersion, ownerId, mode, generation, vitalityGene,
                speedGene, defenseGene, breedingReserve, dimension, position, nextRevision());
    }

    /**
     * Reserve grows by one per call and stops at WOLF_RESERVE_MAX; the policy allows breeding only
     * once it reaches exactly that value.
     */
    public CompanionData addReserve() {
        return new CompanionData(schemaVersion, ownerId, mode, generation, vitalityGene,
                speedGene, defenseGene, Math.min(WOLF_RESERVE_MAX, breedingReserve + 1), homeDimension,
                homePosition, nextRevision());
    }

    public CompanionData consumeReadyReserve() {
        return new CompanionData(schemaVersion, ownerId, mode, generation, vitalityGene,
                speedGene, defenseGene, 0, homeDimension, homePosition, nextRevision());
    }

    private long nextRevision() {
        if (revision == Long.MAX_VALUE) {
            // Saturate instead of overflowing into an invalid negative revision.
            return Long.MAX_VALUE;
        }
        return revision + 1;
    }
}
