// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPatterns: keys of the built-in banner patterns and the patterns the host registers.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class BannerPatterns {
    public static final ResourceKey<BannerPattern> BORDER = key("border");
    public static final ResourceKey<BannerPattern> BRICKS = key("bricks");
    public static final ResourceKey<BannerPattern> RHOMBUS_MIDDLE = key("rhombus");
    public static final ResourceKey<BannerPattern> STRIPE_BOTTOM = key("stripe_bottom");
    public static final ResourceKey<BannerPattern> STRIPE_SMALL = key("small_stripes");

    // Fills a banner pattern registry with the vanilla patterns the mod's code names (the host calls it when it makes the registry).
    public static void bootstrap(Registry<BannerPattern> registry) {
        for (String id : List.of("base", "border", "bricks", "circle", "cross", "curly_border", "flow", "flower", "gradient", "piglin",
                "rhombus", "small_stripes", "straight_cross", "stripe_bottom", "stripe_center", "stripe_downleft", "stripe_downright",
                "stripe_left", "stripe_middle", "stripe_right", "stripe_top", "triangle_bottom", "triangle_top", "triangles_bottom",
                "triangles_top")) {
            ResourceKey<BannerPattern> key = key(id);
            if (!registry.containsKey(key)) Registry.register(registry, key, new BannerPattern(key.identifier(), "block.minecraft.banner." + id));
        }
    }

    private static ResourceKey<BannerPattern> key(String id) {
        return ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace(id));
    }
}
