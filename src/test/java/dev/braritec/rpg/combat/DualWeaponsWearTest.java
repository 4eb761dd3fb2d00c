/*
 * Checks the wear of paired weapons (ItemStack.hurtAndBreak in Player.attack, through
 * DualWeapons.wearSlot): with a sword in each hand, the second swing is the off hand's, and the
 * worn-out off-hand sword that it wears breaks in the off-hand slot, as the break a watching
 * player is told of says.
 */
package dev.braritec.rpg.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DualWeaponsWearTest {
    @Test
    void theOffHandSwingBreaksTheOffHandSword() {
        IndustryAdmission.at(1620, 1460, () -> {
            var server = TestServer.host().server();
            var level = server.overworld();
            // A second player fights, so the test player's own combat state stays as it was; the test player watches.
            ServerPlayer fighter = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Duelista1620"), ClientInformation.createDefault());
            fighter.setPos(1620.5, 70, 1462.5);
            ItemStack main = new ItemStack(Items.IRON_SWORD);
            ItemStack off = new ItemStack(Items.IRON_SWORD);
            off.setDamageValue(off.getMaxDamage() - 1);
            fighter.setItemInHand(InteractionHand.MAIN_HAND, main);
            fighter.setItemInHand(InteractionHand.OFF_HAND, off);
            Zombie target = EntityTypes.ZOMBIE.spawn(level, new BlockPos(1622, 70, 1462), EntitySpawnReason.NATURAL);
            try {
                fighter.attack(target);
                assertEquals(1, main.getDamageValue());
                TestServer.run("tick 11");
                fighter.attack(target);
                String out = TestServer.run("tick 0");
                assertTrue(off.isEmpty());
                assertTrue(out.contains("entity event: " + LivingEntity.entityEventForEquipmentBreak(EquipmentSlot.OFFHAND)), out);
            } finally {
                target.discard();
            }
        });
    }
}
