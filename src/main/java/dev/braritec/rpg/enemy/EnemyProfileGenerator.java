/*
 * Builds enemy profiles from a seed with one SplittableRandom drawn in a fixed order. The rolling
 * variants draw the rarity roll first. Then come the ability seed, the attribute distribution, and
 * the name and title seeds when the rarity needs them. The same seed and inputs reproduce the same
 * profile, and reordering the draws changes every profile for existing seeds. Mob variants read
 * the server config and restrict attributes to the ones that affect that mob; the other variants
 * use default config.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributeRoller;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.enemy.equipment.EnemyEquipmentGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Generates immutable enemy profiles from explicitly supplied seeds. */
public final class EnemyProfileGenerator {
    /**
     * The full catalog, used when no mob is supplied.
     */
    private static final List<PrimaryAttribute> GENERIC_MOB_ATTRIBUTES = List.of(
            PrimaryAttribute.STRENGTH,
            PrimaryAttribute.VITALITY,
            PrimaryAttribute.DEXTERITY,
            PrimaryAttribute.AGILITY,
            PrimaryAttribute.WILLPOWER,
            PrimaryAttribute.LUCK
    );

    private EnemyProfileGenerator() {
    }

    /**
     * Rolls rarity against default config, not server config. The roll range is 0..9999.
     */
    public static EnemyProfile generate(long seed, String origin, boolean legendaryAllowed, boolean mountedRider) {
        SplittableRandom random = new SplittableRandom(seed);
        RpgServerConfig config = RpgServerConfig.defaults();
        EnemyRarity rarity = EnemyRarity.fromRoll(
                random.nextInt(10_000),
                legendaryAllowed,
                config.rewards()
        );
        return generateResolved(seed, origin, rarity, mountedRider, random, null, config.enemyScaling());
    }

    /**
     * Same as the shifting overload with a shift of 0.
     */
    public static EnemyProfile generateForMob(long seed, String origin, boolean legendaryAllowed, boolean mountedRider, Mob mob) {
        return generateForMob(seed, origin, legendaryAllowed, mountedRider, mob, 0);
    }

    /** Shifts the mob's first seeded rarity roll, clamped to the valid roll range. */
    public static EnemyProfile generateForMob(long seed, String origin, boolean legendaryAllowed, boolean mountedRider, Mob mob, int rarityRollShift) {
        SplittableRandom random = new SplittableRandom(seed);
        // Falls back to default config when the mob is null or not in a server level.
        RpgServerConfig config = mob != null && mob.level() instanceof ServerLevel level
                ? EnemyRuntime.config(level.getServer())
                : RpgServerConfig.defaults();
        // The shift is added after the draw, so the rest of the random sequence is unchanged. For
        // example, roll 9,950 with shift 100 gives 10,050, clamped to 9,999. Roll 30 with shift
        // -100 clamps to 0.
        int shiftedRoll = Math.clamp(random.nextInt(10_000) + rarityRollShift, 0, 9_999);
        EnemyRarity rarity = EnemyRarity.fromRoll(
                shiftedRoll,
                legendaryAllowed,
                config.rewards()
        );
        return generateResolved(seed, origin, rarity, mountedRider, random, mob, config.enemyScaling());
    }

    /**
     * No rarity roll is drawn, so the ability seed is the first draw. The same seed therefore
     * gives different abilities than it would in the rolling variants.
     */
    public static EnemyProfile generateFixedRarity(long seed, String origin, EnemyRarity rarity, boolean mountedRider) {
        return generateResolved(seed, origin, rarity, mountedRider, new SplittableRandom(seed), null,
                RpgServerConfig.EnemyScalingBalance.defaults());
    }

    public static EnemyProfile generateFixedRarityForMob(
            long seed,
            String origin,
            EnemyRarity rarity,
            boolean mountedRider,
            Mob mob
    ) {
        // Only the scaling balance comes from the server; rarity is already fixed.
        RpgServerConfig.EnemyScalingBalance balance = mob != null && mob.level() instanceof ServerLevel level
                ? EnemyRuntime.config(level.getServer()).enemyScaling()
                : RpgServerConfig.EnemyScalingBalance.defaults();
        return generateResolved(seed, origin, rarity, mountedRider, new SplittableRandom(seed), mob, balance);
    }

    private static EnemyProfile generateResolved(
            long seed,
            String origin,
            EnemyRarity rarity,
            boolean mountedRider,
            SplittableRandom random,
            Mob mob,
            RpgServerConfig.EnemyScalingBalance scaling
    ) {
        // Abilities are chosen before attributes because the mob catalog depends on them, for
        // example LIGHTNING_DASH.
        List<EnemyAbility> abilities = mob == null
                ? EnemyAbilitySelector.select(random.nextLong(), rarity.abilitySlots(), mountedRider)
                : EnemyAbilitySelector.selectForMob(random.nextLong(), rarity.abilitySlots(), mountedRider, mob);
        List<PrimaryAttribute> catalog = mob == null
                ? GENERIC_MOB_ATTRIBUTES
                : functionalAttributes(mob, mountedRider, abilities);
        // The budget is looked up by rarity ordinal, so reordering EnemyRarity constants changes
        // which budget each rarity gets.
        PrimaryAttributes primaryAttributes = distributeAttributes(random,
                scaling.budget(rarity.ordinal()), catalog);
        // Name and title draws happen only when the rarity needs them, so later draws shift with
        // the rarity.
        String proceduralName = rarity.hasProceduralName()
                ? EnemyIdentityGenerator.name(random.nextLong())
                : "";
        String titleId = rarity.hasTitle()
                ? EnemyIdentityGenerator.titleId(random.nextLong())
                : "";
        return new EnemyProfile(
                EnemyProfile.CURRENT_SCHEMA_VERSION,
                seed,
                rarity,
                primaryAttributes,
                abilities,
                proceduralName,
                titleId,
                origin
        );
    }

    /** Distributes a point budget across the generic mob attribute catalog. */
    static PrimaryAttributes distributeAttributes(SplittableRandom random, int points) {
        return distributeAttributes(random, points, GENERIC_MOB_ATTRIBUTES);
    }

    static PrimaryAttributes distributeAttributes(
            SplittableRandom random,
            int points,
            List<PrimaryAttribute> catalog
    ) {
        return PrimaryAttributeRoller.distribute(random, points, catalog);
    }

    /**
     * Keeps only attributes with an effect on this mob. STRENGTH needs melee damage and no mounted
     * rider. VITALITY, AGILITY and WILLPOWER need the matching vanilla attribute. DEXTERITY needs
     * a mounted rider or LIGHTNING_DASH. LUCK needs equipment support. The returned list may
     * therefore be empty. Its order follows the checks below.
     */
    private static List<PrimaryAttribute> functionalAttributes(
            Mob mob,
            boolean mountedRider,
            List<EnemyAbility> abilities
    ) {
        List<PrimaryAttribute> catalog = new ArrayList<>();
        if (EnemyCombatCapabilities.usesMeleeAttackDamage(mob) && !mountedRider) {
            catalog.add(PrimaryAttribute.STRENGTH);
        }
        if (mob.getAttribute(Attributes.MAX_HEALTH) != null) {
            catalog.add(PrimaryAttribute.VITALITY);
        }
        if (mountedRider || abilities.contains(EnemyAbility.LIGHTNING_DASH)) {
            catalog.add(PrimaryAttribute.DEXTERITY);
        }
        if (mob.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            catalog.add(PrimaryAttribute.AGILITY);
        }
        if (mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) {
            catalog.add(PrimaryAttribute.WILLPOWER);
        }
        if (EnemyEquipmentGenerator.supportsEquipment(mob)) {
            catalog.add(PrimaryAttribute.LUCK);
        }
        return catalog;
    }
}
