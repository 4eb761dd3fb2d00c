/*
 * Checks the hopper filter edit request: with the calibrated hopper's menu open, a slot takes a
 * one-item copy of the cursor and is sent back, requests for another hopper are ignored, and a
 * clear request empties the slot.
 */
package dev.braritec.rpg.hopper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import org.junit.jupiter.api.Test;

class CalibratedHopperNetworkingTest {
    /**
     * Both tests share this fixed spot: the first places a calibrated hopper here and removes it
     * again in its finally block, and requests aimed elsewhere must leave this hopper's filter
     * untouched.
     */
    private static final BlockPos HOPPER = new BlockPos(1260, 100, 1260);

    /**
     * Delivers an edit request straight to the server-side receiver registered for
     * CalibratedHopperRequestPayload.TYPE, as if the host player had sent it. The context wraps
     * that player and a callback that does nothing, so answers are checked afterwards through
     * ServerPlayNetworking.sent.
     */
    private static void request(int slot, boolean clear, BlockPos pos) {
        var player = TestServer.host().player();
        TestServer.run("tick 1");
        ServerPlayNetworking.getReceiver(CalibratedHopperRequestPayload.TYPE).receive(new CalibratedHopperRequestPayload(pos, slot, clear),
                new ServerPlayNetworking.Context(player.level().getServer(), player, payload -> { }));
    }

    @Test
    void openHopperSlotTakesTheCursorItemAndClears() {
        var player = TestServer.host().player();
        var level = player.level();
        var saved = player.position();
        try {
            level.setBlock(HOPPER, CalibratedHopperBlocks.CALIBRATED_HOPPER.defaultBlockState(), Block.UPDATE_ALL);
            HopperBlockEntity hopper = (HopperBlockEntity) level.getBlockEntity(HOPPER);
            // Puts the player two and a half blocks east of the hopper at its height, so the
            // requests come from beside it; the saved position is restored in the finally block.
            player.teleportTo(HOPPER.getX() + 2.5, HOPPER.getY(), HOPPER.getZ() + 0.5);
            // The filter edit depends on this vanilla HopperMenu being open on this very block
            // entity, and the cursor stack is set on that menu.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new HopperMenu(id, inventory, hopper), Component.literal("Tolva")));
            player.containerMenu.setCarried(new ItemStack(Items.IRON_INGOT, 12));
            // Targets the block above the hopper, where no hopper stands; the open hopper's filter
            // must stay unconfigured.
            request(2, false, HOPPER.above());
            assertFalse(HopperFilterAttachments.get(hopper).configured());
            // Now aimed at the right block: slot 2 receives the cursor item, and although 12
            // ingots are carried the template holds one.
            request(2, false, HOPPER);
            ItemStack template = HopperFilterAttachments.get(hopper).templates().get(2);
            assertTrue(template.is(Items.IRON_INGOT));
            assertEquals(1, template.getCount());
            // getLast is the most recently sent payload, so the answer is checked to follow the
            // edit.
            assertTrue(ServerPlayNetworking.sent(player).getLast() instanceof CalibratedHopperResponsePayload);
            request(2, true, HOPPER);
            assertFalse(HopperFilterAttachments.get(hopper).configured());
        } finally {
            // Cleanup empties the cursor, closes the menu, removes the hopper, returns the player
            // and ticks once, even when an assertion fails.
            player.containerMenu.setCarried(ItemStack.EMPTY);
            player.closeContainer();
            level.setBlock(HOPPER, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.teleportTo(saved.x, saved.y, saved.z);
            TestServer.run("tick 1");
        }
    }

    @Test
    void filterAcceptsOnlyTemplateItemsOnceConfigured() {
        TestServer.host();
        HopperFilterData empty = HopperFilterData.empty();
        // An empty filter accepts any item, while a filter with a template only passes matching
        // items.
        assertTrue(empty.accepts(new ItemStack(Items.DIRT)));
        // The template is given as five ingots, yet a one-ingot stack is accepted, so matching
        // looks at the item, not the count; an empty stack is refused once configured.
        HopperFilterData iron = empty.withTemplate(0, new ItemStack(Items.IRON_INGOT, 5));
        assertTrue(iron.accepts(new ItemStack(Items.IRON_INGOT)));
        assertFalse(iron.accepts(new ItemStack(Items.DIRT)));
        assertFalse(iron.accepts(ItemStack.EMPTY));
    }
}
