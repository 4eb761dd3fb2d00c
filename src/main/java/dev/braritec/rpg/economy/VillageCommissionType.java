/*
 * Fixed catalogue of commission kinds. Each has a string id, a progress target, and rewards in
 * reputation, project points and emeralds; the project points go first to repaying village debt
 * when a contract completes.
 */
package dev.braritec.rpg.economy;

import java.util.Arrays;

public enum VillageCommissionType {
    PROVISIONS("provisions", 24, 8, 10, 2),
    GOLEM_REPAIR("golem_repair", 3, 10, 12, 3),
    LIGHT_PATHS("light_paths", 6, 8, 10, 2),
    RESCUE_VILLAGER("rescue_villager", 1, 14, 16, 4),
    CLEAR_THREATS("clear_threats", 8, 10, 12, 3),
    /**
     * A hunt needs one unit of progress and pays no emeralds.
     */
    UNIQUE_HUNT("unique_hunt", 1, 6, 8, 0);
    private final String id;
    private final int target;
    private final int reputation;
    private final int projectPoints;
    private final int emeralds;

    VillageCommissionType(String id, int target, int reputation, int projectPoints, int emeralds) {
        this.id = id;
        this.target = target;
        this.reputation = reputation;
        this.projectPoints = projectPoints;
        this.emeralds = emeralds;
    }
    public String id() { return id; }
    public int target() { return target; }
    public int reputation() { return reputation; }
    public int projectPoints() { return projectPoints; }
    public int emeralds() { return emeralds; }
    /**
     * Linear search over the constants; an unknown id yields null, which callers must handle.
     */
    public static VillageCommissionType byId(String id) {
        return Arrays.stream(values()).filter(type -> type.id.equals(id)).findFirst().orElse(null);
    }
}
