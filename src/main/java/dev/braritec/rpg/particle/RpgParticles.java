/*
 * Registers the mod's own particle types under braritec_rpg and hands them out. Every type is a
 * plain SimpleParticleType, so the client draws all of them the same way (RpgParticleClient) and
 * only the texture differs. The paths are grouped by feature: rarity/<rarity id> for the burst of a
 * newly ranked enemy, ability/<ability id> for enemy and End boss abilities, combat/parry and
 * combat/perfect_parry for a successful block, and the End and challenge looks that other code
 * fetches by path through EndContent.particle (end_structure, end_ecosystem, ecos,
 * boss_signature, dungeon_room). initialize must run before any lookup; a second call does
 * nothing.
 */
package dev.braritec.rpg.particle;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.challenge.DungeonRunPlanner;
import dev.braritec.rpg.endgame.EndEcosystem;
import dev.braritec.rpg.endgame.EndgameRuntime;
import dev.braritec.rpg.enemy.EnemyAbility;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.spawn.RegionalBossCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class RpgParticles {
    /**
     * Keeps registration order, so the client registers its providers in the same order.
     */
    private static final Map<Identifier, SimpleParticleType> ALL = new LinkedHashMap<>();
    private static final Map<Identifier, SimpleParticleType> VIEW = Collections.unmodifiableMap(ALL);
    private static boolean initialized;

    private RpgParticles() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        for (String path : paths()) {
            Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", path);
            ALL.put(id, Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, FabricParticleTypes.simple()));
        }
        initialized = true;
        BraritecRpgMod.LOGGER.info("Partículas registradas: {}", ALL.size());
    }

    /**
     * Every path that gets a type, built from the enums whose ids the callers put in the path.
     */
    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (EnemyRarity rarity : EnemyRarity.values()) {
            paths.add("rarity/" + rarity.id());
        }
        for (EnemyAbility ability : EnemyAbility.values()) {
            paths.add("ability/" + ability.id());
        }
        paths.add("combat/parry");
        paths.add("combat/perfect_parry");
        // One look per End sanctuary and one for the convergence, named by the structure path
        // without its namespace, as EndgameRuntime asks for them.
        for (EndEcosystem ecosystem : EndEcosystem.values()) {
            String structure = ecosystem.structureId();
            paths.add("end_structure/" + structure.substring(structure.indexOf(':') + 1));
        }
        String convergence = EndgameRuntime.CONVERGENCE_STRUCTURE;
        paths.add("end_structure/" + convergence.substring(convergence.indexOf(':') + 1));
        for (EndEcosystem ecosystem : EndEcosystem.values()) {
            paths.add("end_ecosystem/" + ecosystem.id());
        }
        paths.add("ecos/echo_mote");
        paths.add("ecos/molt_dust");
        paths.add("ecos/pulse_ring");
        for (RegionalBossCatalog.Presentation presentation : RegionalBossCatalog.Presentation.values()) {
            paths.add("boss_signature/" + presentation.name().toLowerCase(Locale.ROOT));
        }
        for (DungeonRunPlanner.RoomType room : DungeonRunPlanner.RoomType.values()) {
            paths.add("dungeon_room/" + room.id());
        }
        return paths;
    }

    public static Map<Identifier, SimpleParticleType> all() {
        return VIEW;
    }

    /**
     * An id that names no rarity gets the common look rather than failing the spawn.
     */
    public static ParticleOptions rarity(String rarityId) {
        return get("rarity/" + EnemyRarity.fromId(rarityId).orElse(EnemyRarity.COMMON).id());
    }

    public static ParticleOptions ability(EnemyAbility ability) {
        return get("ability/" + ability.id());
    }

    public static ParticleOptions combat(boolean perfect) {
        return get(perfect ? "combat/perfect_parry" : "combat/parry");
    }

    private static SimpleParticleType get(String path) {
        SimpleParticleType type = ALL.get(Identifier.fromNamespaceAndPath("braritec_rpg", path));
        if (type == null) {
            throw new IllegalStateException("Particle braritec_rpg:" + path + " is not registered; RpgParticles.initialize has not run");
        }
        return type;
    }
}
