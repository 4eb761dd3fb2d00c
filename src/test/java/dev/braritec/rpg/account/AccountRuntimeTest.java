/*
 * Checks the account editor and gate: /cuenta and /personaje open a session view, the essence
 * mirror opens one only within reach, editor requests are answered (refusals, rate limit, stale
 * session, cancel), an unconfirmed character blocks the player, and the admin flag command edits
 * the profile with a bounded reason.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AccountRuntimeTest {
    private static int views() {
        return (int) ServerPlayNetworking.sent(TestServer.host().player()).stream().filter(p -> p instanceof AccountPayloads.PrivateView).count();
    }

    private static JsonObject lastView() {
        var sent = ServerPlayNetworking.sent(TestServer.host().player());
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i) instanceof AccountPayloads.PrivateView view) return JsonParser.parseString(view.json()).getAsJsonObject();
        throw new AssertionError("no account view");
    }

    /**
     * Unlike the draft test's helper, this one does not tick first, so two calls in a row meet the
     * rate limit.
     */
    private static void request(String session, String action, String json) {
        AccountRuntime.request(TestServer.host().player(), new AccountPayloads.Request(session, UUID.randomUUID().toString(), action, json));
    }

    @Test
    void cuentaAndPersonajeOpenAnEditorWithoutMirror() {
        // Each of the three commands must send an account_private payload, whose newest view is
        // the one read back.
        assertTrue(TestServer.run("/cuenta").contains("payload: braritec_rpg:account_private"));
        JsonObject view = lastView();
        // An editor opened by a command carries mirror false; only the essence mirror block sets
        // it.
        assertFalse(view.get("mirror").getAsBoolean());
        assertEquals("Tester", view.get("accountName").getAsString());
        assertTrue(TestServer.run("/personaje").contains("payload: braritec_rpg:account_private"));
        assertTrue(TestServer.run("/cuenta personaje").contains("payload: braritec_rpg:account_private"));
    }

    @Test
    void editorRequestsAreRefusedRateLimitedAndEndedByCancel() {
        TestServer.run("/cuenta");
        TestServer.run("tick 3");
        String session = lastView().get("session").getAsString();
        request(session, "union_claim", "\"NOPE\"");
        assertEquals("union_invalid", lastView().get("message").getAsString());
        // A refresh sent straight after the previous request, with no ticks between, is answered
        // slow_down.
        request(session, "refresh", "{}");
        assertEquals("slow_down", lastView().get("message").getAsString());
        int before = views();
        // A request naming an unknown session sends no view, so the count stays where it was.
        request(UUID.randomUUID().toString(), "refresh", "{}");
        assertEquals(before, views());
        TestServer.run("tick 3");
        // After cancel the session is over, and the count still equals before at the end, so
        // neither the cancel nor the later refresh sent a view.
        request(session, "cancel", "{}");
        TestServer.run("tick 3");
        request(session, "refresh", "{}");
        assertEquals(before, views());
    }

    @Test
    void originChoiceFromTheEditorIsAnswered() {
        FirstCreation.inReception(session -> {
            TestServer.run("tick 3");
            // An origin id the server does not know is answered origin_unavailable.
            request(session, "origin_confirm", "\"no_such_origin\"");
            assertEquals("origin_unavailable", lastView().get("message").getAsString());
        });
    }

    @Test
    void essenceMirrorOpensAMirrorSessionOnlyWithinReach() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Vec3 old = player.position();
        BlockPos mirror = new BlockPos(1100, 64, 1100);
        var state = BuiltInRegistries.BLOCK.getValue(Identifier.parse("braritec_rpg:essence_mirror")).defaultBlockState();
        try {
            level.setBlock(mirror, state, Block.UPDATE_ALL);
            // The mirror is placed far from the player's current spot, so the first use comes from
            // out of reach and sends no view.
            TestServer.run("tick 3");
            int before = views();
            state.useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(mirror), Direction.UP, mirror, false));
            assertEquals(before, views());
            // The player stands about one block from the mirror's centre, and the use there opens
            // a view with mirror true.
            player.setPos(1100.5, 64, 1101.5);
            state.useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(mirror), Direction.UP, mirror, false));
            assertTrue(lastView().get("mirror").getAsBoolean());
        } finally {
            // Position and block are restored in finally, so later tests find the player where it
            // was and no mirror left behind.
            player.setPos(old.x, old.y, old.z);
            level.setBlock(mirror, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void unconfirmedCharacterBlocksThePlayerUntilConfirmed() {
        var player = TestServer.host().player();
        var profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        // Inside newConnection the player is blocked and not in reception until confirmed is set
        // true on the profile.
        FirstCreation.newConnection(() -> {
            assertTrue(AccountRuntime.blocked(player));
            assertFalse(AccountRuntime.reception(player));
            profile.addProperty("confirmed", true);
            assertFalse(AccountRuntime.blocked(player));
        });
    }

    @Test
    void adminExceptionFlagIsSetAndClearedWithReason() {
        var player = TestServer.host().player();
        var profile = AccountState.get(TestServer.host().server()).profile(AccountRuntime.identity(player.getUUID()));
        try {
            // The words after the UUID become reviewReason, and the command answers admin_saved.
            assertTrue(TestServer.run("/cuenta administrar excepcion " + player.getUUID() + " revision manual").contains("chat: account.braritec_rpg.admin_saved"));
            assertTrue(profile.get("exempt").getAsBoolean());
            assertEquals("revision manual", profile.get("reviewReason").getAsString());
            // A 121-character reason is refused, with no admin_saved and exempt still true, so the
            // reason must be shorter than that.
            assertFalse(TestServer.run("/cuenta administrar retirar_excepcion " + player.getUUID() + " " + "x".repeat(121)).contains("admin_saved"));
            assertTrue(profile.get("exempt").getAsBoolean());
        } finally {
            // The flag is cleared in finally with a short reason, and exempt being false is
            // checked after the finally block.
            TestServer.run("/cuenta administrar retirar_excepcion " + player.getUUID() + " fin");
        }
        assertFalse(profile.get("exempt").getAsBoolean());
    }
}
