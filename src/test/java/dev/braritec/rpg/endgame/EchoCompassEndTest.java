/*
 * Checks the End Echo Compass inside the End: sneaking opens the Ecos expedition journal, and a
 * plain use away from the dragon arena runs the generator search and starts the 20-tick cooldown,
 * which the journal does not.
 */
package dev.braritec.rpg.endgame;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.endgame.ecos.EcosJournal;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Uses a fresh ServerPlayer created in the End rather than the host player, so its open menu and
 * item cooldowns start empty.
 */
class EchoCompassEndTest {

    @Test
    void compassOpensTheJournalOrSearches() throws ReflectiveOperationException {
        var server = TestServer.host().server();
        // A random UUID keeps this player apart from any other test's player.
        ServerPlayer player = new ServerPlayer(server, server.getLevel(Level.END), new GameProfile(UUID.randomUUID(), "Cartografa1400"), ClientInformation.createDefault());
        // The position is far from the End's origin, where the dragon arena is, so a plain use
        // reaches the generator search.
        player.setPos(1590, 80, 3420);
        ItemStack compass = new ItemStack(EndgameItems.ECHO_COMPASS);
        player.setItemInHand(InteractionHand.MAIN_HAND, compass);
        // With sneaking on, use takes the journal branch.
        TestServer.sneak(player, true);
        assertEquals(InteractionResult.SUCCESS_SERVER, EndgameItems.ECHO_COMPASS.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertInstanceOf(EcosJournal.class, player.containerMenu);
        // Opening the journal starts no cooldown, so the search can still be used straight
        // afterwards.
        assertFalse(player.getCooldowns().isOnCooldown(compass));
        // Closing the journal first means the second use does not run with the journal menu still
        // open.
        player.closeContainer();
        TestServer.sneak(player, false);
        assertEquals(InteractionResult.SUCCESS_SERVER, EndgameItems.ECHO_COMPASS.use(player.level(), player, InteractionHand.MAIN_HAND));
        // The plain use, unlike the journal, puts the compass on cooldown.
        assertTrue(player.getCooldowns().isOnCooldown(compass));
    }
}
