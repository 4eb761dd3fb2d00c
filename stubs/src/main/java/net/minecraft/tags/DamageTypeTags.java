// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: damagetype tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * Declares only eight damage type tags, a small part of the game's DamageTypeTags.
 */
public class DamageTypeTags {
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_EFFECTS = create("bypasses_effects");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_SHIELD = create("bypasses_shield");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_EXPLOSION = create("is_explosion");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> NO_ANGER = create("no_anger");

    private static TagKey<net.minecraft.world.damagesource.DamageType> create(String id) {
        return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(id));
    }
}
