// Stand-in for Minecraft's net.minecraft.tags.FluidTags: fluid tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");

    private static TagKey<net.minecraft.world.level.material.Fluid> create(String id) {
        return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(id));
    }
}
