/*
 * Checks the charge bonus CrossbowResonanceChargeMixin gives through CrossbowItem.getChargeDuration:
 * a player with the capped 20 dexterity (10%) charges a crossbow in 23 ticks instead of 25. And the
 * bow's BowDexterityChargeMixin through the host's use, tick and release (BowItem.releaseUsing): the
 * same dexterity makes a 10-tick draw shoot its arrow as fast as an 11-tick one.
 */
package dev.braritec.rpg;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;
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

    @Test
    void dexterityDrawsTheBowFaster() {
        IndustryAdmission.at(2420, 4620, () -> {
            var player = TestServer.host().player();
            PlayerProgressionData before = PlayerProgressionAttachments.getOrCreate(player);
            try {
                assertEquals(BowItem.getPowerForTime(10) * 3.0F, shot(), 1.0E-4);
                PlayerProgressionAttachments.update(player, data -> new PlayerProgressionData(PlayerProgressionData.CURRENT_SCHEMA_VERSION,
                        20, 0, 20, new PrimaryAttributes(0, 0, 20, 0, 0, 0, 0), 0, false));
                assertEquals(BowItem.getPowerForTime(11) * 3.0F, shot(), 1.0E-4);
            } finally {
                PlayerProgressionAttachments.update(player, data -> before);
            }
        });
    }

    /** Draws a bow for 10 ticks and lets go; the speed of the arrow it shot. */
    private static double shot() {
        var player = TestServer.host().player();
        TestServer.run("hold minecraft:bow");
        player.getInventory().add(new ItemStack(Items.ARROW, 1));
        TestServer.run("use");
        TestServer.run("tick 10");
        TestServer.run("release");
        List<Arrow> arrows = player.level().getEntitiesOfClass(Arrow.class, player.getBoundingBox().inflate(2.0), arrow -> arrow.getOwner() == player);
        assertEquals(1, arrows.size());
        arrows.getFirst().discard();
        return arrows.getFirst().getDeltaMovement().length();
    }
}
