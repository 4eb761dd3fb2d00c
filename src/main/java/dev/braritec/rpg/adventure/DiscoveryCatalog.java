/*
 * Loads discovery definitions from a bundled JSON resource once, at class initialisation,
 * validating each one and rejecting duplicate ids. It then builds items from them and inspects
 * stacks. create makes a single-stack rare item whose lore names what it unlocks and the bench it
 * requires. required reads a custom-data key from a stack and returns the matching discovery's
 * tier when the stack is that discovery's result item. Any loading failure is thrown from class
 * initialisation, so one bad entry makes the whole class unusable.
 */
package dev.braritec.rpg.adventure;

import com.google.gson.Gson;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class DiscoveryCatalog {
    public record Find(String id, String result, int tier, String source, String kind, String model,
                       List<String> ingredients, Map<String, Integer> enchantments) {
        public Find {
            // List.copyOf and Map.copyOf throw on null, so a JSON entry without ingredients or
            // enchantments fails here.
            ingredients = List.copyOf(ingredients); enchantments = Map.copyOf(enchantments);
            // Rules: id uses lowercase letters and underscores, tier is 1 to 7, there are 1 to 9
            // ingredients including the discovery's own namespaced id (for example
            // "braritec_rpg:relic_tide" for "relic_tide"), and no mending or unbreaking
            // enchantment key is allowed.
            if (id == null || !id.matches("[a-z_]+") || result == null || tier < 1 || tier > 7
                    || source == null || kind == null || model == null || ingredients.isEmpty()
                    || ingredients.size() > 9 || !ingredients.contains(RPG + id)
                    || enchantments.keySet().stream().anyMatch(k -> k.endsWith(":mending") || k.endsWith(":unbreaking")))
                throw new IllegalArgumentException("Invalid discovery: " + id);
        }
    }
    private static final String RPG = "braritec_rpg:";
    public static final List<Find> ALL = load();

    private static List<Find> load() {
        // A missing resource fails in requireNonNull before anything is parsed.
        try (var reader = new InputStreamReader(Objects.requireNonNull(DiscoveryCatalog.class.getResourceAsStream("/data/braritec_rpg/balance/discoveries.json")), StandardCharsets.UTF_8)) {
            List<Find> entries = List.copyOf(Arrays.asList(new Gson().fromJson(reader, Find[].class)));
            // Ids must be unique, because find returns only the first match.
            if (entries.stream().map(Find::id).distinct().count() != entries.size())
                throw new IllegalArgumentException("Duplicate discovery");
            return entries;
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public static Item item(String id) {
        // A bare id gets this mod's namespace, so "carmine_seal" resolves as
        // "braritec_rpg:carmine_seal", while "minecraft:book" is used unchanged.
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id.contains(":") ? id : RPG + id));
    }
    public static Optional<Find> find(String id) { return ALL.stream().filter(f -> f.id().equals(id)).findFirst(); }
    private static Identifier visualModel(Find f) {
        return switch (f.id()) {
            // These six discoveries use a model path under "discovery/" in this mod; all others
            // use the model field from the JSON.
            case "relic_prospector", "relic_tide", "relic_void", "abyssal_fitting", "plan_pilgrim", "plan_ranger" -> IndustryCatalog.id("discovery/" + f.id());
            default -> Identifier.parse(f.model());
        };
    }

    public static Item create(Find f) {
        // The anonymous Properties subclass overrides effectiveModel so each created item renders
        // with the model chosen by visualModel.
        return new Item(new Item.Properties() {
            @Override public Identifier effectiveModel() { return visualModel(f); }
        }.setId(ResourceKey.create(Registries.ITEM, IndustryCatalog.id(f.id()))).stacksTo(1).rarity(Rarity.RARE)
                .component(DataComponents.LORE, new ItemLore(List.of(
                        Component.translatable("discovery.braritec_rpg.inert"),
                        Component.translatable("discovery.braritec_rpg.unlocks", Component.translatable("discovery.braritec_rpg." + f.id() + ".result")),
                        Component.translatable("industry.braritec_rpg.requires", bench(f.tier())),
                        Component.translatable("discovery.braritec_rpg.journal")))));
    }
    public static Component bench(int tier) {
        // Tier 0 means the crafting table. Any other tier indexes BENCHES at tier - 1, so a
        // discovery of tier 3 names BENCHES.get(2); Find tiers of 1 to 7 use indices 0 to 6.
        return tier == 0 ? Component.translatable("block.minecraft.crafting_table")
                : Component.translatable("block.braritec_rpg." + IndustryCatalog.BENCHES.get(tier - 1).id());
    }
    public static int required(ItemStack s) {
        // Returns -1 unless the stack's custom data names a known discovery under
        // "forest_discovery" and the stack is that discovery's result item.
        CustomData d = s.get(DataComponents.CUSTOM_DATA); if (d == null) return -1;
        String key = d.copyTag().getStringOr("forest_discovery", "");
        var f = find(key); return f.isPresent() && s.is(item(f.get().result())) ? f.get().tier() : -1;
    }
    private DiscoveryCatalog() {}
}
