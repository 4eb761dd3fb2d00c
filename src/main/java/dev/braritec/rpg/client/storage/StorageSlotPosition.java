/*
 * Mixin accessor that lets the storage screen set a slot's x and y.
 */
package dev.braritec.rpg.client.storage;

/** Mixin view of a slot that lets the storage screen move it. */
public interface StorageSlotPosition {
    void forest$setX(int x);

    void forest$setY(int y);
}
