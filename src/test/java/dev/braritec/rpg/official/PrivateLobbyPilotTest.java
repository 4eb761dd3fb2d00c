/*
 * Checks the private lobby pilot as an operator runs it: a dedicated server whose server.properties turns
 * the whitelist on (whitelist.json lists the player) starts with the lobby's properties, which prepares the
 * lobby and its progress annex; the player, its character confirmed, goes to the lobby, walks up to the
 * workshop pedestal and uses it, and the pedestal's guide opens (as a help form, the player being Bedrock); walked
 * into the lobby's intrigue portal, the player gets that portal's menu.
 */
package dev.braritec.rpg.official;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class PrivateLobbyPilotTest {
    @Test
    void aProgressPedestalUsedInThePilotLobbyOpensItsGuide() {
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Jugador".getBytes(StandardCharsets.UTF_8));
        BlockPos workshop = ProgressLobby.WORKSHOP;
        String pedestal = workshop.getX() + " " + workshop.getY() + " " + workshop.getZ();
        String out = HostProcess.run("standin.host.ServerHost",
                List.of("-Dbraritec.official.lobby.enabled=true", "-Dbraritec.official.lobby.privatePilot=true",
                        HostProcess.BEDROCK_ALLOWED.get(0), HostProcess.BEDROCK_ALLOWED.get(1)),
                List.of("Jugador", "--bedrock"),
                HostProcess.withBedrockPack(Map.of("server.properties", "white-list=true\n", "whitelist.json", "[{\"uuid\":\"" + id + "\",\"name\":\"Jugador\"}]")),
                "/cuenta", "form 8", "tick 5", "form close", "/lobby", "move " + workshop.getX() + " " + workshop.getY() + " " + (workshop.getZ() - 2), "use " + pedestal);
        int use = out.indexOf("> use " + pedestal);
        int guide = out.indexOf("form: ", use);
        assertTrue(use >= 0 && guide > use && out.indexOf("academy.braritec_rpg.ui.details", guide) > guide, out);
    }

    @Test
    void aPlayerWhoWalksIntoTheLobbysIntriguePortalGetsItsMenu() {
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Jugador".getBytes(StandardCharsets.UTF_8));
        String out = HostProcess.run("standin.host.ServerHost",
                List.of("-Dbraritec.official.lobby.enabled=true", "-Dbraritec.official.lobby.privatePilot=true",
                        HostProcess.BEDROCK_ALLOWED.get(0), HostProcess.BEDROCK_ALLOWED.get(1)),
                List.of("Jugador", "--bedrock"),
                HostProcess.withBedrockPack(Map.of("server.properties", "white-list=true\n", "whitelist.json", "[{\"uuid\":\"" + id + "\",\"name\":\"Jugador\"}]")),
                "/cuenta", "form 8", "tick 5", "form close", "/lobby", "move 26 65 20", "tick 10");
        int portal = out.indexOf("> move 26 65 20");
        assertTrue(portal >= 0 && out.indexOf("[Cola pública]", portal) > portal, out);
    }
}
