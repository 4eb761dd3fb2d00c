/*
 * Loads a JSON catalogue of class builds from the world folder, copying a bundled default there
 * the first time. Any invalid entry aborts the whole load with an exception. Every equipment entry
 * is test-built at load time, so equip later runs the same checks on data already known to pass.
 * Equipped items carry a match UUID in custom data, and temporary detects it.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.specialization.RpgSpecialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.LevelResource;

/** Endgame class build catalogue, read from the world folder and validated on load. */
public final class ArenaBuilds {
    /**
     * equipment is the entry's own array; definition is a deep copy of the whole entry.
     */
    public record Build(String id, String name, String rationale, PrimaryAttributes attributes, RpgSpecialization specialization, JsonArray equipment, JsonObject definition) {}

    public final String version;
    /**
     * Hash of the raw file bytes, so it changes with any edit, including whitespace.
     */
    public final String hash;
    public final JsonObject document;
    public final int durationTicks;
    public final int countdownTicks;
    public final int slots;
    private final Map<String, Build> builds;

    /**
     * A missing key makes JsonObject.get return null, so the call after it throws instead of
     * raising the messages below.
     */
    private ArenaBuilds(JsonObject root, byte[] bytes, MinecraftServer server) {
        document = root.deepCopy();
        version = root.get("version").getAsString(); hash = ArenaFiles.sha(bytes);
        if (!version.matches("[a-zA-Z0-9._-]{1,64}")) throw new IllegalArgumentException("Invalid arena build version");
        // durationTicks allows 1200 to 12000, which is 1 to 10 minutes at 20 ticks per second;
        // countdown allows 60 to 400 and slots 1 to 8.
        durationTicks = bounded(root, "durationTicks", 1200, 12000); countdownTicks = bounded(root, "countdownTicks", 60, 400); slots = bounded(root, "slots", 1, 8);
        Map<String, Build> parsed = new LinkedHashMap<>();
        for (JsonElement entry : root.getAsJsonArray("builds")) {
            JsonObject b = entry.getAsJsonObject(); String id = b.get("id").getAsString();
            if (!id.matches("[a-z_]{3,24}")) throw new IllegalArgumentException("Invalid class id");
            JsonArray a = b.getAsJsonArray("attributes"); if (a.size() != 7) throw new IllegalArgumentException("Seven attributes required");
            // Each of the seven values must be 0 to 20, and together they must total 100, for
            // example 20,20,20,20,10,10,0.
            int[] values = new int[7]; for (int i = 0; i < 7; i++) { values[i] = a.get(i).getAsInt(); if (values[i] < 0 || values[i] > 20) throw new IllegalArgumentException("Attribute cap"); }
            PrimaryAttributes attributes = new PrimaryAttributes(values[0], values[1], values[2], values[3], values[4], values[5], values[6]);
            if (attributes.totalPoints() != 100) throw new IllegalArgumentException("Endgame builds must spend exactly 100 points");
            Build build = new Build(id, b.get("name").getAsString(), b.get("rationale").getAsString(), attributes,
                    RpgSpecialization.fromId(b.get("specialization").getAsString()).orElseThrow(), b.getAsJsonArray("equipment"), b.deepCopy());
            // Each slot may appear only once per build. The stack is built with a throwaway UUID
            // only to validate the item, count, enchantments and potion.
            Set<String> assigned = new HashSet<>(); for (JsonElement e : build.equipment()) {
                JsonObject spec = e.getAsJsonObject(); String slot = spec.get("slot").getAsString();
                if (!assigned.add(slot) || !validSlot(slot)) throw new IllegalArgumentException("Duplicate or invalid slot: " + slot);
                stack(server, spec, UUID.randomUUID());
            }
            // putIfAbsent keeps the first build with an id and rejects any repeat.
            if (parsed.putIfAbsent(id, build) != null) throw new IllegalArgumentException("Duplicate class");
        }
        // Checked after the loop, so an empty builds array fails here.
        if (parsed.size() < 1 || parsed.size() > 32) throw new IllegalArgumentException("Invalid class count");
        // Keeps file order, which is the order all() returns builds in.
        builds = Collections.unmodifiableMap(parsed);
    }

    public static ArenaBuilds load(MinecraftServer server) throws IOException {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("class-arena/builds.json");
        // The bundled resource is written into the world folder and then read back like any
        // user-edited file.
        if (!Files.exists(file)) try (InputStream in = ArenaBuilds.class.getResourceAsStream("/data/braritec_rpg/arena/endgame-v1.json")) {
            if (in == null) throw new IllegalStateException("Missing class builds"); ArenaFiles.atomic(file, in.readAllBytes());
        }
        // Size is checked before reading, capping the file at 256 KiB.
        if (Files.size(file) > 262144L) throw new IllegalArgumentException("Arena catalogue too large");
        byte[] bytes = Files.readAllBytes(file); return new ArenaBuilds(JsonParser.parseString(new String(bytes, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject(), bytes, server);
    }

    public Collection<Build> all() { return builds.values(); }
    public Build get(String id) { return builds.get(id); }

    /**
     * Clears the inventory, armour, offhand and carried stack first, so nothing from before the
     * match survives.
     */
    public void equip(ServerPlayer p, Build build, UUID match) {
        p.getInventory().clearContent();
        for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
        p.inventoryMenu.setCarried(ItemStack.EMPTY);
        for (JsonElement e : build.equipment()) {
            // Stacks are rebuilt on every call so each one carries this match's UUID.
            JsonObject spec = e.getAsJsonObject(); ItemStack stack = stack(p.level().getServer(), spec, match); String slot = spec.get("slot").getAsString();
            // A numeric slot is an inventory index from 0 to 35; a named one maps to
            // EquipmentSlot, so "offhand" becomes OFFHAND.
            if (slot.matches("\\d+")) p.getInventory().setItem(Integer.parseInt(slot), stack);
            else p.setItemSlot(EquipmentSlot.valueOf(slot.toUpperCase(Locale.ROOT)), stack);
        }
        // Selects hotbar slot 0 and broadcasts so the client sees the new loadout at once.
        p.getInventory().setSelectedSlot(0); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges();
    }

    static ItemStack stack(MinecraftServer server, JsonObject spec, UUID match) {
        Identifier id = Identifier.parse(spec.get("item").getAsString());
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown arena item " + id));
        int count = spec.has("count") ? spec.get("count").getAsInt() : 1; ItemStack stack = new ItemStack(item, count);
        // The stack is created before this check because the maximum stack size comes from the
        // stack itself.
        if (count < 1 || count > stack.getMaxStackSize() || item == Items.AIR) throw new IllegalArgumentException("Invalid stack " + id);
        List<Holder<Enchantment>> applied = new ArrayList<>();
        if (spec.has("enchants")) for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject("enchants").entrySet()) {
            Holder.Reference<Enchantment> enchant = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(e.getKey())));
            // The level must be between 1 and the enchantment's maximum, and the enchantment must
            // fit this item.
            int level = e.getValue().getAsInt(); if (level < 1 || level > enchant.value().getMaxLevel() || !enchant.value().canEnchant(stack)) throw new IllegalArgumentException("Illegal arena enchantment " + id + " " + e.getKey());
            // Checks each enchantment against all earlier ones in JSON order, so of two exclusive
            // enchantments the second one fails.
            for (Holder<Enchantment> prior : applied) if (!Enchantment.areCompatible(prior, enchant)) throw new IllegalArgumentException("Incompatible enchantments");
            stack.enchant(enchant, level); applied.add(enchant);
        }
        if (spec.has("potion")) stack.set(DataComponents.POTION_CONTENTS, new PotionContents(server.registryAccess().lookupOrThrow(Registries.POTION).getOrThrow(ResourceKey.create(Registries.POTION, Identifier.parse(spec.get("potion").getAsString())))));
        if (spec.has("reinforced") && spec.get("reinforced").getAsBoolean()) CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putBoolean("braritec_rpg_starsteel_reinforced", true));
        // Every stack is tagged with its match UUID as a string.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString("forest_class_arena", match.toString()));
        return stack;
    }

    /**
     * Checks only that the tag key exists, so items from any match count. A null stack returns
     * false.
     */
    public static boolean temporary(ItemStack stack) { return stack != null && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("forest_class_arena"); }
    /**
     * Accepts "0" to "35" or the five named slots.
     */
    private static boolean validSlot(String s) { if (s.matches("\\d+")) { int i = Integer.parseInt(s); return i >= 0 && i < 36; } return Set.of("head", "chest", "legs", "feet", "offhand").contains(s); }
    /**
     * The exception message is just the key name.
     */
    private static int bounded(JsonObject o, String k, int min, int max) { int v = o.get(k).getAsInt(); if (v < min || v > max) throw new IllegalArgumentException(k); return v; }
}
