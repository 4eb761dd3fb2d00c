/*
 * Registry of the function menus: the chest-style screens that the mod's workshops, stations,
 * panels and catalogues open. Each Definition names one menu by id and records its family (which
 * decides the client screen and the transport rules), its row count, the slot that summarises it,
 * the slots that are catalogue entries, action buttons and item inputs, and whether the player's
 * inventory takes part. Every definition gets its own menu type, registered once at start-up under
 * "function_<id>", so the client can pick the right screen and the server can recognise the menu
 * from its type alone (definitionType), even from the open-screen packet before the menu is set.
 *
 * The same registry is the Bedrock bridge: bridge installs the identity check, and bridged players
 * see these menus as button forms (PurposeForms) instead of chest screens. A player whose client
 * has neither the mod nor the bridge (a Bedrock session that is not attested) is given the vanilla
 * chest type of the same size, which any client can draw.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.network.CrossLoaderSnapshotPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

public final class FunctionMenus {
    /**
     * Groups definitions that share a client screen and the same transport rules.
     */
    public enum Family {
        RITUAL, WEATHER, OATHS, WAVES, COLONY, BASE, SCROLL, FREIGHT, SPELL, MACHINE, TAILORING, MILL,
        RAM, CATAPULT, BALLISTA, TURRET, RUNIC_INSCRIPTION, MATURATION, REDSTONE, QUIVER, SCORE, TRADE,
        MANIFEST, PROFESSION, COMPANION, COMMAND, CARAVAN, POTTERY, HERALDRY, GALLERY, WARDROBE, CONTEXT,
        NAVIGATION, LIBRARY,
        /** Observation and study stations: evidence cards with interpret, copy and export buttons. */
        FIELDWORK,
        /** Service counters and panels: fixed buttons around a status readout. */
        SERVICE
    }

    /**
     * One function menu. header is the slot whose item describes the menu (-1 for none); entries
     * are slots whose click selects something, actions are slots that react to a click, inputs
     * are container slots that accept items, always in the order the menu numbers them. The lists
     * are copied, so a definition never changes after construction.
     */
    public record Definition(String id, Family family, int rows, int header, List<Integer> entries, List<Integer> actions,
            List<Integer> inputs, boolean playerInventory) {
        public Definition {
            Objects.requireNonNull(id);
            Objects.requireNonNull(family);
            if (rows < 1 || rows > 6 || header < -1 || header >= rows * 9) throw new IllegalArgumentException("Invalid function menu " + id);
            entries = List.copyOf(entries);
            actions = List.copyOf(actions);
            inputs = List.copyOf(inputs);
            for (List<Integer> list : List.of(entries, actions, inputs))
                for (int slot : list) if (slot < 0 || slot >= rows * 9) throw new IllegalArgumentException("Slot outside function menu " + id);
        }

        /** Container slots, the player's inventory excluded. */
        public int size() {
            return rows * 9;
        }

        /** The registry id of this definition's menu type. */
        public Identifier key() {
            return IndustryCatalog.id("function_" + id);
        }

        /** A click on an entry selects it rather than running a separate action. */
        public boolean selectsEntry(int slot) {
            return entries.contains(slot);
        }
    }

    /**
     * Every definition in registration order. Registration, the client screen table and the
     * Bedrock bridge all walk this list.
     */
    public static final List<Definition> ALL;
    private static final Map<String, Definition> BY_ID;
    /**
     * Filled by create while the menu types are registered; keyed by definition and by type.
     */
    private static final Map<Definition, MenuType<ChestMenu>> TYPES = new LinkedHashMap<>();
    private static final Map<MenuType<?>, Definition> DEFINITIONS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * The attested Bedrock identity check; nobody is bridged until it is installed.
     */
    private static volatile Predicate<UUID> identity = ignored -> false;

    static {
        List<Definition> all = new ArrayList<>();
        // Commanding, companions and caravans.
        all.add(new Definition("troop", Family.COMMAND, 6, 48, range(0, 27), join(range(27, 32), List.of(45, 48, 49, 53)), List.of(), false));
        all.add(new Definition("pet", Family.COMPANION, 6, 22, range(0, 18),
                List.of(28, 29, 30, 31, 37, 38, 39, 40, 43, 44, 49, 51), List.of(), false));
        all.add(new Definition("allay", Family.COMPANION, 6, 22, range(0, 18),
                List.of(28, 29, 30, 32, 33, 37, 38, 43), List.of(), false));
        all.add(new Definition("refuge", Family.COMPANION, 6, 22, range(0, 16), List.of(28, 30, 32, 49), List.of(), false));
        all.add(new Definition("stable", Family.CARAVAN, 6, 22, range(0, 18),
                List.of(18, 26, 28, 29, 30, 33, 34, 48, 49), List.of(), false));
        // Travel and navigation.
        all.add(new Definition("voyage", Family.NAVIGATION, 4, -1, List.of(0, 1, 2),
                join(range(0, 4), List.of(5, 6, 8), range(27, 33), List.of(35)), List.of(), false));
        all.add(new Definition("station", Family.NAVIGATION, 4, -1, range(18, 27),
                List.of(0, 6, 9, 14, 17, 27, 28, 30, 32, 35), List.of(), false));
        all.add(new Definition("naval", Family.NAVIGATION, 4, -1, List.of(),
                join(List.of(0, 13, 14), range(27, 33), List.of(35)), List.of(), false));
        all.add(new Definition("ship", Family.NAVIGATION, 4, 4, List.of(),
                join(List.of(0, 11, 13, 15, 18), range(22, 27), List.of(35)), List.of(), false));
        all.add(new Definition("aerial", Family.NAVIGATION, 4, -1, List.of(0, 1, 2),
                join(List.of(0, 1, 2, 4), range(18, 24), range(25, 35), List.of(35)), List.of(), true));
        all.add(new Definition("atlas_notebook", Family.NAVIGATION, 4, -1, range(9, 18),
                join(List.of(0, 8), range(18, 25), List.of(27, 28, 29, 35)), List.of(), false));
        all.add(new Definition("rail_freight", Family.FREIGHT, 3, -1, List.of(), List.of(), List.of(), false));
        all.add(new Definition("ship_cargo", Family.MANIFEST, 4, -1, List.of(), List.of(0), List.of(), false));
        // Observation and study stations.
        all.add(new Definition("sky", Family.FIELDWORK, 4, -1, List.of(), List.of(27, 29, 30, 31, 33, 35), List.of(), false));
        all.add(new Definition("ocean_archive", Family.FIELDWORK, 4, -1, List.of(),
                List.of(0, 18, 20, 22, 24, 27, 29, 31, 33, 35), List.of(), false));
        all.add(new Definition("investigation", Family.FIELDWORK, 4, -1, List.of(), List.of(20, 21, 22, 27, 35), List.of(), false));
        all.add(new Definition("geology", Family.FIELDWORK, 4, -1, range(9, 17),
                List.of(0, 4, 20, 22, 24, 27, 29, 31, 33, 35), List.of(), false));
        all.add(new Definition("echo", Family.FIELDWORK, 4, -1, List.of(), List.of(19, 21, 23, 25, 27, 31, 35), List.of(), false));
        all.add(new Definition("end_field", Family.FIELDWORK, 4, -1, range(10, 18),
                List.of(0, 20, 22, 24, 27, 29, 31, 33, 35), List.of(), false));
        all.add(new Definition("excavation", Family.FIELDWORK, 3, -1, List.of(), List.of(10, 16, 20, 24, 26), List.of(), false));
        all.add(new Definition("fossil", Family.FIELDWORK, 3, -1, List.of(), List.of(10, 12, 13, 14, 16, 18, 22, 26), List.of(), false));
        all.add(new Definition("draconic", Family.FIELDWORK, 3, -1, List.of(),
                List.of(10, 12, 14, 19, 20, 21, 23, 25, 26), List.of(), false));
        all.add(new Definition("illager", Family.FIELDWORK, 4, -1, List.of(), List.of(14, 19, 21, 23, 27, 31, 35), List.of(), false));
        all.add(new Definition("monument", Family.FIELDWORK, 4, -1, List.of(10, 12), List.of(10, 12, 16, 20, 22, 24, 35), List.of(), false));
        all.add(new Definition("pale", Family.FIELDWORK, 5, -1, List.of(),
                join(List.of(19, 25, 29, 31, 33), range(36, 40), List.of(42, 44)), List.of(), false));
        all.add(new Definition("piglin_relations", Family.FIELDWORK, 5, -1, List.of(),
                List.of(10, 12, 14, 19, 21, 23, 25, 28, 30, 32, 36, 38, 40, 44), List.of(), false));
        // Cultural workbenches.
        all.add(new Definition("pottery", Family.POTTERY, 3, -1, List.of(), join(range(10, 15), List.of(19, 21, 23, 26)), List.of(), false));
        all.add(new Definition("heraldry", Family.HERALDRY, 6, -1, range(9, 27),
                join(range(9, 27), List.of(27, 29, 32, 33, 34, 36, 40, 42, 44, 53)), List.of(), false));
        all.add(new Definition("art", Family.GALLERY, 6, -1, List.of(),
                join(range(10, 16), range(19, 23), range(28, 31), range(32, 35), List.of(38, 40, 42, 49, 53)), List.of(), false));
        all.add(new Definition("cosmetic", Family.WARDROBE, 6, -1, List.of(19, 21, 23, 25, 31),
                join(List.of(1, 3, 5, 7, 8, 19, 21, 23, 25, 31), range(46, 54)), List.of(), false));
        all.add(new Definition("library", Family.LIBRARY, 6, -1, range(0, 36),
                join(List.of(36, 37), range(40, 49), List.of(53)), List.of(), true));
        all.add(new Definition("bard_composer", Family.SCORE, 6, 0, List.of(),
                join(List.of(1, 3, 4, 5, 6, 7, 8), range(9, 45), List.of(45, 47, 48, 53)), List.of(), false));
        all.add(new Definition("tailoring", Family.TAILORING, 3, -1, List.of(), List.of(18, 19, 26), List.of(), false));
        // Machines that take items.
        all.add(new Definition("quiver", Family.QUIVER, 1, -1, range(4, 8), range(4, 9), range(0, 4), true));
        all.add(new Definition("spell_forge", Family.SPELL, 6, -1, List.of(),
                List.of(30, 31, 32, 46, 47, 49, 51, 53), List.of(10, 12, 14, 16, 28), true));
        for (String mill : List.of("millstone", "spinning_wheel", "screw_press"))
            all.add(new Definition(mill, Family.MILL, 3, 9, List.of(), List.of(18, 19, 20, 26), List.of(0, 1, 4, 5), true));
        all.add(new Definition("redstone_device", Family.REDSTONE, 3, 9, List.of(), range(18, 27), List.of(0), true));
        all.add(new Definition("linked_machine", Family.MACHINE, 3, 9, List.of(),
                join(range(10, 16), List.of(18, 24, 25, 26)), range(0, 9), true));
        for (String jar : List.of("maturation", "tanning"))
            all.add(new Definition(jar, Family.MATURATION, 3, 9, List.of(), List.of(18, 19, 20, 26),
                    List.of(0, 1, 2, 4, 5, 6, 7, 8), true));
        all.add(new Definition("scroll_inscription", Family.SCROLL, 3, -1, List.of(), List.of(19, 26), List.of(), true));
        all.add(new Definition("runic_inscription", Family.RUNIC_INSCRIPTION, 3, -1, List.of(), List.of(18, 19, 20, 26), List.of(), true));
        // Siege engines and turrets: ammunition goes into the top row.
        all.add(new Definition("siege_ram", Family.RAM, 3, -1, List.of(), List.of(18, 19, 26), List.of(0), true));
        all.add(new Definition("support_catapult", Family.CATAPULT, 3, -1, List.of(),
                join(range(10, 15), range(18, 27)), range(0, 9), true));
        all.add(new Definition("mooring_ballista", Family.BALLISTA, 3, -1, List.of(),
                join(range(10, 15), range(18, 22), List.of(26)), range(0, 9), true));
        all.add(new Definition("runic_turret", Family.TURRET, 3, -1, List.of(), List.of(18, 19, 20, 21, 26), range(0, 9), true));
        // Rituals, oaths, weather and waves.
        all.add(new Definition("confluence_ritual", Family.RITUAL, 3, -1, List.of(), List.of(18, 19, 21, 26), List.of(), false));
        all.add(new Definition("covenants", Family.OATHS, 3, -1, List.of(), List.of(18, 19, 20, 21, 26), List.of(), false));
        all.add(new Definition("local_weather", Family.WEATHER, 3, -1, List.of(), List.of(18, 19, 26), List.of(), false));
        all.add(new Definition("wave_preparation", Family.WAVES, 6, -1, List.of(),
                join(range(9, 19), range(20, 24), range(27, 31), List.of(45, 46, 47, 53)), List.of(), false));
        // Settlements, trade and professions.
        all.add(new Definition("colony", Family.COLONY, 6, -1, range(1, 7), range(1, 54), List.of(), false));
        all.add(new Definition("base_panel", Family.BASE, 6, -1, List.of(), List.of(), List.of(), false));
        all.add(new Definition("exchange", Family.TRADE, 6, -1, range(0, 45), join(range(0, 45), List.of(45, 49, 53)), List.of(), true));
        all.add(new Definition("practice_exchange", Family.TRADE, 3, -1, List.of(), List.of(18, 22, 26), List.of(), false));
        all.add(new Definition("profession", Family.PROFESSION, 6, 42, range(9, 41),
                join(range(0, 6), List.of(8), range(9, 42), range(44, 54)), List.of(), false));
        all.add(new Definition("civic_community", Family.SERVICE, 4, -1, range(9, 18),
                List.of(18, 20, 27, 29, 31, 33, 35), List.of(), false));
        all.add(new Definition("wandering", Family.SERVICE, 3, -1, List.of(), List.of(10, 12, 14, 16, 18, 22, 26), List.of(), false));
        all.add(new Definition("utility", Family.SERVICE, 6, -1, range(9, 18), join(range(9, 18), List.of(42, 45, 46, 47, 49, 53)), List.of(), false));
        all.add(new Definition("study", Family.SERVICE, 3, 13, range(0, 9), List.of(9, 10, 11, 15, 17, 19, 22, 26), List.of(), true));
        all.add(new Definition("brew", Family.SERVICE, 3, -1, List.of(), List.of(18, 19, 20, 22, 23, 25, 26), List.of(), true));
        all.add(new Definition("fletching", Family.SERVICE, 3, -1, List.of(), List.of(10, 11, 13, 15, 19, 21, 23, 25, 26), List.of(), true));
        all.add(new Definition("camp", Family.SERVICE, 3, -1, List.of(), List.of(18, 20, 22, 26), List.of(), false));
        all.add(new Definition("bard_stage", Family.SERVICE, 3, -1, List.of(), List.of(2, 4, 6, 11, 13, 26), List.of(), false));
        all.add(new Definition("trial", Family.SERVICE, 3, -1, List.of(), List.of(11, 15, 22), List.of(), false));
        all.add(new Definition("dragon_rematch", Family.SERVICE, 3, -1, List.of(), List.of(22, 24, 26), List.of(), false));
        all.add(new Definition("ecos_journal", Family.SERVICE, 4, -1, List.of(), List.of(27, 35), List.of(), false));
        all.add(new Definition("academy_return", Family.SERVICE, 3, -1, List.of(), List.of(), List.of(), false));
        all.add(new Definition("context_action", Family.CONTEXT, 1, -1, List.of(), range(0, 9), List.of(), false));
        ALL = List.copyOf(all);
        Map<String, Definition> byId = new LinkedHashMap<>();
        for (Definition d : ALL) if (byId.put(d.id(), d) != null) throw new IllegalStateException("Duplicate function menu " + d.id());
        BY_ID = Collections.unmodifiableMap(byId);
    }

    private FunctionMenus() {}

    /**
     * Installs the attested Bedrock identity check; until then nobody is bridged.
     */
    public static void bridge(Predicate<UUID> value) {
        identity = Objects.requireNonNull(value);
    }

    /**
     * True when the player is an attested Bedrock player who gets function menus as forms.
     */
    public static boolean bridged(Player player) {
        return player != null && identity.test(player.getUUID());
    }

    /**
     * Builds the menu type of one definition and remembers it. The client side of a menu that
     * moves items is a FunctionTransportMenu, so slot rules are predicted exactly as the server
     * applies them; every other definition is a plain chest of its size. Called once per
     * definition while registering.
     */
    public static MenuType<ChestMenu> create(Definition definition) {
        synchronized (TYPES) {
            MenuType<ChestMenu> existing = TYPES.get(definition);
            if (existing != null) return existing;
            MenuType<ChestMenu> type = new MenuType<>((id, inventory) -> transports(definition.family())
                    ? new FunctionTransportMenu(id, inventory, definition)
                    : new ChestMenu(type(definition), id, inventory, new SimpleContainer(definition.size()), definition.rows()),
                    FeatureFlags.VANILLA_SET);
            TYPES.put(definition, type);
            DEFINITIONS.put(type, definition);
            return type;
        }
    }

    /**
     * The registered type of a definition. Asking before registration is a start-up ordering
     * error.
     */
    public static MenuType<ChestMenu> type(Definition definition) {
        synchronized (TYPES) {
            MenuType<ChestMenu> type = TYPES.get(definition);
            if (type == null) throw new IllegalStateException("Function menu not registered: " + definition.id());
            return type;
        }
    }

    /**
     * The menu type a server menu for this id should carry for this player: the definition's own
     * type for clients that know it (mod clients) and for bridged players (whose forms recognise
     * it), and the vanilla chest type of the same size for any other client.
     */
    public static MenuType<ChestMenu> forPlayer(String id, Player player) {
        Definition definition = BY_ID.get(id);
        if (definition == null) throw new IllegalArgumentException("Unknown function menu: " + id);
        if (player instanceof ServerPlayer serverPlayer && !bridged(serverPlayer) && !modded(serverPlayer)) return vanilla(definition.rows());
        return type(definition);
    }

    /**
     * The definition registered for a menu type, or null for any other type.
     */
    public static Definition definitionType(MenuType<?> type) {
        return type == null ? null : DEFINITIONS.get(type);
    }

    /**
     * The definition of an open menu, or null when the menu is not a function menu. The player's
     * own inventory menu has no type at all, which also reads as null.
     */
    public static Definition definition(AbstractContainerMenu menu) {
        if (menu == null) return null;
        try {
            return definitionType(menu.getType());
        } catch (UnsupportedOperationException noType) {
            return null;
        }
    }

    /**
     * Families whose menus move items between the container and the player.
     */
    private static boolean transports(Family family) {
        return switch (family) {
            case QUIVER, SPELL, MILL, REDSTONE, MACHINE, MATURATION, RAM, CATAPULT, BALLISTA, TURRET -> true;
            default -> false;
        };
    }

    /**
     * A client with the mod registers the mod's status channel; a session without it cannot draw
     * the mod's menu types. A player whose connection cannot be asked (a simulated player) is
     * treated as able, since it never draws anything.
     */
    private static boolean modded(ServerPlayer player) {
        try {
            return ServerPlayNetworking.canSend(player, CrossLoaderSnapshotPayload.TYPE);
        } catch (RuntimeException unavailable) {
            return true;
        }
    }

    private static MenuType<ChestMenu> vanilla(int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }

    private static List<Integer> range(int from, int to) {
        return IntStream.range(from, to).boxed().toList();
    }

    @SafeVarargs
    private static List<Integer> join(List<Integer>... parts) {
        List<Integer> out = new ArrayList<>();
        for (List<Integer> part : parts) for (int slot : part) if (!out.contains(slot)) out.add(slot);
        return out;
    }
}
