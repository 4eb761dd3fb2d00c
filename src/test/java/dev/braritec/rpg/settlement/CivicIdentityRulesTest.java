/*
 * Checks the civic breeding rules used by the villager breeding hooks: kin and the same villager
 * may not breed, and a child takes a parent's family name by its UUID, both parents as lineage and
 * the first parent's town.
 */
package dev.braritec.rpg.settlement;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CivicIdentityRulesTest {
    private static CivicIdentity person(String family, String town, String... parents) {
        return new CivicIdentity("Alba", family, List.of(parents), 50, town, CivicRole.CITIZEN, 0, 0);
    }

    @Test
    void kinAreRefusedAndChildInheritsLineage() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        CivicIdentity first = person("Robles", "norte"), second = person("Prado", "sur");
        assertTrue(CivicIdentity.mayBreed(a, first, b, second));
        assertFalse(CivicIdentity.mayBreed(a, first, a, first));
        assertFalse(CivicIdentity.mayBreed(a, first, c, person("Lago", "norte", a.toString())));
        assertFalse(CivicIdentity.mayBreed(b, person("Lago", "", c.toString()), a, person("Olmo", "", c.toString())));
        CivicIdentity generated = CivicIdentity.create(UUID.randomUUID(), 70);
        CivicIdentity even = CivicIdentity.child(new UUID(1, 2), generated, a, first, b, second);
        assertEquals("Robles", even.family());
        assertEquals(List.of(a.toString(), b.toString()), even.parents());
        assertEquals("norte", even.origin());
        assertEquals("Prado", CivicIdentity.child(new UUID(1, 3), generated, a, first, b, second).family());
        assertThrows(IllegalArgumentException.class, () -> new CivicIdentity("", "X", List.of(), 5, "", CivicRole.CITIZEN, 0, 0));
    }
}
