/*
 * Checks how a ritual circle is found (RitualStation.find): lecterns with books two blocks from a
 * Spell Forge are its foci, a click on a focus finds the same circle, and a lectern shared by two
 * forges is refused.
 */
package dev.braritec.rpg.industry.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import org.junit.jupiter.api.Test;

class RitualStationTest {
    private static void lectern(ServerLevel level, BlockPos pos, boolean book) {
        level.setBlock(pos, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
        if (book) ((LecternBlockEntity) level.getBlockEntity(pos)).setBook(new ItemStack(Items.WRITABLE_BOOK));
    }

    /* Only book lecterns count; a focus finds its forge; a second forge makes the shared focus ambiguous. */
    @Test
    void fociAroundForge() {
        IndustryAdmission.at(2150, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos forge = new BlockPos(2150, 70, 2102);
            level.setBlock(forge, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("spell_forge")).defaultBlockState(), Block.UPDATE_ALL);
            lectern(level, forge.east(2), true);
            lectern(level, forge.west(2), true);
            lectern(level, forge.north(2), false);
            RitualStation station = RitualStation.find(p, forge);
            assertEquals(List.of(forge.west(2), forge.east(2)), station.foci().stream().sorted().toList());
            assertEquals(station, RitualStation.find(p, forge.east(2)));
            assertNull(RitualStation.find(p, forge.north(2)));
            level.setBlock(forge.east(4), BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("spell_forge")).defaultBlockState(), Block.UPDATE_ALL);
            assertNull(RitualStation.find(p, forge.east(2)));
            assertEquals(List.of(forge.west(2)), RitualStation.find(p, forge).foci());
        });
    }
}
