/*
 * Checks the /rpg diagnostico reports, the abandonment record and the balance reload (applied and
 * rejected) that RpgDiagnosticsService registers, run as the joined player.
 */
package dev.braritec.rpg.diagnostics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/**
 * Every command runs as the joined player through say, and each assertion checks the text of its
 * replies.
 */
class RpgDiagnosticsServiceTest {
    /**
     * The command runs as the host player, each message it sends is collected, and the messages
     * are joined with newlines, so one contains check can look across the whole reply.
     */
    private static String say(String command) {
        List<String> out = new ArrayList<>();
        // Success and failure replies are both accepted, so that error text such as a rejection
        // also reaches out; shouldInformAdmins is false, so nothing is broadcast to operators.
        CommandSource capture = new CommandSource() {
            public void sendSystemMessage(Component message) { out.add(message.getString()); }
            public boolean acceptsSuccess() { return true; }
            public boolean acceptsFailure() { return true; }
            public boolean shouldInformAdmins() { return false; }
        };
        var host = TestServer.host();
        // withSource replaces only where the output goes, so the player's permissions and position
        // still apply; performPrefixedCommand accepts the leading slash the callers pass.
        host.server().getCommands().performPrefixedCommand(host.player().createCommandSourceStack().withSource(capture), command);
        return String.join("\n", out);
    }

    @Test
    void diagnosticoReportsServerStateAndConfigSource() {
        String answer = say("/rpg diagnostico");
        assertTrue(answer.contains("faros=") && answer.contains("legendarios="), answer);
        assertTrue(answer.contains("config=") && answer.contains("forest-rpg-balance.json"), answer);
    }

    @Test
    void runtimeAuditPassesEveryCheckOnTheStartedServer() {
        // The audit must report exactly 11 passing checks, so adding or removing a check changes
        // this expected text.
        assertTrue(say("/rpg auditoria").contains("PASS (11 checks)"));
    }

    @Test
    void operatorReportsShowBalanceTicksAndSpawns() {
        // The balance report must show schema 11.
        assertTrue(say("/rpg diagnostico balance").contains("Balance esquema=11"));
        assertTrue(say("/rpg diagnostico ticks").contains("class_arena cada=1"));
        assertTrue(say("/rpg diagnostico apariciones").contains("Director apariciones"));
    }

    @Test
    void abandonmentIsRecordedAndCountedInCampaignSummary() {
        // The reason given as the last argument is echoed back as recorded locally.
        assertTrue(say("/rpg campana abandonar dificultad").contains("Motivo de abandono registrado localmente: dificultad"));
        assertTrue(say("/rpg diagnostico campana").contains("Campana humana | sesiones="));
    }

    @Test
    void balanceReloadAppliesValidFileAndRejectsInvalidOne() throws Exception {
        // The balance file is resolved under the world folder, in serverconfig.
        Path file = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-rpg-balance.json");
        // A first reload of the current file must be accepted, and its text is then kept so it can
        // be written back.
        assertTrue(say("/rpg balance recargar").contains("Balance recargado y validado"));
        String valid = Files.readString(file);
        try {
            // The match is exact text with one space after the colon; if the file is formatted
            // another way, nothing is replaced and the rejection assertion fails.
            Files.writeString(file, valid.replaceFirst("\"detectionThreshold\": 100", "\"detectionThreshold\": 5"));
            String answer = say("/rpg balance recargar");
            assertTrue(answer.contains("Balance rechazado") && answer.contains("stealth.detectionThreshold"), answer);
            // After the rejection, the diagnostic report still answers and names its config
            // source.
            assertTrue(say("/rpg diagnostico").contains("config="));
        } finally {
            // The valid text is written back and reloaded, so later tests run against the accepted
            // balance.
            Files.writeString(file, valid);
            say("/rpg balance recargar");
        }
    }
}
