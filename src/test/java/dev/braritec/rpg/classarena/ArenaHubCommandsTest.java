/*
 * Checks the lobby game-mode commands wired by ClassArena.commands: the /juegos, /sala, /feria and
 * /intriga menus, leaving the queues, and the refusals for joining a mode outside the lobby.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each lobby command through TestServer.run as the host player, who is not in the lobby, and
 * checks the returned chat for fixed Spanish lines. Any change to a menu's wording, separators or
 * player counts therefore breaks these checks.
 */
class ArenaHubCommandsTest {
    @Test
    void gamesMenuListsModesWithTheirPlayerCounts() {
        String out = TestServer.run("/juegos");
        // Counts read minimum–maximum players with an en dash, so parkour is solo and the 3v3
        // arena needs exactly six.
        assertTrue(out.contains("[Parkour] · 1–1 jugadores"), out);
        assertTrue(out.contains("[Arena 3v3] · 6–6 jugadores"), out);
        assertTrue(out.contains("/juegos entrar <modalidad> <clase>"), out);
    }

    @Test
    void privateRoomMenuOffersEveryLaunchableMode() {
        String out = TestServer.run("/sala");
        assertTrue(out.contains("SALAS PRIVADAS"), out);
        // Room entries show the same range after two spaces and a middle dot; Oleadas allows one
        // to four players.
        assertTrue(out.contains("[Crear: Arena de clases 1v1]  · 2–2"), out);
        assertTrue(out.contains("[Crear: Oleadas]  · 1–4"), out);
    }

    @Test
    void fairAndIntrigueMenusDescribeTheirRounds() {
        String fair = TestServer.run("/feria");
        assertTrue(fair.contains("FERIA DE FOREST · Destacada:"), fair);
        assertTrue(fair.contains("[Certamen de constructores] 2–4 jugadores"), fair);
        // The intrigue menu is checked only for its title.
        assertTrue(TestServer.run("/intriga").contains("CONSPIRACIÓN DEL SANTUARIO"));
    }

    @Test
    void leavingEachQueueIsConfirmed() {
        assertTrue(TestServer.run("/clases salir").contains("Has salido de la cola por clases."));
        assertTrue(TestServer.run("/tntrun salir").contains("Has salido de la cola de TNTRUN."));
        assertTrue(TestServer.run("/oleadas salir").contains("Has salido de la cola de Oleadas."));
        // Leaving a private room without being in one is answered rather than silently ignored.
        assertTrue(TestServer.run("/sala salir").contains("No perteneces a ninguna sala."));
    }

    @Test
    void joiningModesOutsideTheLobbyIsRefused() {
        // Bare mode commands point the player to the lobby, while their join subcommands report
        // the mode as unavailable.
        assertTrue(TestServer.run("/clases").contains("se elige en el lobby"));
        assertTrue(TestServer.run("/clases elegir guerrero").contains("La arena por clases no está disponible."));
        assertTrue(TestServer.run("/tntrun").contains("Elige TNTRUN desde el lobby."));
        assertTrue(TestServer.run("/tntrun jugar").contains("TNTRUN no está disponible."));
        assertTrue(TestServer.run("/oleadas").contains("Prepara Oleadas desde el lobby."));
        assertTrue(TestServer.run("/oleadas jugar facil").contains("Esa dificultad no está disponible."));
        // Entering through /juegos gives one answer for both a bad mode and a bad class.
        assertTrue(TestServer.run("/juegos entrar parkour guerrero").contains("Modalidad o clase no disponible."));
        assertTrue(TestServer.run("/sala crear parkour").contains("Crea la sala desde el lobby"));
        assertTrue(TestServer.run("/isla").contains("Entra en SkyBlock desde el lobby"));
        assertTrue(TestServer.run("/cosmeticos").contains("Abre los cosméticos desde el lobby"));
    }
}
