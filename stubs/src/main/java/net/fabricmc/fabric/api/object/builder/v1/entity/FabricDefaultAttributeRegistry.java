// Stand-in for Fabric API's FabricDefaultAttributeRegistry: default attributes per living entity type.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier.Builder> ATTRIBUTES = new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        ATTRIBUTES.put(type, builder);
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(type, builder.build());
    }

    public static AttributeSupplier.Builder get(EntityType<?> type) {
        return ATTRIBUTES.get(type);
    }
}
