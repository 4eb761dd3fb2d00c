// Stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: entitytype tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * Declares only the undead tag, unlike the game's EntityTypeTags.
 */
public class EntityTypeTags {
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> UNDEAD = create("undead");

    private static TagKey<net.minecraft.world.entity.EntityType<?>> create(String id) {
        return TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(id));
    }
}
