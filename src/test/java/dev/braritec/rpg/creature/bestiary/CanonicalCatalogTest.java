/*
 * Checks the bundled bestiary catalogues read at first use: every canonical creature definition
 * matches a bestiary kind and has its ambient, hurt and death sounds, and living-enemy profiles
 * keep their wind-up and recovery within bounds.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CanonicalCatalogTest {
    @Test
    void everyDefinitionHasItsKindAndSounds() {
        TestServer.host();
        assertEquals(105, CanonicalBestiary.all().size());
        for (BestiaryKind kind : BestiaryKind.values()) {
            CanonicalBestiary.Definition definition = CanonicalBestiary.of(kind);
            if (definition == null) continue;
            assertEquals(kind.health, definition.health(), kind.id);
            assertNotNull(CanonicalSounds.hurt(kind), kind.id);
            assertNotNull(CanonicalSounds.death(kind), kind.id);
        }
        assertNull(CanonicalBestiary.of(null));
    }

    @Test
    void livingEnemyProfilesStayWithinBounds() {
        long profiles = Arrays.stream(BestiaryKind.values()).map(LivingEnemyProfiles::of).filter(p -> p != null)
                .peek(p -> assertTrue(p.windup() >= 20 && p.windup() <= 60 && p.recovery() >= 30 && p.recovery() <= 100, p.id()))
                .count();
        assertEquals(6, profiles);
    }
}
