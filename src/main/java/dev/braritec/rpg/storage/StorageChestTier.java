/*
 * Lists the chest tiers in upgrade order, each with its rows, its slot count (rows × 9) and its
 * registry path.
 */
package dev.braritec.rpg.storage;

import java.util.Locale;

public enum StorageChestTier {
    GOLD(4), BRONZE(5), IRON(6), STEEL(7), DIAMOND(8), OBSIDIAN(9), NETHERITE(10), RESONANT_OBSIDIAN(11);
    private final int rows;
    StorageChestTier(int rows) { this.rows = rows; }
    public int rows() { return rows; }
    public int slots() { return rows * 9; }
    public String id() { return name().toLowerCase(Locale.ROOT) + "_storage_chest"; }
}
