/*
 * Declares an accessor returning a Container, plus the shared BUTTON constant.
 */
package dev.braritec.rpg.settlement.brewing;

import net.minecraft.world.Container;

public interface BrewAccess {
    int BUTTON = 61;
    Container forest$stand();
}
