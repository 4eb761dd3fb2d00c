/*
 * Describes stair, slab and wall blocks modelled on vanilla concrete and terracotta. Each Entry
 * pairs a vanilla block path with a shape and derives the mod id, the source id, a block copying
 * the source's properties, and matching item properties. ENTRIES fixes the full list that
 * registration walks.
 */
package dev.braritec.rpg.building;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stair, slab and wall variants of the colored concrete and terracotta blocks. */
public final class ColoredBuildingCatalog {
    public static final String NAMESPACE = "braritec_rpg";
    public static final List<String> COLORS = List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");
    public enum Shape { STAIRS, SLAB, WALL }
    public record Entry(String material, Shape shape) {
        /**
         * Material red_concrete with SLAB gives the path red_concrete_slab, the id
         * braritec_rpg:red_concrete_slab, and the source minecraft:red_concrete.
         */
        public String path() { return material + "_" + shape.name().toLowerCase(Locale.ROOT); }
        public Identifier id() { return Identifier.fromNamespaceAndPath(NAMESPACE, path()); }
        public Identifier sourceId() { return Identifier.withDefaultNamespace(material); }
        /**
         * Reads the source block from the registry, so the vanilla block must already be
         * registered. Properties are copied in full and given this entry's block key, and stairs
         * also take the source's default state.
         */
        public Block create() {
            Block source = BuiltInRegistries.BLOCK.getValue(sourceId());
            BlockBehaviour.Properties properties = BlockBehaviour.Properties.ofFullCopy(source).setId(ResourceKey.create(Registries.BLOCK, id()));
            return switch (shape) {
                case STAIRS -> new StairBlock(source.defaultBlockState(), properties);
                case SLAB -> new SlabBlock(properties);
                case WALL -> new WallBlock(properties);
            };
        }
        /**
         * The item key uses the block's id, and useBlockDescriptionPrefix gives the item the
         * block's translation key.
         */
        public Item.Properties itemProperties() { return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id())).useBlockDescriptionPrefix(); }
    }
    public static final List<Entry> ENTRIES = entries();
    private static List<Entry> entries() {
        List<Entry> result = new ArrayList<>();
        // Yields 2 materials × 16 colors × 3 shapes = 96 entries, with each color's stairs, slab
        // and wall together. Three plain terracotta entries follow, for 99 in all, with no plain
        // concrete.
        for (String material : List.of("concrete", "terracotta")) for (String color : COLORS) for (Shape shape : Shape.values()) result.add(new Entry(color + "_" + material, shape));
        for (Shape shape : Shape.values()) result.add(new Entry("terracotta", shape));
        return List.copyOf(result);
    }
    /**
     * Keeps ENTRIES order, giving 33 slabs.
     */
    public static List<Entry> slabs() { return ENTRIES.stream().filter(e -> e.shape() == Shape.SLAB).toList(); }
    private ColoredBuildingCatalog() {}
}
