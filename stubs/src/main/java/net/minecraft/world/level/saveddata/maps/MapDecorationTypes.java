// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: the kinds of map markers.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MapDecorationTypes {
    private static final ResourceKey<Registry<MapDecorationType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("map_decoration_type"));
    /**
     * Entered in no registry here; Minecraft registers each marker kind in its built-in registry.
     */
    public static final Holder<MapDecorationType> PLAYER = new Holder.Reference<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("player")), new MapDecorationType(Identifier.withDefaultNamespace("player"), false));
    public static final Holder<MapDecorationType> TARGET_POINT = new Holder.Reference<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("target_point")), new MapDecorationType(Identifier.withDefaultNamespace("target_point"), false));
}
