/*
 * Builds a neutral profile deterministically from a seed. A seeded SplittableRandom first rolls a
 * rarity, the server config turns the rarity into a point budget, and the same random stream then
 * spreads those points over the attributes the mob can actually use. The same seed, catalog and
 * config always give the same profile.
 */
package dev.braritec.rpg.neutral;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributeRoller;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.enemy.EnemyCombatCapabilities;
import dev.braritec.rpg.enemy.EnemyRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Genera estadísticas neutrales Alpha repartiendo el presupuesto del rango sorteado. */
public final class NeutralMobProfileGenerator {
    private NeutralMobProfileGenerator() {
    }

    /**
     * Uses the installed server config when the mob is on a server level; otherwise it falls back
     * to the defaults.
     */
    public static NeutralMobProfile generateForMob(long seed, String origin, Mob mob) {
        RpgServerConfig config = mob.level() instanceof ServerLevel serverLevel
                ? NeutralProfileConfig.current(serverLevel.getServer())
                : RpgServerConfig.defaults();
        return generate(seed, origin, functionalAttributes(mob), config);
    }

    /**
     * Always uses the default config, so results depend only on the seed and the catalog.
     */
    static NeutralMobProfile generate(long seed, String origin, List<PrimaryAttribute> catalog) {
        return generate(seed, origin, catalog, RpgServerConfig.defaults());
    }

    private static NeutralMobProfile generate(
            long seed,
            String origin,
            List<PrimaryAttribute> catalog,
            RpgServerConfig config
    ) {
        // Rarity and distribution draw from one stream in a fixed order, so reordering these calls
        // changes every generated profile.
        SplittableRandom random = new SplittableRandom(seed);
        EnemyRarity rarity = EnemyRarity.fromRoll(random.nextInt(10_000), false, config.rewards());
        // If the configured budget for a rarity lies outside 0 to 20, the profile constructor
        // below throws.
        int budget = config.enemyScaling().budget(rarity.ordinal());
        PrimaryAttributes attributes = PrimaryAttributeRoller.distribute(random, budget, catalog);
        return new NeutralMobProfile(
                NeutralMobProfile.CURRENT_SCHEMA_VERSION,
                seed,
                budget,
                attributes,
                origin
        );
    }

    /**
     * Lists only the attributes that have an effect on this mob. For example, a mob without melee
     * attack damage gets no STRENGTH, so no points are spent on it.
     */
    private static List<PrimaryAttribute> functionalAttributes(Mob mob) {
        List<PrimaryAttribute> catalog = new ArrayList<>();
        if (EnemyCombatCapabilities.usesMeleeAttackDamage(mob)
                && mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            catalog.add(PrimaryAttribute.STRENGTH);
        }
        if (mob.getAttribute(Attributes.MAX_HEALTH) != null) {
            catalog.add(PrimaryAttribute.VITALITY);
        }
        if (mob.getAttribute(Attributes.MOVEMENT_SPEED) != null
                || mob.getAttribute(Attributes.FLYING_SPEED) != null) {
            catalog.add(PrimaryAttribute.AGILITY);
        }
        if (mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) {
            catalog.add(PrimaryAttribute.WILLPOWER);
        }
        // The returned catalog is immutable.
        return List.copyOf(catalog);
    }
}
