/*
 * Exposes a container screen's left and top origin and its image size.
 */
package dev.braritec.rpg.client.inventory;

public interface InventoryScreenAccess {
    int braritecRpg$left();

    int braritecRpg$top();

    int braritecRpg$imageWidth();

    int braritecRpg$imageHeight();
}
