/*
 * Defines the fixed set of ancient cultivars and the factories that build their blocks, seed items
 * and pollen trace block. Each Species ties a list index and registry id to its two parents. The
 * four wild species have no parents. The four hybrids name two wild indices, so cross can look up
 * a hybrid from any ordered pair. Blocks and items are looked up back through the registry by id,
 * so they must be registered under these ids before item or block is called.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Closed catalogue and wiring factory for the eight ancient cultivars. */
public final class AncientBotany {
    /**
     * parentA and parentB are indices into ALL, or -1 for a wild species.
     */
    public record Species(int index, String id, int parentA, int parentB) {
        public boolean wild() { return parentA < 0; }
        public Component name() { return Component.translatable("block.braritec_rpg." + id); }
        public Component habitat() { return text("habitat." + index); }
        /**
         * Registry lookup by id; the result depends on what was registered under that id.
         */
        public Item item() { return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)); }
        public AncientPlantBlock block() {
            // The cast holds only if the block registered under this id is an AncientPlantBlock,
            // as create builds.
            return (AncientPlantBlock) BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id(id));
        }
    }

    /**
     * Each index equals its list position. Hybrids name wild parents only, for example aurora is 0
     * with 2.
     */
    public static final List<Species> ALL = List.of(
        new Species(0, "ancient_emberbloom", -1, -1),
        new Species(1, "ancient_rivercup", -1, -1),
        new Species(2, "ancient_frostfern", -1, -1),
        new Species(3, "ancient_woodbell", -1, -1),
        new Species(4, "ancient_aurora", 0, 2),
        new Species(5, "ancient_memory_lotus", 1, 3),
        new Species(6, "ancient_moss_star", 0, 3),
        new Species(7, "ancient_frost_crown", 1, 2));

    /**
     * Parent order does not matter: cross(2, 0) and cross(0, 2) both give aurora. A pair with no
     * hybrid, or a repeated index, gives null.
     */
    public static Species cross(int a, int b) {
        return ALL.stream().filter(s -> !s.wild() && (s.parentA() == a && s.parentB() == b || s.parentA() == b && s.parentB() == a)).findFirst().orElse(null);
    }

    public static Component text(String key, Object... arguments) {
        return Component.translatable("botany.braritec_rpg." + key, arguments);
    }

    public static AncientPlantBlock create(Species species) {
        // Copies torchflower crop behaviour and adds random ticks, which AncientPlantBlock uses to
        // grow.
        return new AncientPlantBlock(species, BlockBehaviour.Properties.ofFullCopy(Blocks.TORCHFLOWER_CROP)
            .setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(species.id()))).noOcclusion().randomTicks());
    }

    public static Block trace() {
        // The trace can be walked through and broken instantly, and it also receives random ticks.
        return new AncientTraceBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.MOSS_CARPET)
            .setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id("ancient_pollen_trace")))
            .noCollision().noOcclusion().instabreak().randomTicks());
    }

    public static Item seed(Species species, Block block) {
        return new BlockItem(block, IndustryCatalog.properties(species.id()).useBlockDescriptionPrefix()) {
            // Replaces the default tooltip with three lines: a generic seed line, this species'
            // habitat, and help text.
            @Override
            public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                    Consumer<Component> tooltip, TooltipFlag flag) {
                tooltip.accept(AncientBotany.text("seed"));
                tooltip.accept(species.habitat());
                tooltip.accept(AncientBotany.text("seed_help"));
            }
        };
    }

    private AncientBotany() {
    }
}
