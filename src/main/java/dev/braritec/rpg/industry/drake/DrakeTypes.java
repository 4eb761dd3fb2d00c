/*
 * Defines the chorus drake entity type and its attributes. build creates the type under ID, and
 * type later reads the registered entry back by that same ID, so build's result must be registered
 * under ID before type is used. attributes starts from the base horse attributes.
 */
package dev.braritec.rpg.industry.drake;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

public final class DrakeTypes {
    public static final Identifier ID=Identifier.parse("braritec_rpg:chorus_drake");
    /**
     * A 1.35-block cube hitbox, tracked by clients within 8 chunks.
     */
    public static EntityType<ChorusDrake> build(){ return EntityType.Builder.of(ChorusDrake::new,MobCategory.CREATURE).sized(1.35f,1.35f).clientTrackingRange(8).build(ResourceKey.create(Registries.ENTITY_TYPE,ID)); }
    @SuppressWarnings("unchecked")
    public static EntityType<ChorusDrake> type(){ return (EntityType<ChorusDrake>) BuiltInRegistries.ENTITY_TYPE.getValue(ID); }
    /**
     * Overrides four horse defaults: 24 health, 0.19 speed, 0.42 jump strength and a 16-block
     * follow range.
     */
    public static AttributeSupplier.Builder attributes(){ return AbstractHorse.createBaseHorseAttributes().add(Attributes.MAX_HEALTH,24).add(Attributes.MOVEMENT_SPEED,0.19).add(Attributes.JUMP_STRENGTH,0.42).add(Attributes.FOLLOW_RANGE,16); }
    private DrakeTypes(){}
}
