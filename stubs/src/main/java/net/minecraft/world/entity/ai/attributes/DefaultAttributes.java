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
        // Walkers and fighters, with the game's speeds (a zombie 0.23, a villager 0.5).
        AttributeSupplier zombie = net.minecraft.world.entity.monster.Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0)
            .add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).build();
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.ZOMBIE, zombie);
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.HUSK, zombie);
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.CREEPER, net.minecraft.world.entity.monster.Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build());
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.VILLAGER, net.minecraft.world.entity.Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.EVOKER, net.minecraft.world.entity.monster.Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.5)
            .add(Attributes.FOLLOW_RANGE, 12.0).add(Attributes.MAX_HEALTH, 24.0).build());
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.VEX, net.minecraft.world.entity.monster.Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 14.0).add(Attributes.ATTACK_DAMAGE, 4.0).build());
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
