/*
 * Lists the species NightSpawnSelector picks from, each with its entity registry id and base
 * weight. The weights total 115, and the declaration order fixes which species a roll lands on.
 */
package dev.braritec.rpg.spawn;

public enum NightSpawnSpecies {
    ZOMBIE("minecraft:zombie", 30),
    SKELETON("minecraft:skeleton", 25),
    SPIDER("minecraft:spider", 20),
    CREEPER("minecraft:creeper", 15),
    HUSK("minecraft:husk", 4),
    STRAY("minecraft:stray", 4),
    BOGGED("minecraft:bogged", 3),
    ENDERMAN("minecraft:enderman", 5),
    WITCH("minecraft:witch", 3),
    SLIME("minecraft:slime", 6);

    private final String entityTypeId;
    private final int weight;

    NightSpawnSpecies(String entityTypeId, int weight) {
        this.entityTypeId = entityTypeId;
        this.weight = weight;
    }

    public String entityTypeId() {
        return entityTypeId;
    }

    public int weight() {
        return weight;
    }
}
