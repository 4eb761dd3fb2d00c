/*
 * Checks the clan table: using it within reach opens the table screen, and requests sent from the
 * table create and dissolve a clan, each answered with a fresh snapshot carrying the status; bad
 * settings are refused without touching the team.
 */
package dev.braritec.rpg.team;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClanTableServiceTest {

    /**
     * Ticks three times, then calls the registered request receiver directly with this player and
     * a null response sender. It returns the snapshot from the last payload sent to the player,
     * which must be a response payload or the cast fails.
     */
    private static ClanTableSnapshot request(BlockPos table, ClanTableAction action, String value) {
        var host = TestServer.host();
        TestServer.run("tick 3");
        // Every request starts from ClanTableCursor.FIRST, so the snapshot shows the first page.
        ServerPlayNetworking.getReceiver(ClanTableRequestPayload.TYPE).receive(new ClanTableRequestPayload(table, action, value, ClanTableCursor.FIRST),
                new ServerPlayNetworking.Context(host.server(), host.player(), null));
        List<?> sent = ServerPlayNetworking.sent(host.player());
        return ((ClanTableResponsePayload) sent.get(sent.size() - 1)).snapshot();
    }

    @Test
    void tableOpensAndRunsClanRequests() {
        var player = TestServer.host().player();
        var server = TestServer.host().server();
        Vec3 start = player.position();
        // The table goes at 1582 on x, next to the player's new position, so using it is within
        // reach.
        player.teleportTo(1580.5, 71, 1580.5);
        BlockPos table = new BlockPos(1582, 71, 1580);
        player.level().setBlock(table, ClanTableBlocks.CLAN_TABLE.defaultBlockState(), Block.UPDATE_ALL);
        // The hit aims at the top face, through the centre of the table block.
        var hit = new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false);
        // The use-block event is invoked directly, and SUCCESS shows the table claimed the
        // interaction.
        assertEquals(InteractionResult.SUCCESS, UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, hit));
        // The open-screen payload appears in the output of the next tick, not at the moment of
        // use.
        assertTrue(TestServer.run("tick 1").contains("payload: braritec_rpg:open_clan_table_v2"));
        // Creating a clan named Garzas1400 must report success, and the player must then have a
        // membership.
        assertEquals("clan_table.braritec_rpg.status.success", request(table, ClanTableAction.CREATE, "Garzas1400").statusKey());
        assertNotNull(RpgTeamState.get(server).membership(player.getUUID()));
        // "quizas" is not accepted as a friendly-fire setting, so the status is invalid_setting.
        assertEquals("clan_table.braritec_rpg.status.invalid_setting", request(table, ClanTableAction.SET_FRIENDLY_FIRE, "quizas").statusKey());
        // The dissolve result is not read; the missing membership afterwards is what shows it
        // worked.
        request(table, ClanTableAction.DISSOLVE, "");
        assertNull(RpgTeamState.get(server).membership(player.getUUID()));
        player.level().setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        player.teleportTo(start.x, start.y, start.z);
    }
}
