/*
 * Lets an arrow report being lodged and hold its ChronalArrowState.
 */
package dev.braritec.rpg.industry.spell;

public interface ChronalArrowCarrier {
    boolean forest$inGround();
    ChronalArrowState forest$chronalState();
    void forest$chronalState(ChronalArrowState state);
}
