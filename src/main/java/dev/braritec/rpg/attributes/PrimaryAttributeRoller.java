/*
 * Builds a set of attributes by picking one catalog entry per point, so the result always totals
 * exactly the given number of points.
 */
package dev.braritec.rpg.attributes;

import java.util.List;
import java.util.SplittableRandom;

/**
 * Distribuye puntos aleatorios sin sesgo: cada punto elige un atributo uniforme
 * mediante {@code SplittableRandom#nextInt(int)} y se acumula con comprobación
 * de desbordamiento.
 */
public final class PrimaryAttributeRoller {
    private PrimaryAttributeRoller() {
    }

    public static PrimaryAttributes distribute(
        SplittableRandom random,
        int points,
        List<PrimaryAttribute> catalog
    ) {
        if (random == null || catalog == null || catalog.isEmpty()) {
            throw new IllegalArgumentException("At least one functional attribute is required");
        }
        if (points < 0) {
            throw new IllegalArgumentException("Attribute budget cannot be negative");
        }

        PrimaryAttributes result = PrimaryAttributes.empty();
        // A zero budget returns the empty attributes. An attribute listed twice in the catalog is
        // twice as likely, and nothing here caps a single attribute at the maximum.
        for (int index = 0; index < points; index++) {
            PrimaryAttribute selected = catalog.get(random.nextInt(catalog.size()));
            // Each increment returns a new record; incrementExact throws rather than wrapping past
            // Integer.MAX_VALUE.
            result = result.increment(selected);
        }
        return result;
    }
}
