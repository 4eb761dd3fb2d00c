/*
 * Names the two machine variants, each carrying a string id.
 */
package dev.braritec.rpg.redstone;

public enum WorkshopMachineKind {
    PLACER("block_placer"), BREAKER("block_breaker");
    private final String id;
    WorkshopMachineKind(String id) { this.id = id; }
    public String id() { return id; }
}
