/*
 * Checks linking carts into a train (UseEntityCallback -> RailwayController.useChain): a chest
 * minecart and a furnace minecart put on rails with their vanilla items are selected and then
 * linked with an iron chain, which is spent.
 */
package dev.braritec.rpg.railway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MinecartTrainJobTest {
    /**
     * Lays a plain rail, puts the item in the main hand and calls item.useOn directly, then
     * returns the first minecart in the rail's block box; getFirst throws if nothing spawned
     * there.
     */
    private static AbstractMinecart place(Item item, BlockPos rail) {
        var player = TestServer.host().player();
        player.level().setBlock(rail, Blocks.RAIL.defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(rail), Direction.UP, rail, false)));
        return player.level().getEntitiesOfClass(AbstractMinecart.class, new AABB(rail)).getFirst();
    }

    /**
     * Sends a real interact packet through the player's connection handler, so the server-side
     * entity use path runs as for a client click, then ticks once and returns the tick text
     * checked for message keys.
     */
    private static String chain(AbstractMinecart cart) {
        var player = TestServer.host().player();
        player.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(cart, false, InteractionHand.MAIN_HAND, cart.position()));
        return TestServer.run("tick 1");
    }

    @Test
    void chestAndFurnaceCartsLinkIntoATrain() {
        IndustryAdmission.at(2540, 4250, () -> {
            var player = TestServer.host().player();
            // The two rails sit side by side on x 2541 and 2542, so the carts are neighbours when
            // linked.
            var cargo = place(Items.CHEST_MINECART, new BlockPos(2541, 70, 4250));
            var engine = place(Items.FURNACE_MINECART, new BlockPos(2542, 70, 4250));
            try {
                assertInstanceOf(MinecartChest.class, cargo);
                assertInstanceOf(MinecartFurnace.class, engine);
                // Two chains are given, so the count drop can be seen below.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_CHAIN, 2));
                // The first chained cart is only selected; nothing is linked yet.
                assertTrue(chain(cargo).contains("railway.braritec_rpg.first_selected"));
                // The second cart completes the link, and the text carries the linked key with 2.
                assertTrue(chain(engine).contains("railway.braritec_rpg.linked[2]"));
                // Exactly one chain is spent on the link: 2 becomes 1.
                assertEquals(1, player.getMainHandItem().getCount());
            } finally {
                // Both carts are discarded even when an assertion fails, so they don't stay in the
                // shared world.
                cargo.discard();
                engine.discard();
            }
        });
    }
}
