/*
 * Builds a four-row chest menu of named icon items that summarises a player's expedition: the next
 * objective, discovered biomes, discovered ruins and guide panels. All content is computed once in
 * the constructor from EcosState and EcosRuntime, so it reflects progress at the moment the menu
 * is opened. Only the owner's plain pickups on slot 35 (close) and slot 27 (dragon rematch) do
 * anything, and both click and shift-move skip the base logic, so the icons cannot be taken.
 * Callers go through open, which wraps the private constructor in a menu provider.
 */
package dev.braritec.rpg.endgame.ecos;

import dev.braritec.rpg.endgame.dragon.DragonRematch;
import dev.braritec.rpg.endgame.dragon.DragonRematchState;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Server-rendered expedition journal shown as a chest menu. */
public final class EcosJournal extends ChestMenu {
    /**
     * The menu is bound to this player, and stillValid and clicked compare against it by identity.
     */
    private final ServerPlayer owner;

    private EcosJournal(int id, Inventory inventory, ServerPlayer player) {
        // Creates a 36-slot container shown as 4 rows, with a menu type that FunctionMenus chooses
        // for the viewing player.
        super(FunctionMenus.forPlayer("ecos_journal", inventory.player), id, inventory, new SimpleContainer(36), 4);
        owner = player;
        icon(0, Items.COMPASS, "Próximo paso", EcosRuntime.objective(player, next(player)));
        icon(4, Items.WRITABLE_BOOK, "Ruta conservada", "Dragón → tres sigilos → Convergencia. Estas expediciones son opcionales; no reinician tu progreso.");
        icon(8, Items.BUNDLE, "Preparación", "Lleva comida variada, bebida, cepillo, tijeras, papel, amatista y materiales de reparación. Las ruinas admiten accesos construidos.");
        // Biome icons start at slot 10, one per biome in enum order. A biome counts as known when
        // EcosState holds a non-empty biome/<uuid>/<id> entry.
        int column = 10;
        for (EcosCatalog.Biome biome : EcosCatalog.Biome.values()) {
            boolean known = !EcosState.get(player.level().getServer()).get("biome/" + player.getUUID() + "/" + biome.id).isEmpty();
            icon(column++, known ? EcosCatalog.item(biome.ground) : Items.MAP,
                    known ? Component.translatable("biome.braritec_rpg.ecos_" + biome.id).getString() : "Paisaje por descubrir",
                    known ? "Registrado. Sus recursos se comparten con otros paisajes de la región." : "Explora terreno nuevo de las islas exteriores. No necesitas encontrarlos todos.");
        }
        // Ruin icons start at slot 21 in SITES order, and any site not named in the switch gets
        // the last title.
        column = 21;
        for (String site : EcosCatalog.SITES) {
            boolean known = EcosRuntime.knows(player, site);
            icon(column++, known ? Items.CHISELED_BOOKSHELF : Items.PAPER,
                    known ? switch (site) {
                        case "resonance_observatory" -> "Observatorio de Resonancia"; case "echo_archive" -> "Archivo de los Ecos";
                        case "carapace_city" -> "Ciudad sobre el Caparazón"; case "molting_garden" -> "Jardín de la Muda"; default -> "Telar de Resonancia";
                    } : "Ruina por descubrir",
                    known ? EcosRuntime.objective(player, site) : "Documenta su entrada para añadir el objetivo a este diario.");
        }
        // The victory count is read from DragonRematchState each time the menu is opened.
        icon(27, Items.DRAGON_HEAD, "Revancha opcional del dragón", "Victorias: " + DragonRematchState.get(player.level().getServer()).victories(player.getUUID()) + ". Reinvoca con cuatro cristales y usa la brújula en la isla central. Todos aceptan. Cristales, tres runas y ataques anunciados. No reinicia la campaña.");
        icon(28, EcosCatalog.item("lamp_seed"), "Cultivo y compañeros", "Alimenta agachado en encuentros separados. Cepilla al escarabajo; da refugio a polilla y gecko. /mascotas organiza compañía, espera y descanso.");
        icon(30, EcosCatalog.item("veil_membrane"), "Tareas y transporte", "Palo: iniciar o detener tarea. Silla para escarabajo o saltador. Mano vacía agachado: carga. Más peso reduce la marcha; descansar recupera energía.");
        icon(32, EcosCatalog.item("pulse_indicator"), "Pulsos y refugios", "Reposo → carga → descarga. El indicador emite 0, 7 y 14 de redstone. Un núcleo estabiliza 24 bloques sin otorgar protección territorial. Caña sobre el indicador durante la carga: pesca de ecos; recoge a los 5–20 s.");
        icon(35, Items.BARRIER, "Cerrar", "Volver a la expedición.");
    }

    /**
     * Returns the site for the first milestone the player lacks. For example, a player who knows
     * exploration and instruments but not moorings gets echo_archive, and once all four are known
     * the answer is resonance_loom.
     */
    private static String next(ServerPlayer player) {
        return !EcosRuntime.knows(player, "exploration") ? "exploration"
                : !EcosRuntime.knows(player, "instruments") ? "resonance_observatory"
                : !EcosRuntime.knows(player, "moorings") ? "echo_archive"
                : !EcosRuntime.knows(player, "greater_molt") ? "molting_garden" : "resonance_loom";
    }

    private void icon(int slot, Item item, String title, String detail) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        ArrayList<Component> lines = new ArrayList<>();
        // Wrap the description into lore lines of at most 38 characters, preferring breaks at spaces.
        while (detail.length() > 38) {
            // lastIndexOf finds the last space at or before index 38. If that space is before
            // index 12, or there is none, the text is cut hard at 38 to avoid a stub line. A space
            // at 30 gives a 30-character line, and the rest continues without its leading space.
            int cut = detail.lastIndexOf(' ', 38); if (cut < 12) cut = 38;
            lines.add(Component.literal(detail.substring(0, cut))); detail = detail.substring(cut).stripLeading();
        }
        lines.add(Component.literal(detail));
        stack.set(DataComponents.LORE, new ItemLore(lines));
        // Marks each icon with forest_ecos_guide in its custom data.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_ecos_guide", true));
        getContainer().setItem(slot, stack);
    }

    /**
     * Returning EMPTY makes shift-clicks move nothing in either direction.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * The menu stays open only for its owner while they are alive and not spectating.
     */
    @Override public boolean stillValid(Player player) { return player == owner && player.isAlive() && !player.isSpectator(); }

    @Override
    public void clicked(int slot, int button, ContainerInput action, Player player) {
        if (player != owner) return;
        // Only PICKUP actions act, and super.clicked is never called, so no slot contents move.
        if (action == ContainerInput.PICKUP) { if (slot == 35) owner.closeContainer(); else if (slot == 27) DragonRematch.open(owner); }
    }

    public static void open(ServerPlayer player) {
        // The provider captures the player, so the journal is always built for the player passed
        // here.
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new EcosJournal(id, inventory, player), Component.literal("Ecos del End")));
    }
}
