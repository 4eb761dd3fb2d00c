/*
 * Checks the colony town menu opened from a bell (ColonyRuntime.openBell, the entry its use hook
 * calls): an unregistered bell asks for a town deed, a second bell points to the registered one,
 * the registered centre opens the colony menu, whose council button opens the faction council
 * once the planning pass has made the town a colony; authorizing the charter needs an own depot,
 * and with one the next ticks commit it and stamp the depot's loaded chunk with the town's revision;
 * the manager marks the quarry and a work station by clicking blocks after choosing them.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.settlement.CivicRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ColonyBellMenuTest {
    /**
     * Registers the bell as a town centre: sets a bell block, puts a paper deed tagged
     * forest_civic=TOWN in the main hand, replacing what was there, and calls the civic use hook
     * directly.
     */
    private static void centre(ServerPlayer p, BlockPos bell) {
        p.level().setBlock(bell, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack deed = new ItemStack(Items.PAPER);
        CompoundTag tag = new CompoundTag();
        tag.putString("forest_civic", "TOWN");
        deed.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        p.setItemInHand(InteractionHand.MAIN_HAND, deed);
        CivicRuntime.use(p, InteractionHand.MAIN_HAND, bell);
    }

    @Test
    void authorizingTheCharterNeedsADepotOwnedByThePlayer() {
        IndustryAdmission.at(1610, 3730, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos bell = new BlockPos(1612, 70, 3730), store = new BlockPos(1610, 70, 3733);
            centre(p, bell);
            p.level().setBlock(store, BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "community_depot")).defaultBlockState(), Block.UPDATE_ALL);
            ((ColonyDepotEntity) p.level().getBlockEntity(store)).owner = UUID.randomUUID().toString();
            ColonyRuntime.openBell(p, bell);
            // Clicking slot 52 before slot 45 gives no need_depot message; after slot 45 the same
            // click reports that the player owns no depot.
            p.containerMenu.clicked(52, 0, ContainerInput.PICKUP, p);
            assertFalse(TestServer.run("tick 0").contains("need_depot"));
            p.containerMenu.clicked(45, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(52, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 0").contains("actionbar: colony.braritec_rpg.need_depot"));
        });
    }

    @Test
    void authorizedCharterIsCommittedIntoTheDepotsChunk() {
        IndustryAdmission.at(3140, 4330, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos bell = new BlockPos(3142, 70, 4330), store = new BlockPos(3140, 70, 4333);
            centre(p, bell);
            p.level().setBlock(store, BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "community_depot")).defaultBlockState(), Block.UPDATE_ALL);
            ((ColonyDepotEntity) p.level().getBlockEntity(store)).owner = p.getUUID().toString();
            TestServer.run("tick 100");
            ColonyRuntime.openBell(p, bell);
            p.containerMenu.clicked(45, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(52, 0, ContainerInput.PICKUP, p);
            // The authorize click's reply is read with tick 0, before any further ticks are run.
            String authorized = TestServer.run("tick 0");
            assertTrue(authorized.contains("actionbar: colony.braritec_rpg.authorized"), authorized);
            // The next 100 ticks must commit the charter without any error line.
            String output = TestServer.run("tick 100");
            assertFalse(output.contains("error:"), output);
            // Chunk coordinates come from block coordinates by >> 4: the depot at (3140, 4333)
            // lies in chunk (196, 270); getChunkNow gives only an already loaded chunk.
            assertTrue(ColonyChunkMarkers.revision(p.level().getChunkSource().getChunkNow(store.getX() >> 4, store.getZ() >> 4),
                    CivicRuntime.townKey(p.level(), bell)) > 0);
        });
    }

    @Test
    void managerMarksQuarryAndWorkStationByClickingBlocks() {
        IndustryAdmission.at(1610, 3730, () -> {
            ServerPlayer p = TestServer.host().player();
            // The quarry mark is one block below the bell's level and the station is at it.
            BlockPos bell = new BlockPos(1612, 70, 3730), quarry = new BlockPos(1608, 69, 3728), station = new BlockPos(1608, 70, 3732);
            centre(p, bell);
            String key = CivicRuntime.townKey(p.level(), bell);
            // Polls at most 10 times, 20 ticks apart (200 ticks), until the planning pass has made
            // the town; the charter check below reads that town.
            for (int i = 0; i < 10 && ColonyState.get(TestServer.host().server()).town(key) == null; i++) TestServer.run("tick 20");
            ColonyRuntime.openBell(p, bell);
            p.containerMenu.clicked(46, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 0").contains("actionbar: colony.braritec_rpg.select_quarry"));
            // An off-hand click passes, so only main-hand clicks make a selection.
            assertEquals(InteractionResult.PASS, ColonyRuntime.selection(p, InteractionHand.OFF_HAND, quarry));
            assertEquals(InteractionResult.SUCCESS, ColonyRuntime.selection(p, InteractionHand.MAIN_HAND, quarry));
            assertEquals(quarry, ColonyState.get(TestServer.host().server()).town(key).charter.quarry());
            ColonyRuntime.openBell(p, bell);
            // Slot 48 switches to choosing a work station.
            p.containerMenu.clicked(48, 0, ContainerInput.PICKUP, p);
            p.level().setBlock(station, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            // Dirt is refused with FAIL, yet the station choice stays open, since the stonecutter
            // click that follows succeeds without reopening the menu.
            assertEquals(InteractionResult.FAIL, ColonyRuntime.selection(p, InteractionHand.MAIN_HAND, station));
            p.level().setBlock(station, Blocks.STONECUTTER.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, ColonyRuntime.selection(p, InteractionHand.MAIN_HAND, station));
            // A second click passes once the station has been chosen, so each choice takes a
            // single click.
            assertEquals(InteractionResult.PASS, ColonyRuntime.selection(p, InteractionHand.MAIN_HAND, station));
        });
    }

    @Test
    void onlyTheRegisteredCentreBellOpensTheColonyMenuAndItsCouncil() {
        IndustryAdmission.at(1680, 3620, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos bell = new BlockPos(1682, 70, 3620), other = new BlockPos(1680, 70, 3622);
            p.level().setBlock(bell, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
            p.level().setBlock(other, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
            ColonyRuntime.openBell(p, bell);
            // Before registration the bell answers only with the need_registration prompt.
            assertTrue(TestServer.run("tick 0").contains("actionbar: colony.braritec_rpg.need_registration"));
            centre(p, bell);
            ColonyRuntime.openBell(p, other);
            // The second bell names the registered centre's coordinates in its message.
            assertTrue(TestServer.run("tick 0").contains("colony.braritec_rpg.registered_bell[1682, 70, 3620]"));
            ColonyRuntime.openBell(p, bell);
            assertTrue(TestServer.run("tick 0").contains("menu: colony.braritec_rpg.title"));
            assertInstanceOf(ColonyMenu.class, p.containerMenu);
            // Before the planning pass has made the town a colony, the council button only reports
            // a council change.
            p.containerMenu.clicked(18, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 0").contains("actionbar: faction.braritec_rpg.council.changed"));
            // After 100 ticks the town must exist in ColonyState, and then the same button opens
            // the council menu.
            TestServer.run("tick 100");
            assertNotNull(ColonyState.get(TestServer.host().server()).town(CivicRuntime.townKey(p.level(), bell)));
            ColonyRuntime.openBell(p, bell);
            p.containerMenu.clicked(18, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 0").contains("menu: faction.braritec_rpg.council.title"));
        });
    }
}
