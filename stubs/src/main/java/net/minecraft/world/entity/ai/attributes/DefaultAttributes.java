// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: the default attribute suppliers by entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    // The vanilla types whose attributes the stand-in knows, from their own createAttributes, as the game builds them.
    static {
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.PLAYER, net.minecraft.world.entity.player.Player.createAttributes().build());
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.IRON_GOLEM, net.minecraft.world.entity.animal.golem.IronGolem.createAttributes().build());
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.ENDERMAN, net.minecraft.world.entity.monster.Enderman.createAttributes().build());
    }

    private DefaultAttributes() {
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
