// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: the default attribute suppliers by entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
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
        // The other vanilla mobs, with the game's health, speed, attack damage and armour (those a size or a breed decides keep the defaults).
        monster("drowned", 20, 0.23, 3, 2);
        monster("zombie_villager", 20, 0.23, 3, 2);
        monster("zombified_piglin", 20, 0.23, 5, 2);
        for (String skeleton : new String[] {"skeleton", "stray", "wither_skeleton", "parched"}) monster(skeleton, 20, 0.25, 2, 0);
        monster("bogged", 16, 0.25, 2, 0);
        monster("spider", 16, 0.3, 2, 0);
        monster("cave_spider", 12, 0.3, 2, 0);
        monster("endermite", 8, 0.25, 2, 0);
        monster("silverfish", 8, 0.25, 1, 0);
        monster("blaze", 20, 0.23, 6, 0);
        monster("ghast", 10, 0.7, 2, 0);
        monster("witch", 26, 0.25, 2, 0);
        monster("guardian", 30, 0.5, 6, 0);
        monster("elder_guardian", 80, 0.3, 8, 0);
        monster("shulker", 30, 0.7, 2, 0);
        monster("vindicator", 24, 0.35, 5, 0);
        monster("pillager", 24, 0.35, 5, 0);
        monster("illusioner", 32, 0.5, 2, 0);
        monster("ravager", 100, 0.3, 12, 0).put(Attributes.KNOCKBACK_RESISTANCE, 0.75);
        monster("piglin", 16, 0.35, 5, 0);
        monster("piglin_brute", 50, 0.35, 7, 0);
        monster("hoglin", 40, 0.3, 6, 0).put(Attributes.KNOCKBACK_RESISTANCE, 0.6);
        monster("zoglin", 40, 0.3, 6, 0).put(Attributes.KNOCKBACK_RESISTANCE, 0.6);
        monster("warden", 500, 0.3, 30, 0).put(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        monster("wither", 300, 0.6, 2, 4);
        monster("giant", 100, 0.5, 50, 0);
        monster("breeze", 30, 0.63, 2, 0);
        monster("creaking", 1, 0.4, 3, 0);
        monster("phantom", 20, 0.7, 2, 0);
        mob("polar_bear", 30, 0.25).put(Attributes.ATTACK_DAMAGE, 6.0);
        mob("wolf", 8, 0.3).put(Attributes.ATTACK_DAMAGE, 4.0);
        mob("panda", 20, 0.15).put(Attributes.ATTACK_DAMAGE, 6.0);
        mob("bee", 10, 0.3).put(Attributes.ATTACK_DAMAGE, 2.0);
        mob("goat", 10, 0.2).put(Attributes.ATTACK_DAMAGE, 2.0);
        mob("fox", 10, 0.3).put(Attributes.ATTACK_DAMAGE, 2.0);
        mob("cat", 10, 0.3).put(Attributes.ATTACK_DAMAGE, 3.0);
        mob("ocelot", 10, 0.3).put(Attributes.ATTACK_DAMAGE, 3.0);
        mob("dolphin", 10, 1.2).put(Attributes.ATTACK_DAMAGE, 3.0);
        mob("axolotl", 14, 1.0).put(Attributes.ATTACK_DAMAGE, 2.0);
        mob("cow", 10, 0.2);
        mob("mooshroom", 10, 0.2);
        mob("pig", 10, 0.25);
        mob("sheep", 8, 0.23);
        mob("chicken", 4, 0.25);
        mob("rabbit", 3, 0.3);
        mob("turtle", 30, 0.25);
        mob("frog", 10, 1.0);
        mob("tadpole", 6, 1.0);
        mob("armadillo", 12, 0.14);
        mob("sniffer", 14, 0.1);
        mob("strider", 20, 0.175);
        mob("camel", 32, 0.09);
        mob("bat", 6, 0.7);
        mob("parrot", 6, 0.2);
        mob("allay", 20, 0.1);
        for (String fish : new String[] {"cod", "salmon", "tropical_fish", "pufferfish"}) mob(fish, 3, 0.7);
        for (String squid : new String[] {"squid", "glow_squid"}) mob(squid, 10, 0.7);
    }

    private DefaultAttributes() {
    }

    /** A monster of the given vanilla type: its health, speed, attack damage and armour over the monster defaults. */
    private static Entry monster(String id, double health, double speed, double attack, double armor) {
        return new Entry(id, net.minecraft.world.entity.monster.Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, health)
            .add(Attributes.MOVEMENT_SPEED, speed).add(Attributes.ATTACK_DAMAGE, attack).add(Attributes.ARMOR, armor));
    }

    /** Any other mob of the given vanilla type: its health and speed over the mob defaults. */
    private static Entry mob(String id, double health, double speed) {
        return new Entry(id, net.minecraft.world.entity.Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed));
    }

    /** One type's supplier, kept as built and built again with each further value. */
    private record Entry(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        @SuppressWarnings("unchecked")
        Entry(String id, AttributeSupplier.Builder builder) {
            this((EntityType<? extends LivingEntity>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(id)), builder);
            SUPPLIERS.put(type, builder.build());
        }

        Entry put(Holder<Attribute> attribute, double value) {
            SUPPLIERS.put(type, builder.add(attribute, value).build());
            return this;
        }
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
