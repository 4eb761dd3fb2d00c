/*
 * Static tables for the art feature: six themes, each with three painting variants, a list of site
 * ids, two dye colours and a motif name, plus four frame materials. Small helpers build translated
 * texts under the art.braritec_rpg. key prefix and look up paintings by theme and composition
 * index.
 */
package dev.braritec.rpg.industry.art;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ArtCatalog {
    public record Theme(String id, List<String> paintings, List<String> sites, DyeColor field, DyeColor ink, String motif) {}
    /**
     * A theme's position in this list is its theme index. Menu slots 10–15 and
     * ArtExhibition.composition both select by that index, so reordering changes what every theme
     * number means.
     */
    public static final List<Theme> THEMES = List.of(
            new Theme("garden", List.of("plant", "sunflowers", "bouquet"), List.of("village_plains", "village_taiga"), DyeColor.GREEN, DyeColor.YELLOW, "flower"),
            new Theme("sea", List.of("sea", "creebet", "tides"), List.of("shipwreck", "shipwreck_beached", "ocean_ruin_warm", "ocean_ruin_cold"), DyeColor.BLUE, DyeColor.LIGHT_BLUE, "stripe_bottom"),
            new Theme("ruins", List.of("aztec", "aztec2", "baroque"), List.of("desert_pyramid", "jungle_pyramid", "trail_ruins"), DyeColor.BROWN, DyeColor.ORANGE, "rhombus"),
            new Theme("hearth", List.of("kebab", "match", "skull_and_roses"), List.of("fortress", "bastion_remnant"), DyeColor.BLACK, DyeColor.RED, "triangles_bottom"),
            new Theme("end", List.of("void", "orb", "endboss"), List.of("stronghold", "end_city"), DyeColor.PURPLE, DyeColor.MAGENTA, "circle"),
            new Theme("journey", List.of("wanderer", "sunset", "prairie_ride"), List.of("pillager_outpost", "mansion"), DyeColor.LIGHT_BLUE, DyeColor.WHITE, "stripe_downright"));
    /**
     * Copper is fetched from the block registry by id instead of through a Blocks constant. The
     * index order must match FRAME_COST, which the menu shows as the icon for the same frame
     * index.
     */
    public static final List<Block> FRAMES = List.of(Blocks.DARK_OAK_PLANKS,
            BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("copper_block")),
            Blocks.QUARTZ_BLOCK, Blocks.AMETHYST_BLOCK);
    public static final List<Item> FRAME_COST = List.of(Items.STICK, Items.COPPER_INGOT, Items.QUARTZ, Items.AMETHYST_SHARD);

    public static MutableComponent text(String key, Object... args) { return Component.translatable("art.braritec_rpg." + key, args); }
    public static Component theme(int n) { return text("theme." + THEMES.get(n).id()); }
    /**
     * Frame keys use the numeric index, e.g. frame 2 gives the key art.braritec_rpg.frame.2.
     */
    public static Component frame(int n) { return text("frame." + n); }
    /**
     * composition indexes the theme's three paintings, so only 0..2 are valid; any other value
     * makes List.get throw.
     */
    public static String painting(int n, int composition) { return THEMES.get(n).paintings.get(composition); }
    private ArtCatalog() {}
}
