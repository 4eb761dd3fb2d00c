/*
 * Checks the linked fauna (LinkedFauna.care/drops) on mobs made from their vanilla types: brushing a
 * happy ghast with a snowball in the off hand gives cloud fiber, and a sniffer killed by the player
 * drops rooted dirt.
 */
package dev.braritec.rpg.industry.linked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class LinkedFaunaTest {
    /* One snowball spent, one cloud fiber gained. */
    @Test
    void brushingHappyGhastGivesCloudFiber() {
        IndustryAdmission.at(2330, 4090, () -> {
            var player = TestServer.host().player();
            var ghast = EntityTypes.HAPPY_GHAST.spawn(TestServer.host().server().overworld(), new BlockPos(2333, 70, 4090), EntitySpawnReason.SPAWN_ITEM_USE);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SNOWBALL, 2));
            try {
                player.interactOn(ghast, InteractionHand.MAIN_HAND, ghast.position());
                assertEquals(1, player.getOffhandItem().getCount());
                assertTrue(player.getInventory().contains(new ItemStack(LinkedCatalog.item("cloud_fiber"))));
            } finally {
                ghast.discard();
            }
        });
    }

    /* The player's killing blow: rooted dirt dropped where the sniffer stood. */
    @Test
    void sniffersDropRootedDirt() {
        IndustryAdmission.at(2330, 4110, () -> {
            var player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            var sniffer = EntityTypes.SNIFFER.spawn(level, new BlockPos(2333, 70, 4110), EntitySpawnReason.NATURAL);
            sniffer.hurtServer(level, level.damageSources().playerAttack(player), 1000F);
            var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(sniffer.blockPosition()).inflate(2), item -> item.getItem().is(Items.ROOTED_DIRT));
            assertEquals(1, drops.size());
            drops.forEach(ItemEntity::discard);
            sniffer.discard();
        });
    }
}
