/*
 * Lists the inventory actions the management overlay can request: sorting the player's main
 * inventory, sorting the open container, depositing stacks that match the container, and toggling
 * the lock on one player slot. The declaration order doubles as the wire id.
 */
package dev.braritec.rpg.network;

public enum InventoryManagementAction {
    SORT_PLAYER,
    SORT_CONTAINER,
    DEPOSIT_MATCHING,
    TOGGLE_LOCK;

    /**
     * Reverses ordinal(): id 0 gives SORT_PLAYER and id 3 gives TOGGLE_LOCK, while a negative or
     * too-large id throws rather than indexing out of bounds.
     */
    public static InventoryManagementAction byId(int id) {
        InventoryManagementAction[] values = values();
        if (id < 0 || id >= values.length) throw new IllegalArgumentException("Invalid inventory action");
        return values[id];
    }
}
