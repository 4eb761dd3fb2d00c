/*
 * Checks the charge bonus CrossbowResonanceChargeMixin gives through CrossbowItem.getChargeDuration:
 * a player with the capped 20 dexterity (10%) charges a crossbow in 23 ticks instead of 25. The bow's
 * BowDexterityChargeMixin (on BowItem.releaseUsing) can't be seen through the stand-in: its release
 * only tells whether a shot reached 0.1 power (3 ticks of draw), and a 10% bonus never moves a draw
 * across that line.
 */
package dev.braritec.rpg;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BowDexterityChargeJobTest {

    @Test
    void dexterityShortensTheCrossbowCharge() {
        var server = TestServer.host().server();
        ServerPlayer archer = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ballestera2400"), ClientInformation.createDefault());
        ItemStack crossbow = new ItemStack(Items.CROSSBOW);
        assertEquals(25, CrossbowItem.getChargeDuration(crossbow, archer));
        PlayerProgressionAttachments.update(archer, data -> new PlayerProgressionData(PlayerProgressionData.CURRENT_SCHEMA_VERSION,
                20, 0, 20, new PrimaryAttributes(0, 0, 20, 0, 0, 0, 0), 0, false));
        assertEquals(23, CrossbowItem.getChargeDuration(crossbow, archer));
    }
}
