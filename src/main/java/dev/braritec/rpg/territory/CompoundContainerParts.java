/*
 * Gives access to the two containers that make up a compound container.
 */
package dev.braritec.rpg.territory;

import net.minecraft.world.Container;

public interface CompoundContainerParts {
    Container forest$first();

    Container forest$second();
}
