/*
 * Flags a carrier whose entity tags mark it as player-originated, through any of four tag
 * prefixes, but whose known player origin is null. Anything that is not an Entity also counts as
 * invalid.
 */
package dev.braritec.rpg.combat;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** Lectura defensiva del jugador de origen en proyectiles y entidades marcadas. */
public interface ProjectilePlayerOrigin {
    UUID forest$knownPlayerOrigin();

    default boolean forest$invalidPlayerOrigin() {
        if (!(this instanceof Entity carrier)) return true;
        boolean marked = carrier.entityTags().stream().anyMatch(tag ->
                tag.startsWith("forest_player_projectile_v1:")
                        || tag.startsWith("forest_player_charge_v1:")
                        || tag.startsWith("forest_player_minecart_v1:")
                        || tag.startsWith("forest_player_cloud_v1:"));
        return marked && forest$knownPlayerOrigin() == null;
    }
}
