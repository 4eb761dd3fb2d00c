/*
 * Checks the productive wear ProfessionArmorWearMixin records through LivingEntity.doHurtEquipment, as
 * a hit on a player wears its armour: a zombie's hit wears the worn chestplate, and the chestplate
 * carries that wear as productive.
 */
package dev.braritec.rpg.profession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ProfessionArmorWearJobTest {
    @Test
    void aMonsterHitWearsTheArmourProductively() {
        IndustryAdmission.at(2340, 4700, () -> {
            var server = TestServer.host().server();
            var level = server.overworld();
            // A second player takes the hit, so the test player's own combat state stays as it was.
            ServerPlayer wearer = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Armadura2340"), ClientInformation.createDefault());
            wearer.setPos(2340.5, 70, 4702.5);
            ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE);
            wearer.setItemSlot(EquipmentSlot.CHEST, chestplate);
            Zombie zombie = EntityTypes.ZOMBIE.spawn(level, new BlockPos(2341, 70, 4702), EntitySpawnReason.NATURAL);
            try {
                assertTrue(zombie.doHurtTarget(level, wearer));
                assertTrue(chestplate.getDamageValue() > 0);
                assertEquals(chestplate.getDamageValue(), chestplate.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("forest_profession_productive_wear", 0));
            } finally {
                zombie.discard();
            }
        });
    }
}
