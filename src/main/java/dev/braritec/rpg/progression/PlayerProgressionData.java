/*
 * Holds one player's persistent RPG progression as an immutable record and migrates older saves
 * into the current schema. The progression covers rank, available and spent attribute points,
 * allocated primary attributes, the highest experience level seen and a pending free-respec flag.
 * Every construction path ends in the compact constructor. It rejects impossible values, turns a
 * fully unspent maximum-rank legacy save into a balanced allocation, rescales over-budget
 * attributes and clamps totals. CODEC decodes through Serialized, which reports allocation errors
 * as DataResult failures and always produces the current schema, and STREAM_CODEC reuses it for
 * the network. observeVanillaLevel turns new experience levels into rank and available points.
 */
package dev.braritec.rpg.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * After construction these hold: each attribute is at most 20, spent points cover the allocated
 * total, rank is at most 100, and available plus spent never exceeds 100.
 */
public record PlayerProgressionData(
        int schemaVersion, int rpgRank, int availableAttributePoints, int spentAttributePoints,
        PrimaryAttributes primaryAttributes, int highestVanillaLevel, boolean freeBalanceRespec
) {
    /**
     * Saves with a lower version still decode but are migrated, while versions above it fail in
     * SCHEMA_VERSION_CODEC.
     */
    public static final int CURRENT_SCHEMA_VERSION = 4;
    /**
     * Rank and the point pool share a ceiling of 100, and observeVanillaLevel grants one point per
     * rank, so a maximum-rank player has exactly the whole attribute budget.
     */
    public static final int MAX_RPG_RANK = 100;
    public static final int MAX_ATTRIBUTE_POINTS = 100;

    private static final Codec<Integer> SCHEMA_VERSION_CODEC = Codec.intRange(1, CURRENT_SCHEMA_VERSION);
    /**
     * Missing optional fields fall back to zero, an empty attribute set or false, so saves lacking
     * later fields still parse; negative numbers fail here as decode errors instead of reaching
     * the constructor's exception.
     */
    private static final Codec<Serialized> SERIALIZED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SCHEMA_VERSION_CODEC.fieldOf("schema_version").forGetter(Serialized::schemaVersion),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("rpg_rank", 0).forGetter(Serialized::rpgRank),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("attribute_points_available", 0)
                    .forGetter(Serialized::availableAttributePoints),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("attribute_points_spent", 0)
                    .forGetter(Serialized::spentAttributePoints),
            PrimaryAttributes.CODEC.optionalFieldOf("primary_attributes", PrimaryAttributes.empty())
                    .forGetter(Serialized::primaryAttributes),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("highest_vanilla_level", 0)
                    .forGetter(Serialized::highestVanillaLevel),
            Codec.BOOL.optionalFieldOf("free_balance_respec", false).forGetter(Serialized::freeBalanceRespec)
    ).apply(instance, Serialized::new));

    /**
     * Decoding validates and migrates, but encoding copies every field unchanged, so a value built
     * in code with an older schemaVersion is written with that version.
     */
    public static final Codec<PlayerProgressionData> CODEC = SERIALIZED_CODEC.flatXmap(
            Serialized::toValidatedData,
            data -> DataResult.success(new Serialized(
                    data.schemaVersion(), data.rpgRank(), data.availableAttributePoints(),
                    data.spentAttributePoints(), data.primaryAttributes(), data.highestVanillaLevel(),
                    data.freeBalanceRespec()
            ))
    );

    /**
     * Network data goes through the same codec, so received values pass the same validation and
     * migration.
     */
    public static final StreamCodec<ByteBuf, PlayerProgressionData> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /**
     * Shared starting value at the current schema, so a new player gets no free respec.
     */
    private static final PlayerProgressionData INITIAL = new PlayerProgressionData(
            CURRENT_SCHEMA_VERSION, 0, 0, 0, PrimaryAttributes.empty(), 0, false);

    /**
     * These convenience constructors grant the free respec exactly when the given schema is older
     * than current.
     */
    public PlayerProgressionData(int schemaVersion, int rpgRank, int availableAttributePoints,
                                 int spentAttributePoints, PrimaryAttributes primaryAttributes,
                                 int highestVanillaLevel) {
        this(schemaVersion, rpgRank, availableAttributePoints, spentAttributePoints,
                primaryAttributes, highestVanillaLevel, schemaVersion < CURRENT_SCHEMA_VERSION);
    }

    /**
     * Without a stored highest level, the rank-based floor is used instead, e.g. rank 7 gives 70.
     */
    public PlayerProgressionData(int schemaVersion, int rpgRank, int availableAttributePoints,
                                 int spentAttributePoints) {
        this(schemaVersion, rpgRank, availableAttributePoints, spentAttributePoints,
                PrimaryAttributes.empty(), legacyLevelFloor(rpgRank), schemaVersion < CURRENT_SCHEMA_VERSION);
    }

    public PlayerProgressionData(int schemaVersion, int rpgRank, int availableAttributePoints,
                                 int spentAttributePoints, PrimaryAttributes primaryAttributes) {
        this(schemaVersion, rpgRank, availableAttributePoints, spentAttributePoints,
                primaryAttributes, legacyLevelFloor(rpgRank), schemaVersion < CURRENT_SCHEMA_VERSION);
    }

    public PlayerProgressionData {
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA_VERSION)
            throw new IllegalArgumentException("Unsupported progression schema: " + schemaVersion);
        if (rpgRank < 0 || availableAttributePoints < 0 || spentAttributePoints < 0 || highestVanillaLevel < 0)
            throw new IllegalArgumentException("Player progression values cannot be negative");
        if (primaryAttributes == null)
            throw new IllegalArgumentException("Primary attributes cannot be null");

        // The 20-per-attribute cap is also checked in Serialized.toValidatedData, which reports it
        // as a decode error rather than an exception.
        for (PrimaryAttribute attribute : PrimaryAttribute.values()) {
            if (primaryAttributes.value(attribute) > 20)
                throw new IllegalArgumentException("Primary attribute exceeds the Alpha cap: " + attribute.id());
        }

        // One-time migration for schema 1 or 2 saves at maximum rank with a highest level above
        // 1000 and all 100 points unspent: the points are allocated as balancedMaximum and marked
        // spent, leaving none available.
        if (schemaVersion <= 2
                && rpgRank >= MAX_RPG_RANK
                && highestVanillaLevel > legacyLevelFloor(MAX_RPG_RANK)
                && availableAttributePoints == MAX_ATTRIBUTE_POINTS
                && spentAttributePoints == 0
                && primaryAttributes.totalPoints() == 0) {
            primaryAttributes = balancedMaximum();
            spentAttributePoints = MAX_ATTRIBUTE_POINTS;
            availableAttributePoints = 0;
        }
        // Attributes capped at 20 can still total more than 100; scaling brings the total to
        // exactly 100, so spent becomes 100 and available drops to 0 whatever they were before.
        if (primaryAttributes.totalPoints() > MAX_ATTRIBUTE_POINTS) {
            primaryAttributes = scaleToBudget(primaryAttributes, MAX_ATTRIBUTE_POINTS);
            spentAttributePoints = Math.max(
                    (int) primaryAttributes.totalPoints(),
                    Math.min(spentAttributePoints, MAX_ATTRIBUTE_POINTS)
            );
            availableAttributePoints = Math.min(
                    availableAttributePoints,
                    MAX_ATTRIBUTE_POINTS - spentAttributePoints
            );
        }
        // Checked after scaling, so an over-budget allocation is rescaled rather than rejected;
        // apart from that, every allocated point must be covered by spent points.
        if (spentAttributePoints < primaryAttributes.totalPoints())
            throw new IllegalArgumentException("Allocated primary points cannot exceed spent points");

        // Final clamps cut available so it fits beside spent, e.g. spent 60 with available 55
        // keeps 40.
        rpgRank = Math.min(rpgRank, MAX_RPG_RANK);
        spentAttributePoints = Math.min(spentAttributePoints, MAX_ATTRIBUTE_POINTS);
        availableAttributePoints = Math.min(availableAttributePoints, MAX_ATTRIBUTE_POINTS - spentAttributePoints);
    }

    public static PlayerProgressionData initial() {
        return INITIAL;
    }

    private static PrimaryAttributes balancedMaximum() {
        // 15 + 15 + 14 × 5 = 100, exactly MAX_ATTRIBUTE_POINTS.
        return new PrimaryAttributes(15, 15, 14, 14, 14, 14, 14);
    }

    /**
     * Largest-remainder rescale: each value is multiplied by budget/total and floored, then
     * leftover points go one each to the largest remainders. E.g. seven 20s (total 140) to budget
     * 100 gives 2000/140 = 14 remainder 40 each, 98 assigned, and ties keep the lower index, so
     * the result is 15,15,14,14,14,14,14. total must be non-zero, and the constructor only calls
     * this above 100.
     */
    private static PrimaryAttributes scaleToBudget(PrimaryAttributes source, int budget) {
        PrimaryAttribute[] attributes = PrimaryAttribute.values();
        long total = source.totalPoints();
        int[] scaled = new int[attributes.length];
        long[] remainders = new long[attributes.length];
        int assigned = 0;
        for (int index = 0; index < attributes.length; index++) {
            // Long arithmetic keeps value × budget from overflowing int.
            long weighted = (long) source.value(attributes[index]) * budget;
            scaled[index] = (int) (weighted / total);
            remainders[index] = weighted % total;
            assigned += scaled[index];
        }
        while (assigned < budget) {
            int best = 0;
            for (int index = 1; index < remainders.length; index++)
                if (remainders[index] > remainders[best]) best = index;
            scaled[best]++;
            // Setting a used remainder to -1 stops one index from receiving two extra points; the
            // shortfall is always smaller than the attribute count, since each floor loses less
            // than one point.
            remainders[best] = -1;
            assigned++;
        }
        // The result is built by position, so the order of PrimaryAttribute.values() must match
        // the PrimaryAttributes constructor's parameters.
        return new PrimaryAttributes(scaled[0], scaled[1], scaled[2], scaled[3], scaled[4], scaled[5], scaled[6]);
    }

    // Saturates instead of overflowing when multiplying by 10.
    private static int legacyLevelFloor(int rank) {
        // Negative ranks map to 0; e.g. rank 100 gives 1000.
        return rank > Integer.MAX_VALUE / 10 ? Integer.MAX_VALUE : Math.max(0, rank) * 10;
    }

    /**
     * Rank follows one rank per ten levels of the highest level seen, is capped at 100, never
     * drops, and adds one available point per rank gained. E.g. rank 3, highest 35, 1 available,
     * seen at level 52: previous highest max(35, 30) = 35, next highest 52, next rank 5, 2 gained,
     * 3 available.
     */
    public PlayerProgressionData observeVanillaLevel(int vanillaLevel) {
        int safeLevel = Math.max(0, vanillaLevel);
        int legacyFloor = legacyLevelFloor(rpgRank);
        int previousHighest = Math.max(highestVanillaLevel, legacyFloor);
        // A record still on an older schema is always rebuilt, which upgrades its version even
        // when the level is not new.
        if (safeLevel <= previousHighest && schemaVersion == CURRENT_SCHEMA_VERSION) return this;

        int nextHighest = Math.max(previousHighest, safeLevel);
        int nextRank = Math.max(rpgRank, Math.min(MAX_RPG_RANK, nextHighest / 10));
        int ranksGained = nextRank - rpgRank;
        // Widened to long and saturated before narrowing; the constructor then clamps it to the
        // remaining budget.
        long nextAvailableLong = (long) availableAttributePoints + ranksGained;
        int nextAvailable = nextAvailableLong > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) nextAvailableLong;
        return new PlayerProgressionData(CURRENT_SCHEMA_VERSION, nextRank, nextAvailable,
                spentAttributePoints, primaryAttributes, nextHighest, freeBalanceRespec);
    }

    /**
     * Raw mirror of the stored fields without the constructor's checks, so problems can be
     * reported as DataResult errors before any exception could be thrown.
     */
    private record Serialized(int schemaVersion, int rpgRank, int availableAttributePoints,
                              int spentAttributePoints, PrimaryAttributes primaryAttributes,
                              int highestVanillaLevel, boolean freeBalanceRespec) {
        private DataResult<PlayerProgressionData> toValidatedData() {
            for (PrimaryAttribute attribute : PrimaryAttribute.values())
                if (primaryAttributes.value(attribute) > 20)
                    return DataResult.error(() -> "Primary attribute exceeds the Alpha cap: " + attribute.id());
            if (primaryAttributes.totalPoints() <= MAX_ATTRIBUTE_POINTS
                    && spentAttributePoints < primaryAttributes.totalPoints())
                return DataResult.error(() -> "Allocated primary points exceed spent points");
            // Any older-schema save earns a free respec, and a pending one is kept.
            boolean migratedFreeRespec = schemaVersion < CURRENT_SCHEMA_VERSION || freeBalanceRespec;
            // Built first with the stored schema so the constructor's schema 1–2 migration can
            // apply; the highest level is raised to at least rank × 10 for saves that predate that
            // field.
            PlayerProgressionData migrated = new PlayerProgressionData(
                    schemaVersion, rpgRank, availableAttributePoints, spentAttributePoints,
                    primaryAttributes, Math.max(highestVanillaLevel, legacyLevelFloor(rpgRank)), migratedFreeRespec);
            // Stamped with the current schema; the second construction runs on already-migrated
            // values, so nothing else changes.
            return DataResult.success(new PlayerProgressionData(
                    CURRENT_SCHEMA_VERSION, migrated.rpgRank, migrated.availableAttributePoints,
                    migrated.spentAttributePoints, migrated.primaryAttributes,
                    migrated.highestVanillaLevel, migrated.freeBalanceRespec));
        }
    }
}
