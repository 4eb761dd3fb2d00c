/*
 * Checks the petrified troll's death loot: slain with a silk-touch tool it drops one troll statue,
 * slain with a plain tool it drops three cobblestone.
 */
package dev.braritec.rpg.creature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * Kills a troll with a chosen held tool and counts one item type among the drops near its body.
 * The troll gets one direct tick before the kill, which ForestCreatureCareTest shows turns a troll
 * under the daylight sky to stone, so the loot read is the petrified troll's. The two kills stand
 * 20 blocks apart on x, and drops are discarded after counting, so neither result includes the
 * other's items.
 */
class PetrifiedTrollLootTest {
    /**
     * Returns the summed stack count of drop within 3 blocks of the troll; for example, three
     * cobblestone give 3 whether they fall as one stack or three.
     */
    private static int slay(ItemStack weapon, double x, Item drop) {
        ServerPlayer player = TestServer.host().player();
        ServerLevel level = player.level();
        ForestCreature troll = (ForestCreature) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "troll"))
                .create(level, EntitySpawnReason.MOB_SUMMONED);
        troll.setPos(x, 70, 4610.5);
        level.addFreshEntity(troll);
        troll.tick();
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        try {
            // A 1000-point player attack kills in one hit and credits the kill to the player, so
            // the held tool's enchantment decides which loot falls.
            troll.hurtServer(level, level.damageSources().playerAttack(player), 1000F);
            var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(troll.blockPosition()).inflate(3));
            int count = drops.stream().filter(d -> d.getItem().is(drop)).mapToInt(d -> d.getItem().getCount()).sum();
            // Drops are removed before returning so they cannot be counted by a later call.
            drops.forEach(ItemEntity::discard);
            return count;
        } finally {
            troll.discard();
            // Removes the weapon set above from the shared player.
            player.getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }

    @Test
    void silkTouchKeepsTheStatueAndPlainToolsBreakIt() {
        ServerLevel level = TestServer.host().server().overworld();
        ItemStack silk = new ItemStack(Items.DIAMOND_PICKAXE);
        // Silk Touch level 1 is taken from the level's enchantment registry, so the stack carries
        // the enchantment as the running server defines it.
        silk.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
        assertEquals(1, slay(silk, 2610.5, CreatureTypes.statue().asItem()));
        assertEquals(3, slay(new ItemStack(Items.DIAMOND_PICKAXE), 2630.5, Items.COBBLESTONE));
    }
}
