/*
 * Defines the six arena fixture kinds, their layout offsets and their collision shapes, and builds
 * the matching blocks and items. Shapes load once at class initialisation from a bundled JSON
 * resource that holds a schema number and one entry per kind, each with closed and active box
 * lists that are checked and merged into VoxelShapes. shape returns the member of that pair for a
 * block's ACTIVE state, and volume turns a shape into a clamped fraction of a full block. name is
 * the single place that checks a kind and forms its registry path, and block, create and item all
 * go through it.
 */
package dev.braritec.rpg.industry.living;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LivingArenaFixtures {
    /**
     * Membership gates name and shape loading, and the list's size fixes how many JSON entries are
     * required.
     */
    public static final List<String> KINDS = List.of("seal", "anchor", "valve", "cooler", "ember", "cover");

    public record Site(String kind, BlockPos offset) {}

    /**
     * Offsets of the main arena layout; a kind may appear more than once, as the anchors and
     * covers do.
     */
    public static final List<Site> SITES = List.of(
            new Site("seal", new BlockPos(12, 1, 19)),
            new Site("anchor", new BlockPos(6, 1, 12)),
            new Site("anchor", new BlockPos(18, 1, 12)),
            new Site("valve", new BlockPos(12, 1, 6)),
            new Site("cooler", new BlockPos(6, 1, 18)),
            new Site("ember", new BlockPos(18, 1, 18)),
            new Site("cover", new BlockPos(8, 3, 7)),
            new Site("cover", new BlockPos(16, 3, 7)));
    /**
     * A smaller layout with offsets centred on its origin, so x and z go negative.
     */
    public static final List<Site> END_SITES = List.of(
            new Site("anchor", new BlockPos(-3, 0, -1)),
            new Site("anchor", new BlockPos(3, 0, -1)),
            new Site("seal", new BlockPos(0, 0, -3)),
            new Site("ember", new BlockPos(0, 0, 3)));

    /**
     * Gson fills this from one JSON entry; each inner list is one box of six numbers.
     */
    private record Shape(String kind, List<List<Double>> closed, List<List<Double>> active) {}

    private static final Map<String, List<VoxelShape>> SHAPES = shapes();

    private static Map<String, List<VoxelShape>> shapes() {
        try (InputStream in = LivingArenaFixtures.class
                .getResourceAsStream("/data/braritec_rpg/balance/living_arena_fixtures.json")) {
            if (in == null) throw new IllegalArgumentException("Missing arena shapes");
            // Reads one byte past the 32768 limit so an oversized file is caught without reading
            // all of it.
            byte[] raw = in.readNBytes(32769);
            if (raw.length > 32768) throw new IllegalArgumentException("Arena shapes bounds");
            JsonObject data = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Arena shapes schema");
            HashMap<String, List<VoxelShape>> result = new HashMap<>();
            for (Shape shape : new Gson().fromJson(data.get("entries"), Shape[].class)) {
                // putIfAbsent returns the earlier value for a repeated kind, so duplicates fail
                // the same way as unknown kinds.
                if (!KINDS.contains(shape.kind)
                        || result.putIfAbsent(shape.kind, List.of(union(shape.closed), union(shape.active))) != null)
                    throw new IllegalArgumentException("Arena shape identity");
            }
            // With duplicates and unknown kinds already rejected, a count of six means exactly one
            // entry per kind.
            if (result.size() != KINDS.size()) throw new IllegalArgumentException("Six arena shapes required");
            return Map.copyOf(result);
        } catch (IOException error) {
            // IO errors are rethrown as ExceptionInInitializerError because this runs from the
            // static SHAPES initialiser; the IllegalArgumentExceptions above also fail class
            // initialisation.
            throw new ExceptionInInitializerError(error);
        }
    }

    private static VoxelShape union(List<List<Double>> boxes) {
        // Each state needs 1 to 12 boxes.
        if (boxes == null || boxes.isEmpty() || boxes.size() > 12) throw new IllegalArgumentException("Arena shape bounds");
        VoxelShape result = Shapes.empty();
        for (List<Double> b : boxes) {
            // A box is min x, y, z then max x, y, z in sixteenths of a block, each in 0..16 with
            // min strictly below max; [0,0,0,16,8,16] is the lower half of a block.
            if (b.size() != 6 || b.stream().anyMatch(v -> !Double.isFinite(v) || v < 0 || v > 16)
                    || b.get(0) >= b.get(3) || b.get(1) >= b.get(4) || b.get(2) >= b.get(5))
                throw new IllegalArgumentException("Arena shape box");
            result = Shapes.or(result, Block.box(b.get(0), b.get(1), b.get(2), b.get(3), b.get(4), b.get(5)));
        }
        return result;
    }

    public static VoxelShape shape(String kind, boolean active) {
        // Index 0 holds the closed shape and 1 the active one, in the order shapes builds them; an
        // unknown kind makes get return null and throws NullPointerException.
        return SHAPES.get(kind).get(active ? 1 : 0);
    }

    public static float volume(VoxelShape shape) {
        double result = 0;
        // Adds up box volumes in block units, then clamps to 0.125..1; a half-block box gives 0.5,
        // and a 4-sixteenths cube gives 0.015625, which is raised to 0.125.
        for (AABB box : shape.toAabbs())
            result += box.getXsize() * box.getYsize() * box.getZsize();
        return (float) Math.clamp(result, .125, 1);
    }

    public static String name(String kind) {
        // Unknown kinds throw here, so block, create and item reject them too.
        if (!KINDS.contains(kind)) throw new IllegalArgumentException("fixture_kind");
        return "living_arena_" + kind;
    }

    public static Block block(String kind) {
        return BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id(name(kind)));
    }

    public static Block create(String kind) {
        // Copies stone-brick behaviour, turns off occlusion for the partial shapes, and sets the
        // registry id that block later looks up.
        return new LivingArenaFixtureBlock(kind, BlockBehaviour.Properties.ofFullCopy(Blocks.STONE_BRICKS)
                .setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(name(kind)))).noOcclusion()
                .strength(3, 6).requiresCorrectToolForDrops());
    }

    public static Item item(String kind, Block block) {
        return new BlockItem(block, IndustryCatalog.properties(name(kind)).useBlockDescriptionPrefix()
                .component(DataComponents.LORE, new ItemLore(List.of(Component.translatable("living.braritec_rpg.arena.fixture_scope")))));
    }

    private LivingArenaFixtures() {
    }
}
