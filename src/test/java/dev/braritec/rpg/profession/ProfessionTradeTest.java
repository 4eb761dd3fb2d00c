/*
 * Checks trading credit for player-to-player exchanges: each item kind traded with a partner earns
 * trading XP once per day (several stacks of one kind count once), while already credited stacks
 * and written books earn nothing.
 */
package dev.braritec.rpg.profession;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trades between the host player and a constructed partner, with profession state restored in
 * finally.
 */
class ProfessionTradeTest {

    @Test
    void tradesEarnCreditOncePerPartnerItemAndDay() {
        IndustryAdmission.at(1460, 3590, () -> {
            var player = TestServer.host().player();
            var server = TestServer.host().server();
            ServerPlayer partner = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Mercader1400"), ClientInformation.createDefault());
            ProfessionMasteryData data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            try {
                // XP is compared against this starting value, since the host player may already
                // have Trading XP.
                int before = ProfessionWork.data(player).experience(Profession.TRADING);
                ItemStack marked = new ItemStack(Items.GOLD_INGOT);
                // A stack marked by ProfessionTrade.mark and a written book both earn nothing, so
                // the total stays at before.
                ProfessionTrade.mark(marked);
                ProfessionTrade.exchanged(player, partner, List.of(marked, new ItemStack(Items.WRITTEN_BOOK)));
                assertEquals(before, ProfessionWork.data(player).experience(Profession.TRADING));
                // Two iron stacks of 3 and 5 are one item kind and pay a single time.
                ProfessionTrade.exchanged(player, partner, List.of(new ItemStack(Items.IRON_INGOT, 3), new ItemStack(Items.IRON_INGOT, 5)));
                int once = ProfessionWork.data(player).experience(Profession.TRADING);
                assertTrue(once > before);
                // Iron again with the same partner on the same day pays nothing.
                ProfessionTrade.exchanged(player, partner, List.of(new ItemStack(Items.IRON_INGOT)));
                assertEquals(once, ProfessionWork.data(player).experience(Profession.TRADING));
                ProfessionTrade.exchanged(player, partner, List.of(new ItemStack(Items.COPPER_INGOT)));
                // Copper is a new kind and pays the same gain again: before + 2 * (once - before),
                // so with before 10 and once 14 the total is 18.
                assertEquals(2 * once - before, ProfessionWork.data(player).experience(Profession.TRADING));
            } finally {
                // Commits the saved data and activity back, so other tests do not see this test's
                // Trading XP.
                ProfessionTransaction.commit(player, ProfessionTransaction.inventory(player), data, activity);
            }
        });
    }
}
