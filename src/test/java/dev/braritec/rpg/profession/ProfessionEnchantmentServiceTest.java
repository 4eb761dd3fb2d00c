/*
 * Checks the enchanting catalogue service: with a studied focus, a charge and an enchanting table
 * in view it prepares a book at the studied grade for its cost; it is refused without charges,
 * when the cost passes the table's power (no bookshelves), or without the experience.
 */
package dev.braritec.rpg.profession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;
import dev.braritec.rpg.settlement.enchantstudy.StudyState;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * One player and one table are reused through four study records; the finally block clears the
 * record and removes the table.
 */
class ProfessionEnchantmentServiceTest {
    @Test
    void studiedFocusBecomesABookAtTheTable() {
        var server = TestServer.host().server();
        var level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Bibliotecaria"), ClientInformation.createDefault());
        // The table stands 1.5 blocks east of the player, and no bookshelves are placed, so the
        // table's power stays at its lowest.
        player.setPos(2760.5, 70, 4760.5);
        BlockPos table = new BlockPos(2762, 70, 4760);
        var sharpness = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS);
        // Uses the Enchanting service whose level is 30, matching the 30 experience levels given
        // below.
        var service = ProfessionServices.forTrade(Profession.ENCHANTING).stream().filter(s -> s.level() == 30).findFirst().orElseThrow();
        var state = StudyState.get(server);
        String id = StudyService.id(sharpness);
        try {
            level.setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            player.experienceLevel = 30;
            // Sharpness is studied at grade 1 but the project's third argument is 0, so there is
            // no charge and prepare returns null.
            state.put(player.getUUID(), StudyState.Record.empty().observed(id, 1, true).project(id, 1, 0));
            assertNull(ProfessionEnchantmentServices.prepare(player, service, ProfessionTransaction.inventory(player)));
            // The same grade-1 project with 3 as its third argument gives a charge, so an offer is
            // made.
            state.put(player.getUUID(), StudyState.Record.empty().observed(id, 1, true).project(id, 1, 3));
            var offer = ProfessionEnchantmentServices.prepare(player, service, ProfessionTransaction.inventory(player));
            // The offer is grade 1 and costs StudyService.required(1, Sharpness's anvil cost,
            // false) levels. Its book stores Sharpness I, and its target is -1.
            assertEquals(1, offer.rank());
            assertEquals(StudyService.required(1, sharpness.value().getAnvilCost(), false), offer.levels());
            assertEquals(1, offer.book().get(DataComponents.STORED_ENCHANTMENTS).getLevel(sharpness));
            assertEquals(-1, offer.target());
            // At grade 2 the cost is above what a table with no bookshelves allows, so prepare
            // returns null.
            state.put(player.getUUID(), StudyState.Record.empty().observed(id, 2, true).project(id, 2, 3));
            assertNull(ProfessionEnchantmentServices.prepare(player, service, ProfessionTransaction.inventory(player)));
            state.put(player.getUUID(), StudyState.Record.empty().observed(id, 1, true).project(id, 1, 3));
            // The grade-1 record is back, but at 1 experience level the player cannot pay, so
            // prepare returns null.
            player.experienceLevel = 1;
            assertNull(ProfessionEnchantmentServices.prepare(player, service, ProfessionTransaction.inventory(player)));
        } finally {
            state.put(player.getUUID(), StudyState.Record.empty());
            level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
