/*
 * Contract for objects that report, apply and mark a nibble-array mask.
 */
package dev.braritec.rpg.official;

public interface AntiXraySnapshot {
    boolean forest$masked();
    void forest$mask(byte[] nibbles);
    void forest$mark();
}
