// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: the attribute constants, each a holder of an attribute with its default.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("attribute.name.armor", 0.0, 0.0, 30.0));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new Attribute("attribute.name.armor_toughness", 0.0, 0.0, 20.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attribute.name.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> ATTACK_KNOCKBACK = Holder.direct(new Attribute("attribute.name.attack_knockback", 0.0, 0.0, 5.0));
    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute("attribute.name.attack_speed", 4.0, 0.0, 1024.0));
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = Holder.direct(new Attribute("attribute.name.block_break_speed", 1.0, 0.0, 1024.0));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Holder.direct(new Attribute("attribute.name.block_interaction_range", 4.5, 0.0, 64.0));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = Holder.direct(new Attribute("attribute.name.entity_interaction_range", 3.0, 0.0, 64.0));
    public static final Holder<Attribute> FLYING_SPEED = Holder.direct(new Attribute("attribute.name.flying_speed", 0.4, 0.0, 1024.0));
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("attribute.name.follow_range", 32.0, 0.0, 2048.0));
    public static final Holder<Attribute> JUMP_STRENGTH = Holder.direct(new Attribute("attribute.name.jump_strength", 0.42, 0.0, 32.0));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute("attribute.name.knockback_resistance", 0.0, 0.0, 1.0));
    public static final Holder<Attribute> LUCK = Holder.direct(new Attribute("attribute.name.luck", 0.0, -1024.0, 1024.0));
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.max_health", 20.0, 1.0, 1024.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("attribute.name.movement_speed", 0.7, 0.0, 1024.0));
    public static final Holder<Attribute> STEP_HEIGHT = Holder.direct(new Attribute("attribute.name.step_height", 0.6, 0.0, 10.0));
    public static final Holder<Attribute> SWEEPING_DAMAGE_RATIO = Holder.direct(new Attribute("attribute.name.sweeping_damage_ratio", 0.0, 0.0, 1.0));
    public static final Holder<Attribute> TEMPT_RANGE = Holder.direct(new Attribute("attribute.name.tempt_range", 10.0, 0.0, 2048.0));

    private Attributes() {
    }
}
