/*
 * Carries one spyglass target from server to client as an immutable record with a fixed binary
 * layout. STREAM_CODEC writes the fields in declaration order and decodes by calling the same
 * constructors, so each nested record and then the outer record re-check their fields on both
 * sides. Malformed or inconsistent data therefore fails with an IllegalArgumentException during
 * construction or decoding. The outer constructor enforces profile-specific rules: enemy views
 * must agree with their rarity, neutral views may not carry enemy-only fields, and unprofiled
 * views must carry no RPG data at all.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.enemy.EnemyAbility;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.neutral.NeutralMobProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Bounded, canonical public view of one spyglass target. */
public record SpyglassTargetSnapshot(
        int schemaVersion,
        int entityId,
        Identity identity,
        PrimaryAttributes primaryAttributes,
        CombatStats combatStats,
        List<String> abilityIds,
        List<EquipmentEntry> equipment,
        Optional<FormationSummary> formation
) {
    /**
     * The constructor accepts only this version, so a snapshot encoded with any other value cannot
     * be decoded.
     */
    public static final int CURRENT_SCHEMA_VERSION = 6;
    public static final String PROFILE_NONE = "none";
    public static final String PROFILE_ENEMY = "enemy";
    public static final String PROFILE_NEUTRAL = "neutral";
    public static final int MAX_ABILITIES = 4;
    public static final int MAX_EQUIPMENT = 6;
    /**
     * Sentinel for an absent optional stat. validateOptionalStat allows exactly this negative
     * value and no other.
     */
    public static final double MISSING_STAT = -1.0;

    private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> ABILITY_ID_CODEC =
            ByteBufCodecs.stringUtf8(32).cast();
    /**
     * Each ability id is limited to 32 characters, and the list codec caps the list at
     * MAX_ABILITIES entries.
     */
    private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, List<String>> ABILITY_IDS_CODEC =
            ABILITY_ID_CODEC.apply(ByteBufCodecs.list(MAX_ABILITIES));
    private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, List<EquipmentEntry>> EQUIPMENT_CODEC =
            EquipmentEntry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_EQUIPMENT));

    /**
     * Field order here is the wire order, and both ends must agree on it. The formation is written
     * as an optional, so an absent one costs only a presence flag.
     */
    public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, SpyglassTargetSnapshot> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SpyglassTargetSnapshot::schemaVersion,
                    ByteBufCodecs.VAR_INT, SpyglassTargetSnapshot::entityId,
                    Identity.STREAM_CODEC, SpyglassTargetSnapshot::identity,
                    PrimaryStatsCodec.STREAM_CODEC, SpyglassTargetSnapshot::primaryAttributes,
                    CombatStats.STREAM_CODEC, SpyglassTargetSnapshot::combatStats,
                    ABILITY_IDS_CODEC, SpyglassTargetSnapshot::abilityIds,
                    EQUIPMENT_CODEC, SpyglassTargetSnapshot::equipment,
                    ByteBufCodecs.optional(FormationSummary.STREAM_CODEC), SpyglassTargetSnapshot::formation,
                    SpyglassTargetSnapshot::new
            );

    /**
     * Copies both lists first, so later changes to the caller's lists cannot alter the snapshot;
     * List.copyOf also throws on a null list or a null element. The profile rules below then run
     * on the copied lists.
     */
    public SpyglassTargetSnapshot {
        abilityIds = List.copyOf(abilityIds);
        equipment = List.copyOf(equipment);
        if (schemaVersion != CURRENT_SCHEMA_VERSION
                || entityId < 0
                || identity == null
                || primaryAttributes == null
                || combatStats == null
                || formation == null) {
            throw new IllegalArgumentException("Invalid spyglass target metadata");
        }
        // Ability ids must be unique. For example, ["a","a"] gives a set of size 1 against a list
        // of size 2 and is rejected.
        if (abilityIds.size() > MAX_ABILITIES
                || new HashSet<>(abilityIds).size() != abilityIds.size()) {
            throw new IllegalArgumentException("Invalid spyglass ability list");
        }
        if (equipment.size() > MAX_EQUIPMENT) {
            throw new IllegalArgumentException("Too many equipment entries");
        }
        Set<String> slots = new HashSet<>(equipment.stream().map(EquipmentEntry::slotId).toList());
        if (slots.size() != equipment.size()) {
            throw new IllegalArgumentException("Duplicate equipment slots");
        }
        // In an enemy view, the rarity must resolve, the ability count must equal the rarity's
        // slot count exactly, and primary attributes may total at most 20 points.
        if (identity.enemyProfile()) {
            EnemyRarity rarity = EnemyRarity.fromId(identity.rarityId())
                    .orElseThrow(() -> new IllegalArgumentException("Unknown enemy rarity"));
            if (abilityIds.size() != rarity.abilitySlots()
                    || primaryAttributes.totalPoints() > 20L) {
                throw new IllegalArgumentException("Profile view does not match its rarity");
            }
            // A procedural name is required when the rarity has one. A title must be present
            // exactly when the rarity has one. For example, hasTitle true with a blank title makes
            // both sides true and throws.
            if ((rarity.hasProceduralName() && identity.proceduralName().isBlank())
                    || rarity.hasTitle() == identity.titleId().isBlank()) {
                throw new IllegalArgumentException("Public identity does not match its rarity");
            }
            for (String abilityId : abilityIds) {
                EnemyAbility ability = EnemyAbility.fromId(abilityId)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown enemy ability"));
                if (!ability.alphaFunctional()) {
                    throw new IllegalArgumentException(
                            "Unimplemented enemy ability in public view"
                    );
                }
            }
            // Checks each unordered pair once, with left before right, asking only whether the
            // earlier ability is compatible with the later one.
            for (int left = 0; left < abilityIds.size(); left++) {
                for (int right = left + 1; right < abilityIds.size(); right++) {
                    EnemyAbility first = EnemyAbility.fromId(abilityIds.get(left)).orElseThrow();
                    EnemyAbility second = EnemyAbility.fromId(abilityIds.get(right)).orElseThrow();
                    if (!first.isCompatibleWith(second)) {
                        throw new IllegalArgumentException(
                                "Incompatible enemy abilities in public view"
                        );
                    }
                }
            }
            // Each single primary attribute is also capped at 20.
            for (PrimaryAttribute attribute : PrimaryAttribute.values()) {
                if (primaryAttributes.value(attribute) > 20) {
                    throw new IllegalArgumentException(
                            "Primary attribute exceeds the Alpha cap"
                    );
                }
            }
        } else if (identity.neutralProfile()) {
            // A neutral view may carry no rarity, title or abilities, and its point total must be
            // one that NeutralMobProfile supports.
            if (!identity.rarityId().isBlank() || !identity.titleId().isBlank()
                    || !abilityIds.isEmpty()
                    || !NeutralMobProfile.isSupportedBudget(primaryAttributes.totalPoints())) {
                throw new IllegalArgumentException(
                        "Neutral profile cannot claim enemy-only fields"
                );
            }
            for (PrimaryAttribute attribute : PrimaryAttribute.values()) {
                if (primaryAttributes.value(attribute) > 20) {
                    throw new IllegalArgumentException(
                            "Neutral primary attribute exceeds the Alpha cap"
                    );
                }
            }
        } else if (!identity.rarityId().isBlank()
                || !identity.titleId().isBlank()
                || primaryAttributes.totalPoints() != 0L
                || !abilityIds.isEmpty()) {
            throw new IllegalArgumentException(
                    "Legacy fallback cannot pretend to have an RPG profile"
            );
        }
    }

    public record Identity(
            String speciesTranslationKey,
            String customName,
            String proceduralName,
            String titleId,
            String profileKind,
            String rarityId
    ) {
        /**
         * Identity fields use three length caps, each matching the limit checked in the Identity
         * constructor.
         */
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> TEXT_128 =
                ByteBufCodecs.stringUtf8(128).cast();
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> TEXT_64 =
                ByteBufCodecs.stringUtf8(64).cast();
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> TEXT_32 =
                ByteBufCodecs.stringUtf8(32).cast();
        public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Identity> STREAM_CODEC =
                StreamCodec.composite(
                        TEXT_128, Identity::speciesTranslationKey,
                        TEXT_128, Identity::customName,
                        TEXT_128, Identity::proceduralName,
                        TEXT_64, Identity::titleId,
                        TEXT_32, Identity::profileKind,
                        TEXT_32, Identity::rarityId,
                        Identity::new
                );

        /**
         * Only the custom name, procedural name, title and rarity may be blank. The profile kind
         * must be one of the three constants, and an enemy profile must name a rarity.
         */
        public Identity {
            requireText(speciesTranslationKey, 128, false, "species translation key");
            requireText(customName, 128, true, "custom name");
            requireText(proceduralName, 128, true, "procedural name");
            requireText(titleId, 64, true, "title id");
            requireText(profileKind, 32, false, "profile kind");
            requireText(rarityId, 32, true, "rarity id");
            if (!List.of(PROFILE_NONE, PROFILE_ENEMY, PROFILE_NEUTRAL).contains(profileKind)) {
                throw new IllegalArgumentException("Unknown RPG profile kind");
            }
            if (enemyProfile() && rarityId.isBlank()) {
                throw new IllegalArgumentException("Profiled target requires a rarity");
            }
        }

        public boolean profiled() {
            return !PROFILE_NONE.equals(profileKind);
        }

        public boolean enemyProfile() {
            return PROFILE_ENEMY.equals(profileKind);
        }

        public boolean neutralProfile() {
            return PROFILE_NEUTRAL.equals(profileKind);
        }
    }

    public record CombatStats(
            double health,
            double maxHealth,
            double armor,
            double armorToughness,
            double attackPower,
            double attackSpeed,
            double movementSpeed,
            double knockbackResistance
    ) {
        public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, CombatStats> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.DOUBLE, CombatStats::health,
                        ByteBufCodecs.DOUBLE, CombatStats::maxHealth,
                        ByteBufCodecs.DOUBLE, CombatStats::armor,
                        ByteBufCodecs.DOUBLE, CombatStats::armorToughness,
                        ByteBufCodecs.DOUBLE, CombatStats::attackPower,
                        ByteBufCodecs.DOUBLE, CombatStats::attackSpeed,
                        ByteBufCodecs.DOUBLE, CombatStats::movementSpeed,
                        ByteBufCodecs.DOUBLE, CombatStats::knockbackResistance,
                        CombatStats::new
                );

        /**
         * Health, max health and armor must be finite. Health must lie between zero and max health
         * plus 0.01, and max health must be positive. For example, with max 20, a health of 20.005
         * passes but 20.02 throws.
         */
        public CombatStats {
            if (!Double.isFinite(health) || !Double.isFinite(maxHealth) || !Double.isFinite(armor)
                    || health < 0.0 || maxHealth <= 0.0 || health > maxHealth + 0.01 || armor < 0.0) {
                throw new IllegalArgumentException("Invalid health or armor in spyglass view");
            }
            validateOptionalStat(armorToughness, "armor toughness");
            validateOptionalStat(attackPower, "attack power");
            validateOptionalStat(attackSpeed, "attack speed");
            validateOptionalStat(movementSpeed, "movement speed");
            validateOptionalStat(knockbackResistance, "knockback resistance");
        }
    }

    public record EquipmentEntry(String slotId, String itemTranslationKey, boolean enchanted) {
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> SLOT_CODEC =
                ByteBufCodecs.stringUtf8(16).cast();
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> ITEM_CODEC =
                ByteBufCodecs.stringUtf8(128).cast();
        public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, EquipmentEntry> STREAM_CODEC =
                StreamCodec.composite(
                        SLOT_CODEC, EquipmentEntry::slotId,
                        ITEM_CODEC, EquipmentEntry::itemTranslationKey,
                        ByteBufCodecs.BOOL, EquipmentEntry::enchanted,
                        EquipmentEntry::new
                );

        /**
         * The slot id must be one of the six serialized slot names, matching the slots the service
         * reads.
         */
        public EquipmentEntry {
            requireText(slotId, 16, false, "equipment slot");
            requireText(itemTranslationKey, 128, false, "equipment item");
            if (!List.of("mainhand", "offhand", "head", "chest", "legs", "feet").contains(slotId)) {
                throw new IllegalArgumentException("Unknown equipment slot");
            }
        }
    }

    public record FormationSummary(String roleId, String companionSpeciesTranslationKey, boolean neutralMount) {
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> ROLE_CODEC =
                ByteBufCodecs.stringUtf8(16).cast();
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, String> SPECIES_CODEC =
                ByteBufCodecs.stringUtf8(128).cast();
        public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, FormationSummary> STREAM_CODEC =
                StreamCodec.composite(
                        ROLE_CODEC, FormationSummary::roleId,
                        SPECIES_CODEC, FormationSummary::companionSpeciesTranslationKey,
                        ByteBufCodecs.BOOL, FormationSummary::neutralMount,
                        FormationSummary::new
                );

        /**
         * The role must be "rider" or "mount".
         */
        public FormationSummary {
            requireText(roleId, 16, false, "formation role");
            requireText(companionSpeciesTranslationKey, 128, false, "companion species");
            if (!roleId.equals("rider") && !roleId.equals("mount")) {
                throw new IllegalArgumentException("Unknown formation role");
            }
        }
    }

    /**
     * Writes the six primary attributes as var-ints in this fixed order and rebuilds them through
     * the PrimaryAttributes constructor in the same order.
     */
    private static final class PrimaryStatsCodec {
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, PrimaryAttributes> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, PrimaryAttributes::strength,
                        ByteBufCodecs.VAR_INT, PrimaryAttributes::vitality,
                        ByteBufCodecs.VAR_INT, PrimaryAttributes::dexterity,
                        ByteBufCodecs.VAR_INT, PrimaryAttributes::agility,
                        ByteBufCodecs.VAR_INT, PrimaryAttributes::willpower,
                        ByteBufCodecs.VAR_INT, PrimaryAttributes::luck,
                        PrimaryAttributes::new
                );
    }

    /**
     * Accepts any finite non-negative value, or exactly MISSING_STAT. NaN, infinities and
     * negatives such as -0.5 are rejected.
     */
    private static void validateOptionalStat(double value, String label) {
        if (!Double.isFinite(value) || (value != MISSING_STAT && value < 0.0)) {
            throw new IllegalArgumentException("Invalid " + label + " in spyglass view");
        }
    }

    /**
     * Rejects null, text longer than maxLength, blank text unless allowBlank, and any ISO control
     * character. These are the same characters that the service's publicText removes before
     * building a snapshot.
     */
    private static void requireText(String value, int maxLength, boolean allowBlank, String label) {
        if (value == null || value.length() > maxLength || (!allowBlank && value.isBlank())) {
            throw new IllegalArgumentException("Invalid " + label);
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw new IllegalArgumentException("Control character in " + label);
            }
        }
    }
}
