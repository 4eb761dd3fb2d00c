/*
 * Checks the rules behind chat moderation and matchmaking: directed insults versus quoted ones,
 * the spam window that warns twice and then flags spam, and the Elo-style rating change.
 */
package dev.braritec.rpg.classarena;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static dev.braritec.rpg.classarena.ChatPolicy.Result.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls ChatPolicy and SkillMatching directly, with no server, so these checks cover only the pure
 * rules. A fresh ChatPolicy is made where history matters, because inspect keeps track per player.
 */
class ModerationRulesTest {
    @Test
    void directedInsultsAreAbuseButQuotedOrReportedOnesAreNot() {
        assertTrue(ChatPolicy.abusive("¡Eres IDIOTA!"));
        assertTrue(ChatPolicy.abusive("Pepito vete a la mierda"));
        // Reported speech, quoted text and a trailing question such as o no are not treated as
        // directed abuse.
        assertFalse(ChatPolicy.abusive("me dijo eres idiota"));
        assertFalse(ChatPolicy.abusive("\"eres idiota\""));
        assertFalse(ChatPolicy.abusive("eres idiota o no"));
        // English insults are caught too, and inspect returns ABUSE even for a player's first
        // message at tick 0.
        assertEquals(ABUSE, new ChatPolicy().inspect(UUID.randomUUID(), "fuck you", 0));
    }

    @Test
    void repeatedMessagesWarnTwiceThenCountAsSpam() {
        ChatPolicy policy = new ChatPolicy();
        UUID id = UUID.randomUUID();
        ChatPolicy.Result last = ALLOW;
        // Four repeats at ticks 0 to 3 pass and the fifth, at tick 5, warns; a burst at ticks 10
        // to 14 warns again, and a third at 20 to 24 ends in SPAM.
        for (int i = 0; i < 4; i++) assertEquals(ALLOW, policy.inspect(id, "hola", i));
        assertEquals(WARN_SPAM, policy.inspect(id, "hola", 5));
        for (int i = 0; i < 5; i++) last = policy.inspect(id, "hola", 10 + i);
        assertEquals(WARN_SPAM, last);
        for (int i = 0; i < 5; i++) last = policy.inspect(id, "hola", 20 + i);
        assertEquals(SPAM, last);
        // History is kept per player, so another id's identical message is allowed.
        assertEquals(ALLOW, policy.inspect(UUID.randomUUID(), "hola", 30));
    }

    @Test
    void ratingChangeFollowsExpectedScoreAndExperience() {
        // Equal ratings give 16 for a win with no games; at 10 games the step falls to 10, yet at
        // 3 games a loss still costs the full 16.
        assertEquals(16, SkillMatching.delta(1500, 1500, 1.0, 0));
        assertEquals(10, SkillMatching.delta(1500, 1500, 1.0, 10));
        assertEquals(-16, SkillMatching.delta(1500, 1500, 0.0, 3));
        // A lower-rated winner gains more than a higher-rated one.
        assertTrue(SkillMatching.delta(1500, 1900, 1.0, 20) > SkillMatching.delta(1900, 1500, 1.0, 20));
        // multiDelta against two equal opponents matches the single-opponent result.
        assertEquals(16, SkillMatching.multiDelta(1500, List.of(1500.0, 1500.0), 1.0, 0));
    }
}
