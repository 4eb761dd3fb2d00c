/*
 * Shows one server player a six-row chest menu of their refuge pet records, plus an action panel
 * for the selected pet and a help item in slot 49. The constructor, broadcastChanges at most once
 * every 20 game ticks, and each handled left click all rebuild the slots through refresh(). A
 * click on a pet slot selects that pet. A click on slot 28, 30 or 32 asks RefugeService to attune,
 * recall or release the selected pet, and release needs a second click to confirm. stillValid
 * gates every click.
 */
package dev.braritec.rpg.industry.pets;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The 54 backing slots are display-only: clicked never calls the superclass, and quick-move
 * returns nothing, so no stack can be taken out.
 */
public final class RefugeMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final BlockPos home;
    /**
     * UUID of the pet whose panel is shown; null hides the panel and makes the action slots do
     * nothing.
     */
    private UUID selected;
    /**
     * Pet whose release is armed by a first click on slot 32, valid only while the game time is
     * below confirmUntil.
     */
    private UUID confirmRelease;
    /**
     * Game time from which broadcastChanges may rebuild again; it starts at 0, so the first
     * broadcast rebuilds.
     */
    private long nextRefresh;
    private long confirmUntil;
    /**
     * Snapshot from the last refresh; slot i shows pets.get(i), and clicked uses this list to turn
     * a slot index back into a pet id.
     */
    private List<RefugeLedger.Pet> pets = List.of();

    public RefugeMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos home, UUID selected) {
        // The title comes from FunctionMenus for the viewing player, and the container is a fresh
        // 54-slot SimpleContainer shown as 6 rows.
        super(FunctionMenus.forPlayer("refuge", inventory.player), id, inventory, new SimpleContainer(54), 6);
        this.owner = owner;
        // Takes an immutable position, so a mutable BlockPos changed later by the caller cannot
        // move the shrine this menu checks.
        this.home = home.immutable();
        this.selected = selected;
        refresh();
    }

    private ItemStack icon(net.minecraft.world.item.Item item, String name, String... lines) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        // Component.literal yields MutableComponent, so the cast widens each line to Component to
        // build the List<Component> that ItemLore takes.
        s.set(DataComponents.LORE, new ItemLore(Arrays.stream(lines).map(Component::literal).map(c -> (Component) c).toList()));
        return s;
    }

    private void refresh() {
        // Clearing first drops icons for pets that no longer appear in the records and removes the
        // panel once the selection no longer qualifies.
        getContainer().clearContent();
        pets = RefugeService.records(owner);
        for (int i = 0; i < pets.size(); i++) {
            RefugeLedger.Pet r = pets.get(i);
            // Dead pets show as echo shards; every other state shows as a name tag.
            getContainer().setItem(i, icon(r.state.equals("DEAD") ? Items.ECHO_SHARD : Items.NAME_TAG, r.name, status(r), "Elige para consultar su vínculo"));
        }
        RefugeLedger.Pet r = selected == null ? null : RefugeService.record(selected);
        Entity entity = selected == null ? null : owner.level().getEntity(selected);
        // && binds tighter than ||, so the panel shows either for a ledger record owned by this
        // player or for a loaded Mob that RefugeService says this player controls.
        if (r != null && r.owner.equals(owner.getUUID()) || entity instanceof Mob m && RefugeService.controls(owner, m)) {
            // When r is null, the condition could only pass through the Mob branch, so entity is
            // non-null here.
            String name = r != null ? r.name : entity.getDisplayName().getString();
            getContainer().setItem(22, icon(Items.BOOK, name, r == null ? "Sin vínculo" : status(r), "Regreso: refugio original; diez minutos de espera", "Equipo y carga: muerte normal, sin duplicarlos"));
            getContainer().setItem(28, icon(Items.AMETHYST_SHARD, "Cargar vínculo doméstico", "4 amatistas + 1 sandía reluciente + 3 niveles", "Una recuperación; reposo de 30 min desde la muerte"));
            // The remaining wait is shown only for a DEAD record; otherwise the lore explains the
            // precondition.
            getContainer().setItem(30, icon(Items.TOTEM_OF_UNDYING, "Invocar regreso", r != null && r.state.equals("DEAD") ? "Espera restante: " + RefugeService.seconds(r.readyAt) + " s" : "Sólo una mascota fallecida con vínculo cargado", "Debe quedar espacio seguro alrededor"));
            getContainer().setItem(32, icon(Items.SHEARS, "Liberar vínculo", selected.equals(confirmRelease) && owner.level().getGameTime() < confirmUntil ? "Pulsa otra vez para confirmar" : "Sólo si está viva y a tu lado", "Pierde la carga doméstica; recupera el combate normal"));
        }
        ItemStack help = icon(Items.ENCHANTING_TABLE, "Refugio de los vínculos", "Mesa de encantamientos sobre un bloque de amatista", "Descanso, alfombra, heno o percha a 4 bloques", "Trae tu mascota; usa amatista sobre ella", "Allay: usa la amatista agachado; normal conserva duplicación", "16 vínculos domésticos · el silbato gestiona el combate");
        // Writes a boolean custom-data tag into the help stack itself, before it is placed in its
        // slot.
        net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, help, t -> t.putBoolean("forest_refuge_menu", true));
        getContainer().setItem(49, help);
    }

    private static String status(RefugeLedger.Pet r) {
        if (r.state.equals("RELEASED")) return "Vínculo liberado · muerte normal";
        if (r.state.equals("LOST")) return "Muerte definitiva · sin carga";
        // Example: a record that is not released, lost or dead, with charged false, reads "Sin
        // carga · reposo: N s", where N comes from rechargeAt.
        return r.state.equals("DEAD") ? "Regreso pendiente: " + RefugeService.seconds(r.readyAt) + " s" : r.charged ? "Una carga disponible" : "Sin carga · reposo: " + RefugeService.seconds(r.rechargeAt) + " s";
    }

    @Override
    public void broadcastChanges() {
        // Example: a rebuild at game time 1000 sets nextRefresh to 1020, so frames before then
        // only sync the existing slots.
        if (owner != null && owner.level().getGameTime() >= nextRefresh) {
            nextRefresh = owner.level().getGameTime() + 20L; refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public void clicked(int index, int button, net.minecraft.world.inventory.ContainerInput input, Player p) {
        // An invalid viewer gets no action and no resync.
        if (!stillValid(p)) return;
        // Only a plain left-click pickup acts. Any other input just resends the full server state,
        // which undoes any item movement the client predicted.
        if (input == net.minecraft.world.inventory.ContainerInput.PICKUP && button == 0) {
            if (index >= 0 && index < pets.size()) {
                selected = pets.get(index).id; confirmRelease = null;
            } else if (selected != null) {
                if (index == 28) RefugeService.attune(owner, home, selected);
                else if (index == 30) RefugeService.recall(owner, home, selected);
                else if (index == 32) {
                    // Release needs a second click within 100 ticks
                    if (selected.equals(confirmRelease) && owner.level().getGameTime() < confirmUntil) {
                        RefugeService.release(owner, home, selected); confirmRelease = null;
                    } else {
                        // Example: a first click at game time 5000 arms release until 5100, so a
                        // second click at 5099 releases and one at 5100 re-arms instead.
                        confirmRelease = selected; confirmUntil = owner.level().getGameTime() + 100L;
                    }
                }
            }
            // The service call may have closed or replaced this menu, so the rebuild and sync run
            // only while it is still the player's open menu.
            if (owner.containerMenu == this) {
                refresh(); broadcastFullState();
            }
            return;
        }
        broadcastFullState();
    }

    @Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player p) {
        // A distance of 64 is the square of 8, measured from the shrine block's centre. The viewer
        // must also be the owner, with the service ready and the access and shrine checks passing.
        return p == owner && RefugeService.ready() && home.distToCenterSqr(owner.position()) <= 64 && PetService.access(owner, home) && RefugeService.shrine(owner.level(), home, owner.getUUID());
    }
}
