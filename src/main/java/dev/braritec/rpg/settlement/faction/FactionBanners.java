/*
 * Describes each faction's banner as a fixed list of pattern layers, and turns that list into a
 * bill of materials and a finished banner item. base looks up the banner item named after the
 * faction's color. materials counts one base banner plus one dye per layer. pattern applies the
 * layers to a base banner using the level's banner pattern registry.
 */
package dev.braritec.rpg.settlement.faction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/** Physical heraldry only. */
public final class FactionBanners {
    /**
     * pattern is a path in the default namespace of the banner pattern registry.
     */
    public record Layer(String pattern, DyeColor color) {}
    private FactionBanners() {}
    public static List<Layer> design(NpcFaction faction) {
        // The switch covers every NpcFaction with no default branch, so a new faction constant
        // needs its own case.
        return switch (faction) {
            case WOODLAND -> List.of(new Layer("stripe_bottom", DyeColor.BROWN),
                    new Layer("triangle_top", DyeColor.LIME), new Layer("rhombus", DyeColor.WHITE));
            case HEARTH -> List.of(new Layer("stripe_center", DyeColor.GRAY),
                    new Layer("stripe_middle", DyeColor.GRAY), new Layer("border", DyeColor.BLACK));
            case ARCHIVES -> List.of(new Layer("stripe_left", DyeColor.WHITE),
                    new Layer("stripe_right", DyeColor.WHITE), new Layer("rhombus", DyeColor.YELLOW));
        };
    }
    private static Item base(NpcFaction faction) {
        // A color whose serialized name is "red", for instance, resolves to the item id red_banner
        // in the default namespace.
        return BuiltInRegistries.ITEM.getValue(
                Identifier.withDefaultNamespace(faction.color.getSerializedName() + "_banner"));
    }
    public static Map<Item, Integer> materials(NpcFaction faction) {
        LinkedHashMap<Item, Integer> result = new LinkedHashMap<>();
        result.put(base(faction), 1);
        for (Layer layer : design(faction))
            result.merge(Items.DYE.pick(layer.color()), 1, Integer::sum);
        // The result cannot be changed, and Map.copyOf does not keep the insertion order of the
        // LinkedHashMap.
        return Map.copyOf(result);
    }
    public static ItemStack pattern(ServerLevel level, NpcFaction faction) {
        ItemStack banner = new ItemStack(base(faction));
        BannerPatternLayers.Builder builder = new BannerPatternLayers.Builder();
        Registry<BannerPattern> patterns = level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
        for (Layer layer : design(faction)) {
            // getOrThrow throws if a pattern path is not registered in this level's registries.
            builder.add(patterns.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN,
                    Identifier.withDefaultNamespace(layer.pattern()))), layer.color());
        }
        banner.set(DataComponents.BANNER_PATTERNS, builder.build());
        return banner;
    }
}
