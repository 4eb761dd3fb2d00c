// Stand-in for the game's loading of data packs as a server starts (its registry data loader, tag loader and reloadable resources: recipes, advancements, loot tables): reads data/<namespace>/... from every classpath root, the stand-in's vanilla data first.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipFile;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.TreeNodePosition;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldgenTypes;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.loot.LootTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataPackLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("DataPackLoader");
    private static final Map<MinecraftServer, Loaded> LOADED = new WeakHashMap<>();
    /** The levels every world has; the host creates them itself, so they are not among the declared dimensions. */
    private static final Set<ResourceKey<Level>> HOST_LEVELS = Set.of(Level.OVERWORLD, Level.NETHER, Level.END);

    /** What a load put into the server: entries per data registry, tags bound, advancements, recipes, and the dimensions the data declares. */
    public record Loaded(Map<String, Integer> registries, int tags, int advancements, int recipes,
            Map<ResourceKey<Level>, LevelStem> dimensions) {
    }

    private DataPackLoader() {
    }

    /**
     * Loads the data packs on the classpath into the server, once per server (a later call hands back
     * the first load): the data registries (dimension types, worldgen, dimensions, loot tables), the
     * Fabric biome modifications, the tags, recipes and advancements.
     */
    public static Loaded load(MinecraftServer server) {
        synchronized (LOADED) {
            Loaded done = LOADED.get(server);
            // A later load for the same server returns this first result. The game reads tags,
            // recipes, advancements and loot tables again on /reload, and nothing in this class
            // reads them a second time.
            if (done != null) return done;
            Loaded loaded = new DataPackLoader.Run(server, packs()).load();
            LOADED.put(server, loaded);
            LOGGER.info("Data packs loaded: {} registry entries, {} tags, {} advancements, {} recipes, {} dimensions",
                    loaded.registries(), loaded.tags(), loaded.advancements(), loaded.recipes(), loaded.dimensions().size());
            return loaded;
        }
    }

    /** The dimensions the data declares (data/<namespace>/dimension/...), each a level the host creates beside the overworld, nether and end. */
    public static Map<ResourceKey<Level>, LevelStem> dimensions(MinecraftServer server) {
        return load(server).dimensions();
    }

    /** The classpath roots holding data/: the stand-in's own first (the vanilla data), then the others in classpath order. */
    static List<PackResources> packs() {
        return packs(PackType.SERVER_DATA);
    }

    /** The classpath roots holding the pack type's folder (data/ or a client's assets/), as above: each mod's resources a pack. */
    public static List<PackResources> packs(PackType type) {
        List<PackResources> packs = new ArrayList<>();
        try {
            Path own = Path.of(DataPackLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Set<Path> seen = new HashSet<>();
            List<Path> roots = new ArrayList<>();
            Enumeration<URL> found = DataPackLoader.class.getClassLoader().getResources(type.getDirectory());
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                Path root = switch (url.getProtocol()) {
                    case "file" -> Path.of(url.toURI()).getParent();
                    case "jar" -> Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                    default -> null;
                };
                if (root != null && seen.add(root)) roots.add(root);
            }
            roots.sort(Comparator.comparing(root -> !root.equals(own)));
            for (Path root : roots) {
                String id = root.equals(own) ? "vanilla" : "file/" + root.getFileName();
                packs.add(Files.isDirectory(root) ? new PathPackResources(id, root) : new FilePackResources(id, new ZipFile(root.toFile())));
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        return packs;
    }

    /** One load of the packs into one server. */
    private static final class Run {
        private final MinecraftServer server;
        private final List<PackResources> packs;
        private final RegistryOps<JsonElement> ops;
        private final Map<String, Integer> counts = new LinkedHashMap<>();

        Run(MinecraftServer server, List<PackResources> packs) {
            this.server = server;
            this.packs = packs;
            this.ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        }

        Loaded load() {
            WorldgenTypes.bootstrap();
            select();
            registry(Registries.DIMENSION_TYPE, DimensionType.DIRECT_CODEC);
            registry(Registries.CONFIGURED_FEATURE, ConfiguredFeature.DIRECT_CODEC);
            registry(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC);
            registry(Registries.BIOME, Biome.DIRECT_CODEC);
            registry(Registries.STRUCTURE, Structure.DIRECT_CODEC);
            registry(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC);
            registry(Registries.TEMPLATE_POOL, net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool.DIRECT_CODEC);
            registry(Registries.WORLD_PRESET, WorldPreset.DIRECT_CODEC);
            registry(Registries.LEVEL_STEM, "dimension", LevelStem.CODEC);
            registry(Registries.LOOT_TABLE, LootTable.DIRECT_CODEC);
            registry(Registries.DAMAGE_TYPE, net.minecraft.world.damagesource.DamageType.DIRECT_CODEC);
            registry(Registries.ENCHANTMENT, net.minecraft.world.item.enchantment.Enchantment.DIRECT_CODEC);
            registry(Registries.TRADE_SET, net.minecraft.world.item.trading.TradeSet.DIRECT_CODEC);
            registry(Registries.PAINTING_VARIANT, net.minecraft.world.entity.decoration.painting.PaintingVariant.DIRECT_CODEC);
            Map<ResourceKey<Level>, LevelStem> dimensions = new LinkedHashMap<>();
            for (Map.Entry<ResourceKey<LevelStem>, LevelStem> stem : server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM).entrySet()) {
                ResourceKey<Level> level = ResourceKey.create(Registries.DIMENSION, stem.getKey().identifier());
                if (!HOST_LEVELS.contains(level)) dimensions.put(level, stem.getValue());
            }
            modifyBiomes(dimensions);
            // The vanilla damage types, fluids, points of interest and villager professions are the host's data; they are in their registries before tags bind.
            net.minecraft.world.damagesource.DamageTypes.bootstrap(server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE));
            java.util.Objects.requireNonNull(net.minecraft.world.level.material.Fluids.WATER);
            java.util.Objects.requireNonNull(net.minecraft.world.entity.EntityTypes.ZOMBIE);
            java.util.Objects.requireNonNull(net.minecraft.world.entity.ai.village.poi.PoiTypes.HOME);
            java.util.Objects.requireNonNull(net.minecraft.world.entity.npc.villager.VillagerProfession.NONE);
            int tags = tags();
            int recipes = recipes();
            int advancements = advancements();
            return new Loaded(Map.copyOf(counts), tags, advancements, recipes, Collections.unmodifiableMap(dimensions));
        }

        /** Makes the packs known to the server's pack repository and selects them after those it already selected. */
        private void select() {
            var repository = server.getPackRepository();
            List<String> selected = new ArrayList<>(repository.getSelectedIds());
            for (PackResources pack : packs) {
                repository.addPack(new Pack(pack.packId(), Component.literal(pack.packId()), () -> List.of(pack)));
                if (!selected.contains(pack.packId())) selected.add(pack.packId());
            }
            repository.setSelected(selected);
        }

        /** The files under data/<namespace>/<folder>/ of every pack, by id without folder and extension; a later pack's file replaces an earlier one's. */
        private Map<Identifier, IoSupplier<InputStream>> files(String folder) {
            Map<Identifier, IoSupplier<InputStream>> files = new LinkedHashMap<>();
            for (Map.Entry<Identifier, IoSupplier<InputStream>> file : allFiles(folder)) files.put(file.getKey(), file.getValue());
            return files;
        }

        /** Like files, but every pack's file in pack order (tags merge instead of replacing). */
        private List<Map.Entry<Identifier, IoSupplier<InputStream>>> allFiles(String folder) {
            List<Map.Entry<Identifier, IoSupplier<InputStream>>> files = new ArrayList<>();
            for (PackResources pack : packs) {
                for (String namespace : pack.getNamespaces(PackType.SERVER_DATA)) {
                    pack.listResources(PackType.SERVER_DATA, namespace, folder, (id, supplier) -> {
                        if (!id.getPath().endsWith(".json")) return;
                        String path = id.getPath().substring(folder.length() + 1, id.getPath().length() - ".json".length());
                        files.add(new AbstractMap.SimpleEntry<>(Identifier.fromNamespaceAndPath(namespace, path), supplier));
                    });
                }
            }
            return files;
        }

        private static JsonElement read(IoSupplier<InputStream> supplier) throws IOException {
            try (InputStream in = supplier.get(); var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader);
            }
        }

        /** Decodes one file, logging (and skipping) one that doesn't read. */
        private <T> Optional<T> decode(String kind, Identifier id, IoSupplier<InputStream> supplier, Codec<T> codec) {
            try {
                DataResult<T> result = codec.parse(ops, read(supplier));
                result.ifError(error -> LOGGER.error("Couldn't parse {} {}: {}", kind, id, error.message()));
                return result.result();
            } catch (IOException | RuntimeException error) {
                LOGGER.error("Couldn't read {} {}: {}", kind, id, error.toString());
                return Optional.empty();
            }
        }

        private <T> void registry(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
            registry(key, key.identifier().getPath(), codec);
        }

        private <T> void registry(ResourceKey<? extends Registry<T>> key, String folder, Codec<T> codec) {
            Registry<T> registry = server.registryAccess().lookupOrThrow(key);
            int count = 0;
            for (Map.Entry<Identifier, IoSupplier<InputStream>> file : files(folder).entrySet()) {
                Optional<T> value = decode(folder, file.getKey(), file.getValue(), codec);
                // A file that fails to decode is logged and left out while the rest still load.
                // The game instead gathers registry load errors and stops the load with an error
                // report.
                if (value.isEmpty()) continue;
                Registry.register(registry, ResourceKey.create(key, file.getKey()), value.get());
                count++;
            }
            counts.put(folder, count);
        }

        /**
         * Applies the Fabric biome modifications to the loaded biomes, as Fabric does once the server's
         * registries are loaded: a biome is found in a dimension whose biome source can give it (the
         * overworld's and nether's are the vanilla presets, each declared dimension its own source).
         */
        private void modifyBiomes(Map<ResourceKey<Level>, LevelStem> dimensions) {
            Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
            Registry<PlacedFeature> placed = server.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
            for (Holder.Reference<Biome> biome : biomes.listElements().toList()) {
                Set<String> foundIn = new LinkedHashSet<>();
                if (WorldgenTypes.presetBiomes("minecraft:overworld").contains(biome.key().identifier())) foundIn.add("minecraft:overworld");
                if (WorldgenTypes.presetBiomes("minecraft:nether").contains(biome.key().identifier())) foundIn.add("minecraft:the_nether");
                if (WorldgenTypes.presetBiomes("minecraft:the_end").contains(biome.key().identifier())) foundIn.add("minecraft:the_end");
                for (Map.Entry<ResourceKey<Level>, LevelStem> dimension : dimensions.entrySet()) {
                    if (dimension.getValue().generator().getBiomeSource().possibleBiomes().stream().anyMatch(holder -> holder.is(biome.key()))) {
                        foundIn.add(dimension.getKey().identifier().toString());
                    }
                }
                BiomeSelectionContext context = new BiomeSelectionContext(biome.key(), foundIn);
                for (BiomeModifications.FeatureAddition addition : BiomeModifications.additions()) {
                    if (!addition.selector().test(context)) continue;
                    Optional<Holder.Reference<PlacedFeature>> feature = placed.get(addition.feature());
                    if (feature.isEmpty()) {
                        LOGGER.error("Biome modification of {} names a placed feature that isn't loaded: {}", biome.key().identifier(), addition.feature().identifier());
                        continue;
                    }
                    List<Holder<PlacedFeature>> step = biome.value().getGenerationSettings().features().get(addition.step().ordinal());
                    if (!step.contains(feature.get())) step.add(feature.get());
                }
            }
        }

        /** Binds the tags of every registry that has tag files (data/<namespace>/tags/<registry>/...). */
        private int tags() {
            List<String> registryPaths = new ArrayList<>();
            for (var field : Registries.class.getFields()) {
                try {
                    if (field.get(null) instanceof ResourceKey<?> key) registryPaths.add(key.identifier().getPath());
                } catch (IllegalAccessException impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
            registryPaths.sort(Comparator.comparingInt(String::length).reversed());
            Map<String, List<Map.Entry<Identifier, JsonElement>>> byRegistry = new LinkedHashMap<>();
            for (Map.Entry<Identifier, IoSupplier<InputStream>> file : allFiles("tags")) {
                String path = file.getKey().getPath();
                String registryPath = registryPaths.stream().filter(candidate -> path.startsWith(candidate + "/")).findFirst().orElse(null);
                if (registryPath == null) {
                    LOGGER.error("Tag file for an unknown registry: {}", file.getKey());
                    continue;
                }
                try {
                    byRegistry.computeIfAbsent(registryPath, p -> new ArrayList<>()).add(new AbstractMap.SimpleEntry<>(
                            Identifier.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring(registryPath.length() + 1)), read(file.getValue())));
                } catch (IOException | RuntimeException error) {
                    LOGGER.error("Couldn't read tag {}: {}", file.getKey(), error.toString());
                }
            }
            int bound = 0;
            for (Map.Entry<String, List<Map.Entry<Identifier, JsonElement>>> registry : byRegistry.entrySet()) {
                ResourceKey<Registry<Object>> key = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(registry.getKey()));
                bound += TagLoader.bind(server.registryAccess().lookupOrThrow(key), registry.getValue());
            }
            return bound;
        }

        private int recipes() {
            Codec<Recipe<?>> codec = recipeCodec();
            int count = 0;
            for (Map.Entry<Identifier, IoSupplier<InputStream>> file : files("recipe").entrySet()) {
                Optional<Recipe<?>> recipe = decode("recipe", file.getKey(), file.getValue(), codec);
                if (recipe.isEmpty()) continue;
                server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, file.getKey()), recipe.get()));
                count++;
            }
            return count;
        }

        /**
         * Adds the advancements to the server's manager and tree (one whose parent is missing is left
         * out) and lays out each displayed tree, as the game does when it loads them.
         */
        private int advancements() {
            List<AdvancementHolder> holders = new ArrayList<>();
            for (Map.Entry<Identifier, IoSupplier<InputStream>> file : files("advancement").entrySet()) {
                decode("advancement", file.getKey(), file.getValue(), Advancement.CODEC)
                        .ifPresent(advancement -> holders.add(new AdvancementHolder(file.getKey(), advancement)));
            }
            ServerAdvancementManager manager = server.getAdvancements();
            manager.tree().addAll(holders);
            for (AdvancementNode root : manager.tree().roots()) {
                if (root.advancement().display().isPresent()) TreeNodePosition.run(root);
            }
            for (AdvancementNode node : manager.tree().nodes()) manager.add(node.holder());
            return manager.tree().nodes().size();
        }
    }

    /** An ingredient in a recipe file: an item id, a tag ("#" and its id, read once tags are bound) or a list of either. */
    private static final Codec<Ingredient> INGREDIENT = Codec.either(Codec.STRING, Codec.STRING.listOf()).comapFlatMap(ids -> {
        List<Item> items = new ArrayList<>();
        for (String id : ids.map(List::of, list -> list)) {
            // A tag is expanded into its items when the file is read, so the ingredient keeps only
            // what the tag held at that moment, and a tag may sit inside a list. The game's
            // ingredient keeps the tag itself and accepts a tag only as the whole value.
            if (id.startsWith("#")) {
                TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(id.substring(1)));
                BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(holder -> items.add(holder.value()));
            } else if (BuiltInRegistries.ITEM.containsKey(Identifier.parse(id))) {
                items.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
            } else {
                return DataResult.error(() -> "Unknown item " + id);
            }
        }
        return items.isEmpty() ? DataResult.error(() -> "Empty ingredient " + ids) : DataResult.success(Ingredient.of(items.stream()));
    }, ingredient -> Either.right(ingredient.items().map(holder -> holder.getRegisteredName()).toList()));
    private static final Codec<CraftingBookCategory> CATEGORY = Codec.STRING.xmap(
            name -> CraftingBookCategory.valueOf(name.toUpperCase(java.util.Locale.ROOT)), category -> category.name().toLowerCase(java.util.Locale.ROOT));

    /** The shaped and shapeless crafting and the smelting recipe files, and those of the types whose serializers are registered. */
    private static Codec<Recipe<?>> recipeCodec() {
        // Encoding through these codecs writes fixed placeholders for category, key, pattern and
        // result (and for result and input in the codecs below), not the recipe's own values; the
        // game's codecs write a recipe back as it was read.
        com.mojang.serialization.MapCodec<ShapedRecipe> shaped = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::group),
                CATEGORY.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(recipe -> CraftingBookCategory.MISC),
                Codec.unboundedMap(Codec.STRING, INGREDIENT).fieldOf("key").forGetter(recipe -> Map.of()),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(recipe -> List.of()),
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> ItemStack.EMPTY))
                .apply(instance, (group, category, key, pattern, result) -> {
                    // Rows may differ in length here: the width is the longest row and shorter
                    // rows are padded with empty cells, so the pattern AB over C gives width 2 and
                    // the cells A, B, C, empty. The game rejects rows of unequal width, patterns
                    // larger than 3 by 3 and empty patterns, and it trims blank outer rows and
                    // columns.
                    int width = pattern.stream().mapToInt(String::length).max().orElse(0);
                    List<Optional<Ingredient>> cells = new ArrayList<>();
                    for (String row : pattern) {
                        for (int x = 0; x < width; x++) {
                            char symbol = x < row.length() ? row.charAt(x) : ' ';
                            // A symbol missing from the key becomes an empty cell, and key entries
                            // that the pattern never uses are ignored; the game rejects both.
                            cells.add(symbol == ' ' ? Optional.empty() : Optional.ofNullable(key.get(String.valueOf(symbol))));
                        }
                    }
                    // The game's shaped recipe reads an optional show_notification field that is
                    // true when absent; this codec ignores that field and always passes true.
                    return new ShapedRecipe(new Recipe.CommonInfo(true), group, category, width, pattern.size(), cells, result);
                }));
        com.mojang.serialization.MapCodec<ShapelessRecipe> shapeless = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(ShapelessRecipe::group),
                CATEGORY.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(recipe -> CraftingBookCategory.MISC),
                INGREDIENT.listOf().fieldOf("ingredients").forGetter(ShapelessRecipe::ingredients),
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> ItemStack.EMPTY))
                .apply(instance, (group, category, ingredients, result) ->
                        new ShapelessRecipe(new Recipe.CommonInfo(true), group, category, result, ingredients)));
        // The group and category fields are not read here, while the game's smelting recipe keeps
        // both.
        com.mojang.serialization.MapCodec<net.minecraft.world.item.crafting.SmeltingRecipe> smelting = RecordCodecBuilder.mapCodec(instance -> instance.group(
                INGREDIENT.fieldOf("ingredient").forGetter(net.minecraft.world.item.crafting.AbstractCookingRecipe::input),
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> ItemStack.EMPTY),
                Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter(net.minecraft.world.item.crafting.AbstractCookingRecipe::experience),
                Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(net.minecraft.world.item.crafting.AbstractCookingRecipe::cookingTime))
                .apply(instance, net.minecraft.world.item.crafting.SmeltingRecipe::new));
        // A vanilla potion mix: the bottle (its item and potion) and the reagent give the result.
        com.mojang.serialization.MapCodec<net.minecraft.world.item.crafting.BrewingRecipe> brewing = RecordCodecBuilder.mapCodec(instance -> instance.group(
                ItemStack.CODEC.fieldOf("input").forGetter(recipe -> ItemStack.EMPTY),
                INGREDIENT.fieldOf("reagent").forGetter(recipe -> recipe.reagent().ingredient()),
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> ItemStack.EMPTY))
                .apply(instance, (input, reagent, result) -> new net.minecraft.world.item.crafting.BrewingRecipe(
                        new net.minecraft.world.item.crafting.PotionIngredient(Ingredient.of(input.getItem()), input.getOrDefault(net.minecraft.core.component.DataComponents.POTION_CONTENTS,
                                net.minecraft.world.item.alchemy.PotionContents.EMPTY).potion().map(net.minecraft.core.component.predicates.PotionsPredicate::ofPotion)),
                        new net.minecraft.world.item.crafting.PotionIngredient(reagent, Optional.empty()), net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(result))));
        Map<String, com.mojang.serialization.MapCodec<? extends Recipe<?>>> types = Map.of(
                "minecraft:crafting_shaped", shaped, "minecraft:crafting_shapeless", shapeless, "minecraft:smelting", smelting, "minecraft:brewing", brewing);
        return Codec.STRING.dispatch(recipe -> recipe instanceof ShapedRecipe ? "minecraft:crafting_shaped" : recipe instanceof ShapelessRecipe ? "minecraft:crafting_shapeless"
                        : recipe instanceof net.minecraft.world.item.crafting.SmeltingRecipe ? "minecraft:smelting"
                        : recipe.getClass() == net.minecraft.world.item.crafting.BrewingRecipe.class ? "minecraft:brewing" : String.valueOf(BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer())),
                type -> types.containsKey(type) ? types.get(type) : serializer(type));
    }

    /** Any other recipe type is read by the codec of the serializer registered under its id (a mod's brewing recipes), as the game reads recipe files. */
    private static com.mojang.serialization.MapCodec<? extends Recipe<?>> serializer(String type) {
        Identifier id = Identifier.tryParse(type);
        var serializer = id == null ? Optional.<net.minecraft.world.item.crafting.RecipeSerializer<?>>empty() : BuiltInRegistries.RECIPE_SERIALIZER.getOptional(id);
        return serializer.<com.mojang.serialization.MapCodec<? extends Recipe<?>>>map(net.minecraft.world.item.crafting.RecipeSerializer::codec)
                .orElseThrow(() -> new IllegalArgumentException("Unknown recipe type " + type));
    }
}
