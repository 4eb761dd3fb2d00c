/*
 * Checks the rules behind strict-mode admission and quarantine routing: one authorization per begun
 * session, one flood signal per burst window, risk review only after evidence from two minutes with
 * a cooldown, one-use transfer tickets bound to their player and lifetime, refusal of a tampered
 * realm-assignment file, and when the official lobby turns on and admits players.
 */
package dev.braritec.rpg.official;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

import static dev.braritec.rpg.official.OfficialRiskEngine.Action.OBSERVE;
import static dev.braritec.rpg.official.OfficialRiskEngine.Action.REVIEW_FOR_QUARANTINE;
import static dev.braritec.rpg.official.OfficialRiskEngine.Signal.DUPLICATION_INVARIANT;
import static dev.braritec.rpg.official.OfficialTransferTicketService.Validation.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test builds its own gate, tracker, engine, service or store, so no state carries from one
 * test to another apart from SECRET.
 */
class OfficialSecurityRulesTest {
    /**
     * The key is 32 bytes long, and the ticket test shows that a 31-byte key is refused when the
     * service is constructed.
     */
    private static final byte[] SECRET = "0123456789abcdef0123456789abcdef".getBytes();

    @Test
    void sessionIsAuthorizedOnlyOnceAfterBegin() {
        OfficialSessionGate gate = new OfficialSessionGate();
        UUID id = UUID.randomUUID();
        // authorize fails before begin and succeeds once after it. The second call fails while
        // isAuthorized still reports true, so authorize uses up the begin without revoking the
        // authorization; only forget clears it.
        assertFalse(gate.authorize(id));
        gate.begin(id);
        assertTrue(gate.authorize(id));
        assertFalse(gate.authorize(id));
        assertTrue(gate.isAuthorized(id));
        gate.forget(id);
        assertFalse(gate.isAuthorized(id));
    }

    @Test
    void floodIsSignalledOnceOnTheFortiethRejectionOfAWindow() {
        OfficialRequestBurstTracker tracker = new OfficialRequestBurstTracker();
        UUID id = UUID.randomUUID();
        // Thirty-nine rejections at tick 100 and the fortieth at tick 119 count in one window. The
        // flood signal fires on the fortieth rejection and not on the forty-first.
        for (int i = 0; i < 39; i++) assertFalse(tracker.rejected(id, 100));
        assertTrue(tracker.rejected(id, 119));
        assertFalse(tracker.rejected(id, 119));
        // At tick 120 the count starts again: forty more rejections signal once more, so the
        // window that began at tick 100 has closed by tick 120.
        for (int i = 0; i < 39; i++) assertFalse(tracker.rejected(id, 120));
        assertTrue(tracker.rejected(id, 120));
    }

    @Test
    void reviewNeedsTwoMinutesOfEvidenceAndThenCoolsDown() {
        OfficialRiskEngine engine = new OfficialRiskEngine();
        Instant start = Instant.ofEpochSecond(6_000);
        // The records at 0 and 10 seconds only observe, while the record at 60 seconds returns
        // review.
        assertEquals(OBSERVE, engine.record(DUPLICATION_INVARIANT, start));
        assertEquals(OBSERVE, engine.record(DUPLICATION_INVARIANT, start.plusSeconds(10)));
        assertEquals(REVIEW_FOR_QUARANTINE, engine.record(DUPLICATION_INVARIANT, start.plusSeconds(60)));
        // At 120 seconds there is more evidence, but the engine still only observes, because a
        // review fired at 60 seconds and the cooldown is in effect.
        assertEquals(OBSERVE, engine.record(DUPLICATION_INVARIANT, start.plusSeconds(120)));
        // Four records of the same signal give a total score of 160 at 120 seconds, which is 40
        // per record if none has decayed.
        assertEquals(160, engine.snapshot(start.plusSeconds(120)).totalScore());
        // At 660 seconds, 600 seconds after the review at 60, the engine returns review again, so
        // the cooldown has ended by then.
        assertEquals(REVIEW_FOR_QUARANTINE, engine.record(DUPLICATION_INVARIANT, start.plusSeconds(660)));
    }

    @Test
    void transferTicketIsAcceptedOnceForItsPlayerWithinItsLifetime() {
        OfficialTransferTicketService service = new OfficialTransferTicketService(SECRET);
        UUID player = UUID.randomUUID();
        Instant now = Instant.ofEpochSecond(1_000_000);
        String ticket = service.issue(player, now);
        // Every refusal below leaves the ticket unused, which is why the ACCEPT at +5 seconds
        // still succeeds; only that accepted use makes the later REPLAYED possible.
        assertEquals(WRONG_PLAYER, service.validateAndConsume(UUID.randomUUID(), ticket, now));
        // 151 seconds after issue is past the ticket's lifetime, and 31 seconds before issue is
        // too early. The accepted use at +5 seconds lies inside both limits.
        assertEquals(EXPIRED, service.validateAndConsume(player, ticket, now.plusSeconds(151)));
        assertEquals(NOT_YET_VALID, service.validateAndConsume(player, ticket, now.minusSeconds(31)));
        // A service built with a different 32-byte key reports a bad signature, so the key is part
        // of what validation checks.
        assertEquals(INVALID_SIGNATURE, new OfficialTransferTicketService("x".repeat(32).getBytes()).validateAndConsume(player, ticket, now));
        // The text "v1." followed by a bare UUID is refused as malformed.
        assertEquals(MALFORMED, service.validateAndConsume(player, "v1." + player, now));
        assertEquals(ACCEPT, service.validateAndConsume(player, ticket, now.plusSeconds(5)));
        assertEquals(REPLAYED, service.validateAndConsume(player, ticket, now.plusSeconds(6)));
        // A 31-byte key makes the constructor throw.
        assertThrows(IllegalArgumentException.class, () -> new OfficialTransferTicketService(new byte[31]));
    }

    @Test
    void realmAssignmentsAreEmptyWithoutFileAndRefusedWhenUnsigned() throws Exception {
        Path file = Files.createTempDirectory("realm").resolve("assignments.json");
        OfficialRealmAssignmentStore store = new OfficialRealmAssignmentStore(file, SECRET);
        // The file has not been written yet, so status is NONE for any player.
        assertEquals(OfficialRealmAssignmentStore.Status.NONE, store.status(UUID.randomUUID(), Instant.now()));
        Files.writeString(file, "{\"schema\":1,\"assignments\":[{\"player\":\"" + UUID.randomUUID()
                + "\",\"until\":99}],\"mac\":\"" + "0".repeat(64) + "\"}");
        // Once the file holds a mac that was not made with SECRET, refresh throws. A new store
        // built on the same file throws as well, so the constructor reads and checks the file.
        assertThrows(IllegalStateException.class, store::refresh);
        assertThrows(IllegalStateException.class, () -> new OfficialRealmAssignmentStore(file, SECRET));
    }

    @Test
    void lobbyRunsOnlyOnPrimaryRealmWithStrictOrPilotMode() {
        // Only this first combination of flags enables the lobby. Setting the first flag or the
        // last flag to false disables it, and so does moving the true from the third flag to the
        // second.
        assertTrue(OfficialLobbyAccessPolicy.enabled(true, false, true, true));
        assertFalse(OfficialLobbyAccessPolicy.enabled(true, true, false, true));
        assertFalse(OfficialLobbyAccessPolicy.enabled(true, false, true, false));
        assertFalse(OfficialLobbyAccessPolicy.enabled(false, true, true, true));
        // The pilot host is allowed with only the third flag true and refused with only the first
        // flag true.
        assertTrue(OfficialLobbyAccessPolicy.pilotHostAllowed(false, false, true));
        assertFalse(OfficialLobbyAccessPolicy.pilotHostAllowed(true, false, false));
        // Admission is refused when the first flag is true and allowed when both flags are false.
        assertFalse(OfficialLobbyAccessPolicy.admissionAllowed(true, false));
        assertTrue(OfficialLobbyAccessPolicy.admissionAllowed(false, false));
    }
}
