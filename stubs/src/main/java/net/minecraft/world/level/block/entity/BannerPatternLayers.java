// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPatternLayers: the ordered pattern layers of a banner.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
    }

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder add(Holder<BannerPattern> pattern, DyeColor color) {
            layers.add(new Layer(pattern, color));
            return this;
        }

        public Builder add(Layer layer) {
            layers.add(layer);
            return this;
        }

        public Builder addAll(BannerPatternLayers other) {
            layers.addAll(other.layers);
            return this;
        }

        public Builder addIfRegistered(Registry<BannerPattern> patterns, ResourceKey<BannerPattern> key, DyeColor color) {
            patterns.get(key.identifier()).ifPresent(pattern -> add(pattern, color));
            return this;
        }

        public BannerPatternLayers build() {
            return new BannerPatternLayers(List.copyOf(layers));
        }
    }
}
