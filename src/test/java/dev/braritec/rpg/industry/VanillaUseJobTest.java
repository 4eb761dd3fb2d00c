/*
 * Checks the vanilla uses the industry and combat jobs rest on, through the host's verbs: a living tool
 * acts on the face clicked toward the player (the probe names it), the reservoir bucket fills from a
 * water source looked at and pours against a wall, a lava bucket's pour starts the shared cooldown, a
 * raised shield parries a zombie's hit, a resonance staff charged long enough loads, a chestplate used
 * from the hand is worn, and a held totem saves a player from a fatal hit.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.resonance.ResonanceCombatContent;
import dev.braritec.rpg.resonance.ResonanceTier;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class VanillaUseJobTest {
    @Test
    void theProbeReadsTheFaceClicked() {
        IndustryAdmission.at(2520, 4780, () -> {
            TestServer.run("place minecraft:redstone_block ~2 ~ ~");
            TestServer.run("hold braritec_rpg:living_redstone_probe");
            assertTrue(TestServer.run("use ~2 ~ ~").contains("probe[block.minecraft.redstone_block, 15, west]"));
        });
    }

    @Test
    void theReservoirBucketFillsAndPoursAgainstAWall() {
        IndustryAdmission.at(2540, 4780, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            TestServer.run("place minecraft:water ~ ~1 ~2");
            TestServer.run("hold braritec_rpg:" + InfrastructureCatalog.bucket(InfrastructureCatalog.BUCKETS.getFirst()));
            TestServer.run("use");
            assertEquals(1, ReservoirBucketItem.units(player.getMainHandItem()));
            TestServer.run("place minecraft:stone ~ ~1 ~2");
            TestServer.run("use");
            assertEquals(0, ReservoirBucketItem.units(player.getMainHandItem()));
            assertTrue(level.getBlockState(player.blockPosition().offset(0, 1, 1)).is(Blocks.WATER));
        });
    }

    @Test
    void aLavaPourStartsTheCooldown() {
        IndustryAdmission.at(2560, 4780, () -> {
            var player = TestServer.host().player();
            var group = player.getCooldowns().getCooldownGroup(Items.LAVA_BUCKET.getDefaultInstance());
            try {
                TestServer.run("place minecraft:stone ~ ~1 ~2");
                TestServer.run("hold minecraft:lava_bucket");
                TestServer.run("use");
                assertTrue(player.getMainHandItem().is(Items.BUCKET));
                assertTrue(player.level().getBlockState(player.blockPosition().offset(0, 1, 1)).is(Blocks.LAVA));
                assertTrue(player.getCooldowns().isOnCooldown(Items.LAVA_BUCKET.getDefaultInstance()));
            } finally {
                player.getCooldowns().removeCooldown(group);
            }
        });
    }

    @Test
    void aRaisedShieldParries() {
        IndustryAdmission.at(2580, 4780, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            Zombie zombie = EntityTypes.ZOMBIE.spawn(level, player.blockPosition().offset(0, 0, 2), EntitySpawnReason.COMMAND);
            try {
                TestServer.run("hold minecraft:shield");
                TestServer.run("use");
                TestServer.run("tick 6");
                float health = player.getHealth();
                zombie.doHurtTarget(level, player);
                assertTrue(TestServer.run("tick 0").contains("parry"));
                assertEquals(health, player.getHealth());
            } finally {
                zombie.discard();
                player.stopUsingItem();
            }
        });
    }

    @Test
    void aChargedStaffLoads() {
        IndustryAdmission.at(2600, 4780, () -> {
            var player = TestServer.host().player();
            TestServer.run("hold " + BuiltInRegistries.ITEM.getKey(ResonanceCombatContent.staff(ResonanceTier.IRON)));
            player.getInventory().add(new ItemStack(ResonanceCombatContent.ENCHANTED_STONE, 4));
            // A tick first, in which a use left from before (of another item) stops, as the hand now holds the staff.
            TestServer.run("tick 1");
            String out = TestServer.run("use");
            out += TestServer.run("tick 40");
            out += TestServer.run("release");
            assertTrue(CrossbowItem.isCharged(player.getMainHandItem()), out + " using=" + player.isUsingItem() + " " + player.getMainHandItem().getComponents());
        });
    }

    @Test
    void aChestplateIsPutOnFromTheHand() {
        IndustryAdmission.at(2620, 4780, () -> {
            var player = TestServer.host().player();
            TestServer.run("hold minecraft:iron_chestplate");
            TestServer.run("use");
            assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
            assertTrue(player.getMainHandItem().isEmpty());
        });
    }

    @Test
    void aTotemSavesFromDeath() {
        IndustryAdmission.at(2640, 4780, () -> {
            var server = TestServer.host().server();
            // A second player takes the blow, so the test player's own combat state stays as it was.
            ServerPlayer holder = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Totem2640"), ClientInformation.createDefault());
            holder.setPos(2640.5, 70, 4782.5);
            holder.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            holder.hurtServer(server.overworld(), holder.damageSources().generic(), 1000.0F);
            assertFalse(holder.isDeadOrDying());
            assertTrue(holder.getMainHandItem().isEmpty());
        });
    }
}
