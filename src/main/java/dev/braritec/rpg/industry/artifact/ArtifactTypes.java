/*
 * Builds, looks up and supplies attributes for the artifact field entity, a small motionless misc
 * mob registered under IndustryCatalog.id("artifact_field").
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Entity type and attributes of the artifact trigger field. */
public final class ArtifactTypes {
    private ArtifactTypes() {}

    public static EntityType<ArtifactField> build() {
        return EntityType.Builder.<ArtifactField>of(ArtifactField::new, MobCategory.MISC)
                .sized(0.65f, 1.05f).clientTrackingRange(8)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, IndustryCatalog.id("artifact_field")));
    }

    /**
     * Reads back the registered value for the same id, so it only works once build's result has
     * been registered there.
     */
    @SuppressWarnings("unchecked")
    public static EntityType<ArtifactField> type() {
        return (EntityType<ArtifactField>) BuiltInRegistries.ENTITY_TYPE.getValue(IndustryCatalog.id("artifact_field"));
    }

    /**
     * Zero movement speed and full knockback resistance keep the field where it was placed.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 6.0).add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }
}
