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
        SUPPLIERS.put(net.minecraft.world.entity.EntityTypes.ENDER_DRAGON, net.minecraft.world.entity.boss.enderdragon.EnderDragon.createAttributes().build());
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
        register("drowned", monster(20, 0.23, 3, 2));
        register("zombie_villager", monster(20, 0.23, 3, 2));
        register("zombified_piglin", monster(20, 0.23, 5, 2));
        for (String skeleton : new String[] {"skeleton", "stray", "wither_skeleton", "parched"}) register(skeleton, monster(20, 0.25, 2, 0));
        register("bogged", monster(16, 0.25, 2, 0));
        register("spider", monster(16, 0.3, 2, 0));
        register("cave_spider", monster(12, 0.3, 2, 0));
        register("endermite", monster(8, 0.25, 2, 0));
        register("silverfish", monster(8, 0.25, 1, 0));
        register("blaze", monster(20, 0.23, 6, 0));
        register("ghast", monster(10, 0.7, 2, 0));
        register("witch", monster(26, 0.25, 2, 0));
        register("guardian", monster(30, 0.5, 6, 0));
        register("elder_guardian", monster(80, 0.3, 8, 0));
        register("shulker", monster(30, 0.7, 2, 0));
        register("vindicator", monster(24, 0.35, 5, 0));
        register("pillager", monster(24, 0.35, 5, 0));
        register("illusioner", monster(32, 0.5, 2, 0));
        register("ravager", monster(100, 0.3, 12, 0).add(Attributes.KNOCKBACK_RESISTANCE, 0.75));
        register("piglin", monster(16, 0.35, 5, 0));
        register("piglin_brute", monster(50, 0.35, 7, 0));
        register("hoglin", monster(40, 0.3, 6, 0).add(Attributes.KNOCKBACK_RESISTANCE, 0.6));
        register("zoglin", monster(40, 0.3, 6, 0).add(Attributes.KNOCKBACK_RESISTANCE, 0.6));
        register("warden", monster(500, 0.3, 30, 0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0));
        register("wither", monster(300, 0.6, 2, 4));
        register("giant", monster(100, 0.5, 50, 0));
        register("breeze", monster(30, 0.63, 2, 0));
        register("creaking", monster(1, 0.4, 3, 0));
        register("phantom", monster(20, 0.7, 2, 0));
        register("polar_bear", mob(30, 0.25).add(Attributes.ATTACK_DAMAGE, 6.0));
        register("wolf", mob(8, 0.3).add(Attributes.ATTACK_DAMAGE, 4.0));
        register("panda", mob(20, 0.15).add(Attributes.ATTACK_DAMAGE, 6.0));
        register("bee", mob(10, 0.3).add(Attributes.ATTACK_DAMAGE, 2.0));
        register("goat", mob(10, 0.2).add(Attributes.ATTACK_DAMAGE, 2.0));
        register("fox", mob(10, 0.3).add(Attributes.ATTACK_DAMAGE, 2.0));
        register("cat", mob(10, 0.3).add(Attributes.ATTACK_DAMAGE, 3.0));
        register("ocelot", mob(10, 0.3).add(Attributes.ATTACK_DAMAGE, 3.0));
        register("dolphin", mob(10, 1.2).add(Attributes.ATTACK_DAMAGE, 3.0));
        register("axolotl", mob(14, 1.0).add(Attributes.ATTACK_DAMAGE, 2.0));
        register("cow", mob(10, 0.2));
        register("mooshroom", mob(10, 0.2));
        register("pig", mob(10, 0.25));
        register("sheep", mob(8, 0.23));
        register("chicken", mob(4, 0.25));
        register("rabbit", mob(3, 0.3));
        register("turtle", mob(30, 0.25));
        register("frog", mob(10, 1.0));
        register("tadpole", mob(6, 1.0));
        register("armadillo", mob(12, 0.14));
        register("sniffer", mob(14, 0.1));
        register("strider", mob(20, 0.175));
        register("camel", mob(32, 0.09));
        register("horse", net.minecraft.world.entity.animal.equine.AbstractHorse.createBaseHorseAttributes());
        register("bat", mob(6, 0.7));
        register("parrot", mob(6, 0.2));
        register("allay", mob(20, 0.1));
        for (String fish : new String[] {"cod", "salmon", "tropical_fish", "pufferfish"}) register(fish, mob(3, 0.7));
        for (String squid : new String[] {"squid", "glow_squid"}) register(squid, mob(10, 0.7));
    }

    private DefaultAttributes() {
    }

    /** A monster's health, speed, attack damage and armour over the monster defaults. */
    private static AttributeSupplier.Builder monster(double health, double speed, double attack, double armor) {
        return net.minecraft.world.entity.monster.Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, health)
            .add(Attributes.MOVEMENT_SPEED, speed).add(Attributes.ATTACK_DAMAGE, attack).add(Attributes.ARMOR, armor);
    }

    /** Any other mob's health and speed over the mob defaults. */
    private static AttributeSupplier.Builder mob(double health, double speed) {
        return net.minecraft.world.entity.Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed);
    }

    /** The supplier of the vanilla type of the given id. */
    @SuppressWarnings("unchecked")
    private static void register(String id, AttributeSupplier.Builder builder) {
        SUPPLIERS.put((EntityType<? extends LivingEntity>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(id)), builder.build());
    }

    /**
     * Gives null for any type not put in the table, such as a slime or an armor stand; the game's
     * table has a supplier for every vanilla living type.
     */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    /**
     * The game's table is fixed when the class loads and has no such method; here any type may be
     * added or replaced at any time.
     */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
