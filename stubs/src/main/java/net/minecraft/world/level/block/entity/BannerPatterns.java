// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPatterns: keys of the built-in banner patterns.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class BannerPatterns {
    public static final ResourceKey<BannerPattern> BORDER = key("border");
    public static final ResourceKey<BannerPattern> BRICKS = key("bricks");
    public static final ResourceKey<BannerPattern> RHOMBUS_MIDDLE = key("rhombus");
    public static final ResourceKey<BannerPattern> STRIPE_BOTTOM = key("stripe_bottom");
    public static final ResourceKey<BannerPattern> STRIPE_SMALL = key("small_stripes");

    private static ResourceKey<BannerPattern> key(String id) {
        return ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace(id));
    }
}
