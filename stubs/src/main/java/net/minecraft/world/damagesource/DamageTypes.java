// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: the damage type keys.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface DamageTypes {
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");

    // Fills a damage type registry with a stand-in type for each key above (the host calls it when it makes the registry).
    static void bootstrap(net.minecraft.core.Registry<DamageType> registry) {
        for (ResourceKey<DamageType> key : java.util.List.of(GENERIC, GENERIC_KILL, MAGIC, INDIRECT_MAGIC, ON_FIRE, PLAYER_ATTACK, MOB_ATTACK, MOB_PROJECTILE, ARROW, STARVE, FELL_OUT_OF_WORLD, THORNS, DROWN, IN_FIRE, LAVA, EXPLOSION, PLAYER_EXPLOSION)) {
            // Message id is the key's path with no exhaustion; Minecraft's own types carry other
            // ids, such as onFire and outOfWorld, and some nonzero exhaustion.
            if (!registry.containsKey(key)) net.minecraft.core.Registry.register(registry, key, new DamageType(key.identifier().getPath()));
        }
    }

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(id));
    }
}
