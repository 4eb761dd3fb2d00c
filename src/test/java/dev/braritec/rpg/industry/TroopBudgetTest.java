/*
 * Checks the escort budget (TroopBudget.choose): units picked in UUID order within 24 points and
 * 8 units, and invalid candidate costs refused.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TroopBudgetTest {
    private static UUID id(int n) {
        return new UUID(0, n);
    }

    /* Greedy in UUID order: an overflowing unit is skipped while a cheaper later one still fits. */
    @Test
    void choosesWithinPoints() {
        List<UUID> chosen = TroopBudget.choose(List.of(
            new TroopBudget.Candidate(id(3), 4), new TroopBudget.Candidate(id(1), 20), new TroopBudget.Candidate(id(2), 5)));
        assertEquals(List.of(id(1), id(3)), chosen);
    }

    /* No more than 8 units even when points remain, and a repeated UUID counts once. */
    @Test
    void capsUnitsAndDuplicates() {
        List<TroopBudget.Candidate> cheap = new ArrayList<>();
        for (int n = 1; n <= 10; n++) cheap.add(new TroopBudget.Candidate(id(n), 1));
        cheap.add(new TroopBudget.Candidate(id(1), 2));
        assertEquals(8, TroopBudget.choose(cheap).size());
        assertEquals(List.of(id(1)), TroopBudget.choose(List.of(new TroopBudget.Candidate(id(1), 1), new TroopBudget.Candidate(id(1), 2))));
    }

    /* Costs outside 1..24 and missing ids are refused. */
    @Test
    void refusesInvalidCandidates() {
        assertThrows(IllegalArgumentException.class, () -> new TroopBudget.Candidate(id(1), 0));
        assertThrows(IllegalArgumentException.class, () -> new TroopBudget.Candidate(id(1), 25));
        assertThrows(IllegalArgumentException.class, () -> new TroopBudget.Candidate(null, 3));
    }
}
