/*
 * Checks building trust with an untamed neutral Ecos creature: a treat is taken only from a
 * crouching player and then once per 600 ticks (refused treats are kept, one treat does not tame
 * it), and other items pass to vanilla handling.
 */
package dev.braritec.rpg.endgame.ecos;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class EcosCreatureTrustTest {

    @Test
    void treatsNeedCrouchingAndPatience() throws ReflectiveOperationException {
        var server = TestServer.host().server();
        var level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Domadora1400"), ClientInformation.createDefault());
        player.setPos(1430.5, 70, 3590.5);
        // The player's chunk is loaded, as a player's surroundings are.
        level.getChunkAt(player.blockPosition());
        EcosCreature hopper = EcosContent.type(EcosCatalog.Species.CHORUS_HOPPER).create(level, EntitySpawnReason.TRIGGERED);
        hopper.setPos(1432.5, 70, 3590.5);
        ItemStack fruit = new ItemStack(Items.CHORUS_FRUIT, 4);
        player.setItemInHand(InteractionHand.MAIN_HAND, fruit);
        assertEquals(InteractionResult.SUCCESS, hopper.mobInteract(player, InteractionHand.MAIN_HAND));
        assertEquals(4, fruit.getCount());
        TestServer.sneak(player, true);
        assertEquals(InteractionResult.SUCCESS, hopper.mobInteract(player, InteractionHand.MAIN_HAND));
        assertEquals(3, fruit.getCount());
        hopper.mobInteract(player, InteractionHand.MAIN_HAND);
        assertEquals(3, fruit.getCount());
        assertFalse(hopper.isTame());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        assertEquals(InteractionResult.PASS, hopper.mobInteract(player, InteractionHand.MAIN_HAND));
    }
}
