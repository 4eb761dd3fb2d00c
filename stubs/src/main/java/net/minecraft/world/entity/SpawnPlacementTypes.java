// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: the kinds of place a mob may spawn on, by name.
package net.minecraft.world.entity;

public final class SpawnPlacementTypes {
    public static final SpawnPlacementType ON_GROUND = named("on_ground");
    public static final SpawnPlacementType IN_WATER = named("in_water");
    public static final SpawnPlacementType IN_LAVA = named("in_lava");
    public static final SpawnPlacementType NO_RESTRICTIONS = named("no_restrictions");

    private SpawnPlacementTypes() {
    }

    private static SpawnPlacementType named(String name) {
        return new SpawnPlacementType() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
