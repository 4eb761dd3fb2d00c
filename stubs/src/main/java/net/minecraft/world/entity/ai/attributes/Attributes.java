// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: the attribute constants, each a holder of an attribute with its default, registered under its id.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only eighteen attribute constants exist in this stub, while the game defines more, such as
 * gravity and scale, so code here can reach none of those others.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", new Attribute("attribute.name.armor", 0.0, 0.0, 30.0));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", new Attribute("attribute.name.armor_toughness", 0.0, 0.0, 20.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", new Attribute("attribute.name.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", new Attribute("attribute.name.attack_knockback", 0.0, 0.0, 5.0));
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", new Attribute("attribute.name.attack_speed", 4.0, 0.0, 1024.0));
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("block_break_speed", new Attribute("attribute.name.block_break_speed", 1.0, 0.0, 1024.0));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", new Attribute("attribute.name.block_interaction_range", 4.5, 0.0, 64.0));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", new Attribute("attribute.name.entity_interaction_range", 3.0, 0.0, 64.0));
    public static final Holder<Attribute> FLYING_SPEED = register("flying_speed", new Attribute("attribute.name.flying_speed", 0.4, 0.0, 1024.0));
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", new Attribute("attribute.name.follow_range", 32.0, 0.0, 2048.0));
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", new Attribute("attribute.name.jump_strength", 0.42, 0.0, 32.0));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", new Attribute("attribute.name.knockback_resistance", 0.0, 0.0, 1.0));
    public static final Holder<Attribute> LUCK = register("luck", new Attribute("attribute.name.luck", 0.0, -1024.0, 1024.0));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", new Attribute("attribute.name.max_health", 20.0, 1.0, 1024.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new Attribute("attribute.name.movement_speed", 0.7, 0.0, 1024.0));
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", new Attribute("attribute.name.step_height", 0.6, 0.0, 10.0));
    public static final Holder<Attribute> SWEEPING_DAMAGE_RATIO = register("sweeping_damage_ratio", new Attribute("attribute.name.sweeping_damage_ratio", 0.0, 0.0, 1.0));
    public static final Holder<Attribute> TEMPT_RANGE = register("tempt_range", new Attribute("attribute.name.tempt_range", 10.0, 0.0, 2048.0));

    private Attributes() {
    }

    /** As the game registers an attribute: under its id in the attribute registry, handed out as its registry holder. */
    private static Holder<Attribute> register(String id, Attribute attribute) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceKey.create(Registries.ATTRIBUTE, Identifier.withDefaultNamespace(id)), attribute);
    }
}
