/*
 * Checks the mod's start in the stand-in server host: onInitialize registered the tick coordinator's
 * tasks and the commands, the server started with the joined player, and /rpg diagnostico answers that player.
 */
package dev.braritec.rpg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class BraritecRpgModTest {
    private static String say(String command) {
        List<String> out = new ArrayList<>();
        CommandSource capture = new CommandSource() {
            public void sendSystemMessage(Component message) { out.add(message.getString()); }
            public boolean acceptsSuccess() { return true; }
            public boolean acceptsFailure() { return true; }
            public boolean shouldInformAdmins() { return false; }
        };
        var host = TestServer.host();
        host.server().getCommands().performPrefixedCommand(host.player().createCommandSourceStack().withSource(capture), command);
        return String.join("\n", out);
    }

    @Test
    void startRunsInitializeStartsServerAndAnswersRpgCommand() {
        assertTrue(TestServer.host().server().getPlayerList().getPlayers().contains(TestServer.host().player()));
        assertTrue(RpgServerTickCoordinator.registeredTaskCount() > 40);
        String answer = say("/rpg diagnostico");
        assertTrue(answer.startsWith("Forest of Dearest Wishes"), answer);
        assertTrue(answer.matches("(?s).*jugadores=[1-9].*"), answer);
    }
}
