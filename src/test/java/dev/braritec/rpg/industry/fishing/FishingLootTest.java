/*
 * Checks what a rod reels in on a bite (FishingHook.retrieve, which the angling and work-catch mixins
 * wrap): the catch is rolled from the fishing loot table the data pack loads, so hooks in the air bring
 * in the table's fish, and not always the same one.
 */
package dev.braritec.rpg.industry.fishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class FishingLootTest {
    @Test
    void aBiteBringsInAFishFromTheFishingTable() {
        IndustryAdmission.at(2950, 4910, () -> {
            var level = TestServer.host().player().level();
            // An angler of its own, so the test player's fishing record stays as it was.
            ServerPlayer angler = new ServerPlayer(TestServer.host().server(), level, new GameProfile(UUID.randomUUID(), "Pescador"), ClientInformation.createDefault());
            angler.setPos(2950.5, 70, 4910.5);
            ItemStack rod = new ItemStack(Items.FISHING_ROD);
            angler.setItemInHand(InteractionHand.MAIN_HAND, rod);
            Set<Item> caught = new HashSet<>();
            for (int cast = 0; cast < 16; cast++) {
                FishingHook hook = new FishingHook(null, level);
                hook.setOwner(angler);
                hook.setPos(2952.5, 70.2, 4910.5);
                bite(hook);
                assertEquals(1, hook.retrieve(rod));
                AABB around = new AABB(2951, 69, 4909, 2954, 72, 4912);
                for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, around)) {
                    caught.add(item.getItem().getItem());
                    item.discard();
                }
            }
            assertTrue(Set.of(Items.COD, Items.SALMON, Items.TROPICAL_FISH, Items.PUFFERFISH).containsAll(caught), caught.toString());
            assertTrue(caught.size() > 1, caught.toString());
        });
    }

    /** A fish bites (the wait for a bite is the game's, which the stand-in doesn't run). */
    private static void bite(FishingHook hook) {
        try {
            var nibble = FishingHook.class.getDeclaredField("nibble");
            nibble.setAccessible(true);
            nibble.setInt(hook, 20);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
