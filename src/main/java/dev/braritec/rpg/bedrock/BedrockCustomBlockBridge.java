/*
 * Defines Bedrock custom blocks for every block in the braritec_rpg namespace when Geyser fires
 * its define-custom-blocks event. tryInitialize subscribes register once. register reads a JSON
 * catalog from the classpath and matches each Java block state to an asset through
 * BedrockStateSelector. It registers one custom block per distinct combination of look and
 * physics, then overrides every Java state to point at that block. The results go into two
 * volatile fields that coverage() and itemBlock() read; itemBlock returns null for every id until
 * register has finished.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.BraritecRpgMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.block.custom.CustomBlockData;
import org.geysermc.geyser.api.block.custom.NonVanillaCustomBlockData;
import org.geysermc.geyser.api.block.custom.component.BoxComponent;
import org.geysermc.geyser.api.block.custom.component.CustomBlockComponents;
import org.geysermc.geyser.api.block.custom.component.GeometryComponent;
import org.geysermc.geyser.api.block.custom.component.MaterialInstance;
import org.geysermc.geyser.api.block.custom.nonvanilla.JavaBlockState;
import org.geysermc.geyser.api.block.custom.nonvanilla.JavaBoundingBox;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomBlocksEvent;

/** Publica todas las variantes medidas de cada estado hacia el renderer nativo de Bedrock. */
final class BedrockCustomBlockBridge {
    /**
     * Set only after a successful subscribe, so later calls do nothing. If the API is still null,
     * the flag stays false and a later call can retry.
     */
    private static boolean initialized;
    /**
     * This placeholder is replaced as a whole by an immutable map at the end of register, so
     * readers on other threads see either the old map or the new one.
     */
    private static volatile Map<String, Object> coverage = Map.of("complete", false);
    /**
     * Maps a Java block id to the identifier of the custom block chosen for that block's default
     * state; the item bridge reads it to find block models.
     */
    private static volatile Map<String, String> itemBlocks = Map.of();

    static Map<String, Object> coverage() { return coverage; }
    static String itemBlock(String id) { return itemBlocks.get(id); }

    static boolean tryInitialize() {
        if (initialized) return true;
        GeyserApi api = GeyserApi.api();
        // Returns false without subscribing when Geyser has no API instance yet, which lets the
        // caller try again later.
        if (api == null) return false;
        api.eventBus().subscribe(EventRegistrar.of(BedrockCustomBlockBridge.class), GeyserDefineCustomBlocksEvent.class, BedrockCustomBlockBridge::register);
        initialized = true;
        return true;
    }

    private static void register(GeyserDefineCustomBlocksEvent event) {
        JsonObject catalog;
        // A missing resource and any read or parse failure both become IllegalStateException,
        // which aborts the whole handler.
        try (InputStream in = BedrockCustomBlockBridge.class.getResourceAsStream("/data/braritec_rpg/bedrock/block_catalog.json")) {
            if (in == null) throw new IllegalStateException("Missing Bedrock block catalog");
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception failure) { throw new IllegalStateException("Invalid Bedrock block assets", failure); }
        // Only schema version 1 is accepted. If schemaVersion is absent, get returns null and the
        // call throws as well.
        if (catalog.get("schemaVersion").getAsInt() != 1) throw new IllegalStateException("Unknown block catalog schema");
        HashMap<String, JsonObject> definitions = new HashMap<>();
        for (JsonElement value : catalog.getAsJsonArray("blocks")) {
            JsonObject d = value.getAsJsonObject();
            // putIfAbsent returns the earlier entry when an id repeats, so a catalog that lists
            // the same id twice is rejected instead of one entry silently shadowing the other.
            if (definitions.putIfAbsent(d.get("id").getAsString(), d) != null) throw new IllegalStateException("Duplicate block asset");
        }
        JsonObject geometries = catalog.getAsJsonObject("geometries");
        ArrayList<String> required = new ArrayList<>(); ArrayList<String> mapped = new ArrayList<>();
        ArrayList<Integer> stateIds = new ArrayList<>(); ArrayList<String> missingStates = new ArrayList<>();
        HashMap<String, CustomBlockData> registered = new HashMap<>();
        HashMap<String, String> itemDefinitions = new HashMap<>();
        for (var block : BuiltInRegistries.BLOCK) {
            var id = BuiltInRegistries.BLOCK.getKey(block);
            // Only this namespace is covered. Each of its blocks becomes a required id whether or
            // not the catalog describes it.
            if (!id.getNamespace().equals("braritec_rpg")) continue;
            required.add(id.toString());
            JsonObject definition = definitions.get(id.toString());
            // A block with no catalog entry stays in required but never reaches mapped, which is
            // how it shows up as missing in the evidence.
            if (definition == null) continue;
            BedrockStateSelector selector = BedrockStateSelector.compile(definition.getAsJsonArray("states"));
            // all turns false as soon as one possible state has no asset. The block then counts as
            // unmapped, even though its matched states are still registered.
            boolean all = true;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                JsonObject asset = select(selector, state);
                // An unmatched state is recorded by its toString form and skipped rather than
                // treated as fatal; an unresolved geometry, by contrast, throws.
                if (asset == null) { missingStates.add(state.toString()); all = false; continue; }
                JsonObject model = geometries.getAsJsonObject(asset.get("geometry").getAsString());
                if (model == null) throw new IllegalStateException("Unresolved Bedrock geometry " + asset);
                // Shapes are sampled against an empty world at the origin, so any shape that
                // depends on neighbours is taken in its isolated form.
                var shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                List<AABB> boxes = shape.toAabbs();
                var outline = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                BoxComponent selection = outline.isEmpty() ? BoxComponent.emptyBox() : box(outline.bounds());
                // States that agree on block id, geometry, collision boxes, outline bounds and
                // light level share one custom block. For example, two facing values that resolve
                // to the same geometry and boxes reuse the first definition.
                String signature = id + "/" + asset.get("geometry").getAsString() + "/" + boxes + "/" + (outline.isEmpty()?"empty":outline.bounds()) + "/" + state.getLightEmission();
                CustomBlockData custom = registered.get(signature);
                if (custom == null) {
                    CustomBlockComponents.Builder components = CustomBlockComponents.builder()
                            .geometry(GeometryComponent.builder().identifier(model.get("identifier").getAsString()).build())
                            .collisionBoxes(boxes.stream().map(BedrockCustomBlockBridge::box).toList()).selectionBox(selection)
                            .lightEmission(state.getLightEmission()).lightDampening(state.canOcclude() ? 15 : 0)
                            .friction(block.getFriction()).displayName(definition.has("displayNameKey") ? definition.get("displayNameKey").getAsString() : block.getName().getString()).placeAir(false);
                    for (Map.Entry<String, JsonElement> material : model.getAsJsonObject("materials").entrySet()) {
                        JsonObject m = material.getValue().getAsJsonObject();
                        components.materialInstance(material.getKey(), MaterialInstance.builder().texture(m.get("texture").getAsString()).renderMethod(m.get("renderMethod").getAsString()).faceDimming(true).ambientOcclusion(true).build());
                    }
                    // The suffix is the number of custom blocks registered so far across all
                    // blocks, so names are unique within one event: the first signature gets _0,
                    // the next _1, and so on.
                    custom = NonVanillaCustomBlockData.builder().namespace("braritec_rpg").name("forest_" + id.getPath() + "_" + registered.size())
                            .includedInCreativeInventory(false).components(components.build()).build();
                    event.register(custom); registered.put(signature, custom);
                }
                // Java collision boxes are given as a centre plus a size in block units, unlike
                // box(). For example, (0,0,0)–(1,0.5,1) becomes centre (0.5,0.25,0.5) with size
                // (1,0.5,1).
                JavaBoundingBox[] collision = boxes.stream().map(b -> new JavaBoundingBox((b.minX + b.maxX) / 2.0, (b.minY + b.maxY) / 2.0, (b.minZ + b.maxZ) / 2.0, b.maxX - b.minX, b.maxY - b.minY, b.maxZ - b.minZ)).toArray(JavaBoundingBox[]::new);
                int nativeId = Block.getId(state);
                // Every Java state is overridden on its own, even when several share one custom
                // block. The group id is the block's registry index, and a negative destroy speed
                // is sent as 0.
                event.registerOverride(JavaBlockState.builder().identifier(identifier(id.toString(), state)).javaId(nativeId)
                        .stateGroupId(BuiltInRegistries.BLOCK.getId(block)).blockHardness(Math.max(0F, state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)))
                        .waterlogged(state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)).collision(collision)
                        .canBreakWithHand(!state.requiresCorrectToolForDrops()).pistonBehavior(state.getPistonPushReaction().name().toLowerCase(Locale.ROOT)).build(), custom.defaultBlockState());
                // Only the default state supplies the held item. Its custom identifier is also
                // stored for the item bridge's block placer.
                if (state == block.defaultBlockState()) { event.registerItemOverride(id.toString(), custom); itemDefinitions.put(id.toString(), custom.identifier()); }
                // Native state ids are collected so the evidence can check that no Java state was
                // overridden twice.
                stateIds.add(nativeId);
            }
            if (all) mapped.add(id.toString());
        }
        // Published once, after the loop, as an immutable copy, so itemBlock never sees a partly
        // filled map.
        itemBlocks = Map.copyOf(itemDefinitions);
        LinkedHashMap<String, Object> evidence = new LinkedHashMap<>(BedrockCatalogCoverage.compare(required, mapped).evidence());
        evidence.put("missingStates", List.copyOf(missingStates)); evidence.put("mappedStateCount", stateIds.size());
        evidence.put("uniqueNativeStateIds", new HashSet<>(stateIds).size()); evidence.put("customDefinitions", registered.size());
        // Replaces the complete value from compare with a state-level test: every required block
        // fully mapped, no unmatched state, and no repeated native state id.
        evidence.put("complete", mapped.size() == required.size() && missingStates.isEmpty() && new HashSet<>(stateIds).size() == stateIds.size());
        // humanAcceptance is always false here. Swapping in a single immutable map publishes all
        // the figures together.
        evidence.put("humanAcceptance", false); coverage = Map.copyOf(evidence);
        BraritecRpgMod.LOGGER.info("Bloques Forest Bedrock: {} bloques, {} estados, completos={}", mapped.size(), stateIds.size(), evidence.get("complete"));
    }

    /**
     * Builds a map from property name to serialized value, such as facing=north, and lets the
     * compiled selector return the matching asset, or null when none matches.
     */
    private static JsonObject select(BedrockStateSelector selector, BlockState state) {
        HashMap<String, String> values = new HashMap<>();
        for (Property<?> property : state.getProperties()) values.put(property.getName(), serialized(state, property));
        return selector.select(values);
    }
    /**
     * Converts a block-unit box into Bedrock pixels. X and Z are shifted by -8 so the block centre
     * is the origin, but Y is not. A full cube becomes origin (-8,0,-8) with size (16,16,16).
     */
    private static BoxComponent box(AABB b) {
        return new BoxComponent((float) (b.minX * 16 - 8), (float) (b.minY * 16), (float) (b.minZ * 16 - 8), (float) ((b.maxX - b.minX) * 16), (float) ((b.maxY - b.minY) * 16), (float) ((b.maxZ - b.minZ) * 16));
    }
    /**
     * TreeMap sorts the property names, so the result is stable. For example, waterlogged=false
     * with facing=north gives id[facing=north,waterlogged=false]; a block with no properties gives
     * the bare id.
     */
    private static String identifier(String id, BlockState state) {
        TreeMap<String, String> parts = new TreeMap<>();
        for (Property<?> p : state.getProperties()) parts.put(p.getName(), serialized(state, p));
        return parts.isEmpty() ? id : id + "[" + String.join(",", parts.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList()) + "]";
    }
    /**
     * The type parameter ties the value to its property so that getName can serialize it without
     * an unchecked cast.
     */
    private static <T extends Comparable<T>> String serialized(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }

    private BedrockCustomBlockBridge() {}
}
