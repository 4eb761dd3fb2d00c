/*
 * Loads the decorative block definitions from a bundled JSON resource once, when the class
 * initialises, and turns each one into a block and its item. Piece's compact constructor rejects
 * entries outside the identity and geometry bounds. load also requires exactly thirty distinct
 * ids, so a malformed file stops the class from initialising instead of yielding partial data.
 * make, makeItem and item all derive their keys from id, so the block, the item and the registry
 * lookup share one identifier.
 */
package dev.braritec.rpg.industry.living;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Thirty decorative blocks loaded from the balance data. */
public final class LivingDecorCatalog {
    /**
     * Each box is six pixel-unit numbers, ordered min x, min y, min z, max x, max y, max z,
     * authored for a north-facing block.
     */
    public record Piece(String id, String set, String material, String texture,
                        String ingredient, String accent, int light,
                        List<List<Double>> boxes) {
        public Piece {
            // The outer list is copied before validation, and a null boxes list fails here with
            // NullPointerException.
            boxes = List.copyOf(boxes);
            // Ids must be living_ followed by lowercase letters and underscores, and textures must
            // sit under block/ in the vanilla or mod namespace. Light must be 0 to 12, and a piece
            // needs 1 to 24 boxes.
            if (id == null || !id.matches("living_[a-z_]+")
                    || !Set.of("port", "thermal", "industrial", "railway",
                    "suspended", "end").contains(set)
                    || !Set.of("wood", "stone", "metal").contains(material)
                    || texture == null
                    || !texture.matches("(?:minecraft|braritec_rpg):block/[a-z0-9_/]+")
                    || ingredient == null || accent == null || light < 0
                    || light > 12 || boxes.isEmpty() || boxes.size() > 24)
                throw new IllegalArgumentException(
                        "Living decoration identity bounds");
            for (List<Double> b : boxes) {
                if (b.size() != 6)
                    throw new IllegalArgumentException(
                            "Living decoration box");
                // Every coordinate must be finite and inside the 0 to 16 pixel cube, so no box
                // reaches into a neighbouring block.
                if (b.stream().anyMatch(n ->
                        !Double.isFinite(n) || n < 0.0 || n > 16.0))
                    throw new IllegalArgumentException(
                            "Living decoration shape bounds");
                // Strictly increasing bounds on all three axes keep each box non-empty, and the
                // rotations in LivingDecorBlock preserve that ordering.
                if (b.get(0) >= b.get(3)
                        || b.get(1) >= b.get(4)
                        || b.get(2) >= b.get(5))
                    throw new IllegalArgumentException(
                            "Empty decoration box");
            }
        }
    }

    /**
     * Evaluated when the class initialises, so any exception thrown by load surfaces as an
     * initialisation error for the whole class.
     */
    public static final List<Piece> ALL = load();

    private static List<Piece> load() {
        try (InputStream input = LivingDecorCatalog.class.getResourceAsStream(
                "/data/braritec_rpg/balance/living_decor.json")) {
            if (input == null) throw new IllegalArgumentException(
                    "Missing living decoration definitions");
            // Reading one byte past the limit tells a file of exactly 65,536 bytes apart from a
            // longer one without reading the rest.
            byte[] bytes = input.readNBytes(65_537);
            if (bytes.length > 65_536) throw new IllegalArgumentException(
                    "Decoration file bounds");
            JsonObject json = JsonParser.parseString(new String(bytes,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.get("schema").getAsInt() != 1)
                throw new IllegalArgumentException("Decoration schema");
            // List.of makes the result immutable and rejects a null element, such as a JSON null
            // entry.
            List<Piece> result = List.of(new Gson().fromJson(
                    json.get("entries"), Piece[].class));
            // Counting distinct ids catches duplicates: thirty rows with one repeated id give 29
            // distinct ids and fail.
            if (result.size() != 30 || result.stream().map(Piece::id)
                    .distinct().count() != 30)
                throw new IllegalArgumentException(
                        "Thirty exact decoration pieces required");
            return result;
        } catch (IOException e) {
            // IOException is checked, so it is wrapped here, while the unchecked validation errors
            // leave the static initialiser on their own.
            throw new ExceptionInInitializerError(e);
        }
    }

    private LivingDecorCatalog() {}

    /**
     * For example, a piece id living_bench becomes braritec_rpg:living_bench, the key used for
     * both the block and the item.
     */
    public static Identifier id(Piece p) {
        return Identifier.fromNamespaceAndPath("braritec_rpg",
                p.id());
    }

    public static Block make(Piece p) {
        // Only base properties are copied from these vanilla blocks, and stone, the one remaining
        // allowed material, takes the default branch.
        var base = switch (p.material()) {
            case "wood" -> Blocks.OAK_PLANKS;
            case "metal" -> Blocks.IRON_BLOCK;
            default -> Blocks.STONE;
        };
        // noOcclusion keeps the partial shapes from hiding neighbouring faces. Hardness is 2 for
        // wood and 3 otherwise, blast resistance is 6 for all, and light is the piece's constant
        // level whatever the state.
        var props = BlockBehaviour.Properties.ofFullCopy(base)
                .setId(ResourceKey.create(Registries.BLOCK, id(p)))
                .noOcclusion()
                .strength(p.material().equals("wood") ? 2.0f : 3.0f,
                        6.0f)
                .lightLevel(state -> p.light());
        // Stone and metal pieces drop only when broken with the correct tool, while wood keeps the
        // setting copied from oak planks.
        if (!p.material().equals("wood"))
            props.requiresCorrectToolForDrops();
        return new LivingDecorBlock(p, props);
    }

    public static Item makeItem(Piece p, Block block) {
        // useBlockDescriptionPrefix names the item with the block's translation key. The lore adds
        // a generic decorative line and a per-set line such as
        // living.braritec_rpg.decor_set.port.
        return new BlockItem(block, new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, id(p)))
                .useBlockDescriptionPrefix().component(
                        DataComponents.LORE, new ItemLore(List.of(
                                Component.translatable(
                                        "living.braritec_rpg.decorative"),
                                Component.translatable(
                                        "living.braritec_rpg.decor_set."
                                                + p.set())))));
    }

    /**
     * Looks the item up by id in the item registry, so it only finds makeItem's result once that
     * result is registered under the same id.
     */
    public static Item item(Piece p) {
        return BuiltInRegistries.ITEM.getValue(id(p));
    }
}
