/*
 * Checks the dimensions the data declares: a player without a confirmed character is held on the
 * reception level's platform, and with the official lobby switched on, the start step that builds
 * the prison finds its lobby level, which is a city.
 */
package dev.braritec.rpg.datapack;

import com.google.gson.JsonObject;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.season.SeasonLobby;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataPackDimensionsTest {
    @Test
    @SuppressWarnings("unchecked")
    void aPlayerWithoutAConfirmedCharacterIsHeldInReception() throws ReflectiveOperationException {
        // Adds any declared dimension levels the server lacks; the finally block removes exactly
        // these so later tests find the server as it was.
        List<ResourceKey<Level>> added = DataPacks.levels();
        ServerPlayer player = TestServer.host().player();
        JsonObject profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        // admitted is a private static set, so it is read through reflection with a null receiver.
        var field = AccountRuntime.class.getDeclaredField("admitted");
        field.setAccessible(true);
        Set<UUID> admitted = (Set<UUID>) field.get(null);
        // Both the admission and the confirmed flag are saved first so the finally block can put
        // them back.
        boolean wasAdmitted = admitted.contains(player.getUUID());
        boolean confirmed = profile.get("confirmed").getAsBoolean();
        try {
            // Without admission and with confirmed set to false, the next ticks treat the player
            // as having no confirmed character.
            admitted.remove(player.getUUID());
            profile.addProperty("confirmed", false);
            TestServer.run("tick 20");
            assertEquals(AccountRuntime.RECEPTION, player.level().dimension());
            // 97 is the height of the reception platform the player is placed on.
            assertEquals(97, player.getBlockY());
            // Moves the player 20 blocks off the platform; after the ticks the player must be back
            // within 5.5 blocks of x = 0.
            player.teleportTo(20.5, 97, 0.5);
            TestServer.run("tick 20");
            assertEquals(AccountRuntime.RECEPTION, player.level().dimension());
            assertTrue(Math.abs(player.getX()) <= 5.5);
        } finally {
            // Confirms and ticks first so the runtime releases the player from reception, and only
            // then restores the original flag.
            profile.addProperty("confirmed", true);
            TestServer.run("tick 20");
            profile.addProperty("confirmed", confirmed);
            // The player is dropped from the set only when they were not in it at the start.
            if (!wasAdmitted) admitted.remove(player.getUUID());
            DataPacks.remove(added);
        }
        // After the restore the player must have left the reception level.
        assertNotEquals(AccountRuntime.RECEPTION, player.level().dimension());
    }

    @Test
    void withTheOfficialLobbyOnThePrisonIsBuiltInTheLobbyCity() {
        List<ResourceKey<Level>> added = DataPacks.levels();
        // The property must be set before PrisonService.start reads it; the finally block clears
        // it and starts again so later tests get the prison built without the official lobby.
        System.setProperty("braritec.official.lobby.enabled", "true");
        try {
            PrisonService.start(TestServer.host().server());
            ServerLevel lobby = TestServer.host().server().getLevel(SeasonLobby.LEVEL);
            assertNotNull(lobby);
            // The lodestone at (76, 62, 8) in the lobby level is what this test takes as proof
            // that the prison was built there.
            assertTrue(lobby.getBlockState(new BlockPos(76, 62, 8)).is(Blocks.LODESTONE));
            assertTrue(CityProtection.city(lobby));
        } finally {
            System.clearProperty("braritec.official.lobby.enabled");
            PrisonService.start(TestServer.host().server());
            DataPacks.remove(added);
        }
    }
}
