/*
 * Checks the /moderacion console on offline players (jail, temporary ban, record, release and the
 * refusal of unknown names), that a ban refuses login until released, the command filter for
 * unsanctioned players, and the shop product page with payments switched off.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives /moderacion and /tienda through TestServer.run using random UUIDs, so no player has to be
 * online, and reads PrisonService directly to confirm each decision took effect. Sanctions created
 * here are annulled before their test ends.
 */
class ModeratorConsoleTest {
    @Test
    void jailIsRecordedAndReleasedOnce() {
        UUID id = UUID.randomUUID();
        // A jail with no duration given runs one hour, and remaining still reports the full
        // 3,600,000 ms right after sentencing.
        assertTrue(TestServer.run("/moderacion carcel " + id + " insultos").contains("Cárcel y silencio: 1h 0m 0s · Caso "));
        assertEquals(3_600_000L, PrisonService.remaining(id));
        assertTrue(TestServer.run("/moderacion ver " + id).contains("\"reason\":\"insultos\""));
        assertTrue(TestServer.run("/moderacion liberar " + id + " error").contains("Caso anulado"));
        assertEquals(0L, PrisonService.remaining(id));
        // A release works only once: a second one on the same case finds it already annulled.
        assertTrue(TestServer.run("/moderacion liberar " + id + " otra").contains("Caso ya anulado o inexistente."));
        // A name that is not a UUID is not looked up; the reply carries the UUID parse error text.
        assertTrue(TestServer.run("/moderacion ver nadie").contains("No se pudo registrar la decisión: Invalid UUID string: nadie"));
    }

    @Test
    void temporaryBanRefusesLoginUntilAnnulled() {
        UUID id = UUID.randomUUID();
        // login returns null when nothing blocks entry, and a refusal message while a temporary
        // ban is open.
        assertNull(PrisonService.login(id));
        assertTrue(TestServer.run("/moderacion grave " + id + " trampas").contains("Baneo temporal directo"));
        assertTrue(PrisonService.login(id).getString().startsWith("Baneo temporal: trampas"));
        TestServer.run("/moderacion liberar " + id + " revisado");
        assertNull(PrisonService.login(id));
    }

    @Test
    void commandFilterFindsTheRootAndLetsFreePlayersWhisper() {
        // The root drops the slash, the namespace and the arguments, and lowercases Tell.
        assertEquals("tell", PrisonService.root("/minecraft:Tell Bob hi"));
        assertTrue(PrisonService.privateCommand("/apelacion algo"));
        assertFalse(PrisonService.privateCommand("/tell Bob hi"));
        // An unsanctioned player may send whispers, even wrapped in execute or with no message
        // text.
        assertTrue(PrisonService.command(TestServer.host().player(), "/execute as @s run msg Bob hola"));
        assertTrue(PrisonService.command(TestServer.host().player(), "/msg Bob"));
    }

    @Test
    void productPageShowsPriceButChargesNothingWhilePaymentsAreOff() {
        String out = TestServer.run("/tienda producto title_luna");
        assertTrue(out.contains("Cronista lunar · Precio pendiente · compra individual permanente"), out);
        assertTrue(out.contains("No se ha realizado ningún cobro."), out);
        assertTrue(TestServer.run("/tienda producto membership_floresta").contains("Membresía Floresta · Precio pendiente / mes"));
        // An unknown product produces no chat line at all.
        assertFalse(TestServer.run("/tienda producto no_existe").contains("chat:"));
    }
}
