/*
 * Registers the End items in the game's item registry under the braritec_rpg namespace as static
 * fields, so loading the class performs every registration in field order. initialize exists only
 * to trigger that load. sigil maps the indices 0 to 2 used by EndProgressionData onto the three
 * sigil items.
 */
package dev.braritec.rpg.endgame;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class EndgameItems {
    public static final Item CHORUS_SIGIL = registerSimple(
            "chorus_sigil", new Item.Properties().stacksTo(1));
    public static final Item RESONANCE_SIGIL = registerSimple(
            "resonance_sigil", new Item.Properties().stacksTo(1));
    public static final Item OBSIDIAN_SIGIL = registerSimple(
            "obsidian_sigil", new Item.Properties().stacksTo(1));
    public static final Item ECHO_COMPASS = register("end_echo_compass",
            key -> new EndEchoCompassItem(
                    new Item.Properties().stacksTo(1).setId(key), EndgameService::runtime));
    public static final Item VOIDWARD_CHARM = registerSimple(
            "voidward_charm", new Item.Properties().durability(3).stacksTo(1));
    /**
     * The list order fixes each index: 0 is chorus, 1 is resonance and 2 is obsidian. This field
     * must stay after the three sigil fields, or it would capture nulls during class
     * initialization.
     */
    private static final List<Item> SIGILS = List.of(CHORUS_SIGIL, RESONANCE_SIGIL, OBSIDIAN_SIGIL);

    private EndgameItems() {
    }

    public static void initialize() {
        // Calling this loads the class, which registers the items in the fields above.
    }

    public static Item sigil(int index) {
        if (index < 0 || index >= SIGILS.size()) {
            throw new IllegalArgumentException("Invalid End sigil index");
        }
        return SIGILS.get(index);
    }

    private static Item registerSimple(String path, Item.Properties properties) {
        // The id can only be set on the properties once the key exists, which is why register
        // hands the key to a factory instead of taking a finished item.
        return register(path, key -> new Item(properties.setId(key)));
    }

    private static Item register(
            String path, Function<ResourceKey<Item>, Item> factory) {
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", path);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(key));
    }
}
