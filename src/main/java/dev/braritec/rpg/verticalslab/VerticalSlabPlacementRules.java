/*
 * Direction rules for vertical slabs. The horizontal face that was clicked names the occupied
 * half, and a second slab merges only when the click lands on the face opposite that half. For
 * example, occupied NORTH merges with a click on SOUTH.
 */
package dev.braritec.rpg.verticalslab;

import net.minecraft.core.Direction;

public final class VerticalSlabPlacementRules {
    private VerticalSlabPlacementRules() {
    }

    /**
     * La mitad ocupada coincide con la cara horizontal pulsada; las caras
     * verticales se rechazan.
     */
    public static Direction occupiedHalf(Direction clickedFace) {
        if (!clickedFace.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("Vertical slab placement requires a horizontal face");
        }
        return clickedFace;
    }

    public static boolean canMerge(Direction occupiedHalf, Direction clickedFace) {
        return occupiedHalf.getAxis().isHorizontal() && clickedFace == occupiedHalf.getOpposite();
    }
}
