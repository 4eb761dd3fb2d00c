/*
 * Checks the catalogue's ingredient shortfall: shared stock is reassigned between alternatives
 * before a unit counts as missing, and bad counts are refused.
 */
package dev.braritec.rpg.recipecatalog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class IngredientAllocationTest {
    @Test
    void sharedStockIsReassignedBeforeCountingShortfall() {
        var flexible = new IngredientAllocation.Need(List.of(1, 2), 1);
        var strict = new IngredientAllocation.Need(List.of(1), 1);
        assertArrayEquals(new int[] {0, 0}, IngredientAllocation.missing(List.of(flexible, strict), Map.of(1, 1, 2, 1)));
        assertArrayEquals(new int[] {0, 1}, IngredientAllocation.missing(List.of(flexible, strict), Map.of(1, 1)));
        assertArrayEquals(new int[] {3}, IngredientAllocation.missing(List.of(new IngredientAllocation.Need(List.of(7), 5)), Map.of(7, 2)));
        assertThrows(IllegalArgumentException.class, () -> new IngredientAllocation.Need(List.of(1), 65));
    }
}
