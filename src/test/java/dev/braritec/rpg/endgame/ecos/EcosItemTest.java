/*
 * Checks Ecos items: the rooting reinforcement needs worn boots, flags them once and is used up,
 * and a lamp seed grows a pale lamp only on the top face of a solid block.
 */
package dev.braritec.rpg.endgame.ecos;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests drive Ecos items through Item.use and Item.useOn directly and judge them by the
 * returned InteractionResult, the held stack's count, the boots' custom data, the block placed,
 * and the action-bar lines that the next tick prints. The first test uses the shared host player
 * and sets its feet and main hand back to empty at the end. The second uses a fresh ServerPlayer
 * and sets both blocks it touched back to air.
 */
class EcosItemTest {

    @Test
    void rootingReinforcementFlagsWornBootsOnce() {
        var player = TestServer.host().player();
        var item = EcosCatalog.item("rooting_reinforcement");
        // Two items are held so that the one successful use leaves exactly one behind, and the
        // later count check shows the refused uses took nothing.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
        // The feet are emptied first so that the first use meets no boots, whatever the host
        // player wore before, and fails.
        player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        assertEquals(InteractionResult.FAIL, item.use(player.level(), player, InteractionHand.MAIN_HAND));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
        assertEquals(InteractionResult.SUCCESS, item.use(player.level(), player, InteractionHand.MAIN_HAND));
        // The flag is read from the boots' custom data under the key forest_ecos_rooting,
        // defaulting to false when the key is absent.
        assertTrue(player.getItemBySlot(EquipmentSlot.FEET).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_ecos_rooting", false));
        // Boots that already carry the flag refuse a second use, so the count stays at one (two
        // held, minus the single successful use).
        assertEquals(InteractionResult.FAIL, item.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertEquals(1, player.getMainHandItem().getCount());
        // Each refusal leaves its notice on the action bar, and both notices show up in the output
        // of the next tick: one for missing boots and one for boots already rooted.
        String out = TestServer.run("tick 1");
        assertTrue(out.contains("actionbar: ecos.braritec_rpg.item_notice.need_boots"));
        assertTrue(out.contains("actionbar: ecos.braritec_rpg.item_notice.already_rooted"));
        player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void lampSeedsGrowOnTopFacesOnly() {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Jardinera1400"), ClientInformation.createDefault());
        player.setPos(1440, 70, 1580);
        var level = player.level();
        var seed = EcosCatalog.item("lamp_seed");
        BlockPos ground = new BlockPos(1442, 70, 1582);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Air is set above the stone so the lamp has room, since the top-face use places it at
        // ground.above().
        level.setBlock(ground.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(seed, 2));
        // A hit on the stone's north face is a side face, so the seed fails there and no stack is
        // used.
        var side = new BlockHitResult(Vec3.atCenterOf(ground), Direction.NORTH, ground, false);
        assertEquals(InteractionResult.FAIL, seed.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, side)));
        var top = new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false);
        assertEquals(InteractionResult.SUCCESS, seed.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, top)));
        assertTrue(level.getBlockState(ground.above()).is(EcosCatalog.block("pale_lamp")));
        // Only the top-face use consumed a seed: two held, minus one, leaves one.
        assertEquals(1, player.getMainHandItem().getCount());
        level.setBlock(ground.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(ground, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
