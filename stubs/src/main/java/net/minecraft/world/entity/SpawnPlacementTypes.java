// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: the kinds of place a mob may spawn on.
package net.minecraft.world.entity;

public final class SpawnPlacementTypes {
    public static final SpawnPlacementTypes ON_GROUND = new SpawnPlacementTypes("on_ground");
    public static final SpawnPlacementTypes IN_WATER = new SpawnPlacementTypes("in_water");
    public static final SpawnPlacementTypes IN_LAVA = new SpawnPlacementTypes("in_lava");
    public static final SpawnPlacementTypes NO_RESTRICTIONS = new SpawnPlacementTypes("no_restrictions");

    private final String name;

    private SpawnPlacementTypes(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
