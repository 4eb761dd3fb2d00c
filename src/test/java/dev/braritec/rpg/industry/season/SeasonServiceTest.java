/*
 * Checks /temporada (SeasonService.commands): the season status menu, and the refusals for entry
 * outside the lobby, stale confirmations, leaving when not playing, plus cancelling an entry.
 */
package dev.braritec.rpg.industry.season;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class SeasonServiceTest {
    /* The menu reports the current season. */
    @Test
    void statusMenu() {
        assertTrue(TestServer.run("/temporada").contains("chat: command.braritec_rpg.season.status[season.braritec_rpg."));
    }

    /* Entry, confirmation and leave are refused with their reasons; cancel keeps the player in the lobby. */
    @Test
    void refusalsAndCancel() {
        assertTrue(TestServer.run("/temporada hardcore").contains("Entra desde el lobby"));
        assertTrue(TestServer.run("/temporada confirmar abc").contains("Esta confirmación ya no es válida."));
        assertTrue(TestServer.run("/temporada salir").contains("No estás jugando una temporada."));
        assertTrue(TestServer.run("/temporada cancelar").contains("Entrada cancelada. Sigues en el lobby."));
    }
}
