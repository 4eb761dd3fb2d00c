/*
 * Lets wands and staffs report their tier and kind, and takes their base damage from the matching
 * column of ResonanceTier.
 */
package dev.braritec.rpg.resonance;

public interface ResonanceWeapon {
    ResonanceTier resonanceTier();
    Kind resonanceKind();

    /** Base damage of this weapon's kind at its tier. */
    default float targetDamage() {
        return resonanceKind() == Kind.WAND ? resonanceTier().wandDamage()
                : resonanceTier().staffDamage();
    }

    enum Kind { WAND, STAFF }
}
