/*
 * Server-side 54-slot chest menu that shows one viewer the state of the protected base around a
 * beacon. It turns numbered button clicks into paging, boundary previews, maintenance payments,
 * beacon access and member role edits. refresh() rebuilds every slot from a fresh BasePlatform
 * view: slot 0 holds the summary, slots 1–6 hold up to six people of the current page, slot 7
 * holds page and capability flags, and slot 8 holds any open confirmation. Changes and payments
 * take two steps: a click stores a snapshot, and a click on button 41 within 30 seconds applies it
 * only if nothing in the snapshot has changed. formButtons() lists the same actions, with the same
 * ids, as labelled buttons.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.TroopPlatform;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.territory.BeaconPyramidGeometry;
import dev.braritec.rpg.tutorial.AcademyPractice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/** Chest-style panel for inspecting and administering a protected base. */
public final class BasePanelMenu extends ChestMenu {

    /** A clickable action with its label, description and confirmation binding. */
    public record FormButton(int id, Component label, Component description, String binding) {
        /**
         * Shorter form with an empty binding, used by buttons that need no confirmation token.
         */
        public FormButton(int id, Component label, Component description) { this(id, label, description, ""); }
    }

    /**
     * The only player this panel serves; clicks and validity checks from any other player are
     * refused.
     */
    private final ServerPlayer viewer;
    private final ServerLevel level;
    private final BlockPos beacon;
    /**
     * Owner seen when the panel opened, or null if the beacon was unclaimed then; stillValid
     * compares against it.
     */
    private final UUID identity;
    /**
     * Owner first, then members, then others, sorted by name; six entries make one page.
     */
    private List<UUID> people = List.of();
    /**
     * Zero-based page index, clamped back into range on every refresh.
     */
    private int page;
    /**
     * Game time of the last rebuild, so broadcastChanges can limit rebuilds to one every 20 ticks.
     */
    private long refreshed;

    /**
     * Role change waiting for confirmation; at most one of pending and maintenance is set, because
     * both creation paths clear the other first.
     */
    private Change pending;

    private Maintenance maintenance;

    /**
     * Result of the last action; it stays in the summary's last lore line until another action
     * replaces it.
     */
    private Component feedback = Component.empty();

    private static Component t(String key, Object... arguments) { return BasePanel.text(key, arguments); }

    /**
     * Builds a translatable text whose key sits under the base purpose prefix, separate from the
     * keys t() uses.
     */
    private static Component formText(String key, Object... arguments) { return Component.translatable("purpose.braritec_rpg.base." + key, arguments); }

    /** Lists the actions currently available on this panel as form buttons. */
    public List<FormButton> formButtons() {
        // Rebuilds first so that people, page and the feedback line match what the buttons will
        // act on.
        refresh(); ArrayList<FormButton> result = new ArrayList<>();
        BasePlatform.View v = BasePlatform.at(level, beacon, true);
        boolean known = v != null && v.mask(viewer.getUUID()) != 0;
        boolean admin = known && BaseRoles.has(v.mask(viewer.getUUID()), BaseRoles.ADMIN);
        // Navigation and action buttons are offered only while no confirmation is open.
        if (pending == null && maintenance == null) {
            if (page > 0) result.add(new FormButton(36, formText("previous"), formText("page_help")));
            // A next page exists only if people remain past this page; with 6 people on page 0, 6
            // < 6 is false and no button appears.
            if ((page + 1) * 6 < people.size()) result.add(new FormButton(37, formText("next"), formText("page_help")));
            if (known) result.add(new FormButton(38, formText("boundary"), formText("boundary_help")));
            // Maintenance is offered on an unclaimed beacon, to an administrator, or to anyone
            // once the base has expired.
            if (v == null || admin || v.expires() <= System.currentTimeMillis())
                result.add(new FormButton(39, formText("maintain"), formText("maintain_help", viewer.getMainHandItem().getHoverName(), BasePanel.time(BasePlatform.get().duration(viewer.getMainHandItem())))));
            if (v == null || admin) result.add(new FormButton(40, formText("beacon"), formText("beacon_help")));
        }
        if (pending != null) {
            Change target = pending;
            // The nonce becomes the button's binding, so each new quote carries a fresh token.
            result.add(new FormButton(41, formText("confirm", name(target.target)), formText("change_help", BaseRoles.description(target.before), BaseRoles.description(target.after)), target.nonce.toString()));
            result.add(new FormButton(42, formText("cancel"), formText("cancel_help")));
        }
        if (maintenance != null) {
            // The maintenance quote joins all confirmation lines into one description, one per
            // line.
            MutableComponent quote = Component.empty(); for (Component line : confirmationLines(v)) quote.append(line).append("\n");
            result.add(new FormButton(41, t("confirm_maintenance"), quote, maintenance.nonce.toString()));
            result.add(new FormButton(42, formText("cancel"), formText("cancel_help")));
        }
        // Role buttons exist only on an active base and only for the six people on the shown page.
        if (pending == null && maintenance == null && v != null && v.active()) for (int row=0; row<6 && page*6+row<people.size(); row++) {
            UUID id = people.get(page*6+row); int old = v.mask(id);
            for (int bit=0; bit<4; bit++) {
                // Bits 0–2 toggle BUILD, STORAGE and ADMIN, and bit 3 clears every role; with old
                // = 3 and bit 1, next = 3 ^ 2 = 1.
                int next = bit == 3 ? 0 : old ^ (1 << bit);
                // A change that leaves the mask as it is, such as clearing an empty mask, gets no
                // button.
                if (next == old || !BaseRoles.mayEdit(v.owner(), viewer.getUUID(), v.mask(viewer.getUUID()), id, old, next)) continue;
                // Id 9 + row * 4 + bit matches the decoding in clickMenuButton; the binding
                // records target, old and new mask.
                result.add(new FormButton(9 + row * 4 + bit, formText("role." + bit, name(id)), formText("change_help", BaseRoles.description(old), BaseRoles.description(next)), id + "/" + old + "/" + next));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Opens the panel with a fresh 54-slot container of six rows and records who owned the beacon
     * at that moment.
     */
    public BasePanelMenu(int id, Inventory inventory, ServerPlayer player, BlockPos beacon) {
        super(FunctionMenus.forPlayer("base_panel", inventory.player), id, inventory, new SimpleContainer(54), 6);
        // The position is stored as immutable so later changes to the caller's BlockPos cannot
        // move the panel.
        this.viewer = player; this.level = player.level(); this.beacon = beacon.immutable();
        BasePlatform.View v = BasePlatform.at(level, beacon, true);
        this.identity = v == null ? null : v.owner(); refresh();
    }

    /**
     * Each slot shows a paper item whose custom name is the title and whose lore holds the detail
     * lines.
     */
    private static ItemStack row(Component name, List<? extends Component> lines) {
        ItemStack stack = new ItemStack(Items.PAPER); stack.set(DataComponents.CUSTOM_NAME, name.copy()); stack.set(DataComponents.LORE, new ItemLore(List.copyOf(lines))); return stack;
    }
    private static Component literal(Object value) { return Component.literal(String.valueOf(value)); }
    /**
     * Tries the online player's name first, then the server's name cache, and finally the first 8
     * characters of the UUID.
     */
    private String name(UUID uuid) { ServerPlayer found = level.getServer().getPlayerList().getPlayer(uuid); if (found != null) return found.getGameProfile().name(); return level.getServer().services().nameToIdCache().get(uuid).map(NameAndId::name).orElse(uuid.toString().substring(0, 8)); }

    private List<Component> confirmationLines(BasePlatform.View view) {
        if (maintenance != null) {
            // The quote counts as a claim when the beacon had no owner, or when the base had
            // already expired and the viewer is not its owner.
            Maintenance q = maintenance; boolean claim = q.owner == null || (q.expires <= q.opened && !q.owner.equals(viewer.getUUID()));
            // The 30 in quote_expiry matches the 30-second window that current() enforces.
            return List.of(t("maintenance_cost", q.cost, q.held.getHoverName()), t("maintenance_duration", BasePanel.time(q.duration), BasePanel.time(q.maximum)), t(AcademyPractice.active(viewer) ? "maintenance_practice" : claim ? "maintenance_claim_effect" : "maintenance_renew_effect"), t("maintenance_no_repair"), t("quote_expiry", 30), t("cancel_free"));
        }
        if (pending == null) return List.of();
        // The lines only describe the change; the checks for it happen on confirmation.
        return List.of(t("before", BaseRoles.description(pending.before)), t("after", BaseRoles.description(pending.after)), t("build_help"), t("storage_admin_help"), t("owner_admin_help"), t("quote_expiry", 30));
    }

    private void refresh() {
        // Everything is cleared before the rebuild, so slots that are no longer filled do not keep
        // old items.
        refreshed = level.getGameTime(); getContainer().clearContent();
        BasePlatform.View v = BasePlatform.at(level, beacon, true); boolean known = v != null && v.mask(viewer.getUUID()) != 0;
        // With no known role, mine is 0 and the viewer gets no administrator rights.
        int mine = known ? v.mask(viewer.getUUID()) : 0; boolean admin = BaseRoles.has(mine, BaseRoles.ADMIN);
        ArrayList<Component> lore = new ArrayList<>();
        // Without an observed pyramid area, the stored protection is reported instead of the live mode.
        boolean unobserved = known && v.expires() > System.currentTimeMillis() && BeaconPyramidGeometry.observedArea(level, beacon).isEmpty();
        lore.add(t(v == null ? "unclaimed" : unobserved ? "stored_protection" : v.active() ? "protected" : "inactive"));
        lore.add(v == null ? t("start") : known ? t("bounds", v.minX(), v.maxX(), v.minZ(), v.maxZ()) : t("foreign"));
        lore.add(known ? t("remaining", BasePanel.time(v.expires() - System.currentTimeMillis())) : t("offline_expiry"));
        lore.add(known ? v.siege() : t("siege_rule"));
        int loaded = 0, surplus = 0, used = 0; if (known) {
            // Covers the full build height; max X and Z get +1 because the base bounds include
            // both ends.
            AABB area = new AABB(v.minX(), level.getMinY(), v.minZ(), v.maxX() + 1, level.getMaxY(), v.maxZ() + 1);
            // Counts only living mobs that TroopBudget supports and that are not pets.
            List<PathfinderMob> troops = level.getEntitiesOfClass(PathfinderMob.class, area, mob -> TroopBudget.supported(mob) && mob.isAlive() && !PetService.enabled(mob));
            if (!troops.isEmpty() && TroopPlatform.get() != null) {
                // The first mob found stands for its whole defense group; without a group, every
                // troop found is counted as surplus.
                List<PathfinderMob> group = TroopPlatform.get().defenseGroup(troops.getFirst());
                // select picks the members that fit the budget; the rest are surplus, and used is
                // the total cost of the chosen ones.
                if (group != null) { List<PathfinderMob> chosen = TroopBudget.select(group); loaded = chosen.size(); surplus = group.size() - loaded; used = chosen.stream().mapToInt(TroopBudget::cost).sum(); }
                else surplus = troops.size();
            }
        }
        lore.add(t("loaded_troops", loaded, surplus, used, 24));
        lore.add(t("expiry_effect")); lore.add(known ? t("my_roles", BaseRoles.description(mine)) : t("invitation_help"));
        long held = BasePlatform.get().duration(viewer.getMainHandItem());
        // Shows what the held item would add and the ceiling from BasePlatform.maximum for this
        // viewer.
        lore.add(t("held", held > 0 ? t("material_duration", viewer.getMainHandItem().getHoverName(), BasePanel.time(held)) : t("no_material"), BasePanel.time(BasePlatform.maximum(viewer))));
        lore.add(feedback.getString().isEmpty() ? t("capabilities_help") : feedback);
        getContainer().setItem(0, row(t("summary"), lore));
        // A set removes duplicates; administrators also see every online player, so roles can be
        // granted to people who are not members yet.
        HashSet<UUID> ordered = new HashSet<>(); if (known) { ordered.add(v.owner()); ordered.addAll(v.members().keySet()); if (admin) for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) ordered.add(player.getUUID()); }
        // Order is owner, members, then others, each group by name; without a known base the set
        // is empty, so v is never read here.
        people = ordered.stream().sorted(Comparator.comparing((UUID uuid) -> v.owner().equals(uuid) ? 0 : v.members().containsKey(uuid) ? 1 : 2).thenComparing((Function<UUID, String>) this::name)).toList();
        // Integer division keeps the last page index right: 13 people give (13 - 1) / 6 = 2; with
        // none, (-1) / 6 = 0.
        page = Math.clamp(page, 0, Math.max(0, (people.size() - 1) / 6));
        for (int row=0; row<6 && page * 6 + row < people.size(); row++) {
            // Lore holds the raw mask, the UUID, whether the viewer could edit this person, and
            // the readable roles.
            UUID uuid = people.get(page * 6 + row); int mask = v.mask(uuid); getContainer().setItem(1 + row, row(v.owner().equals(uuid) ? t("owner_name", name(uuid)) : literal(name(uuid)), List.of(literal(mask), literal(uuid), literal(admin && BaseRoles.mayEdit(v.owner(), viewer.getUUID(), mine, uuid, mask, mask)), BaseRoles.description(mask))));
        }
        // Page count rounds up, with at least 1; the flags follow the same conditions formButtons
        // uses for paging, maintenance, activity and beacon access.
        getContainer().setItem(7, row(t("page", page + 1, Math.max(1, (people.size() + 5) / 6)), List.of(literal(page > 0), literal((page + 1) * 6 < people.size()), literal(admin), literal(v != null && v.owner().equals(viewer.getUUID())), literal(v == null || admin || v.expires() <= System.currentTimeMillis()), literal(v != null && v.active()), literal(v == null || admin))));
        if (pending != null || maintenance != null) getContainer().setItem(8, row(maintenance != null ? t("confirm_maintenance") : t("confirm_permissions", name(pending.target)), confirmationLines(v)));
        // Calls the parent method directly, because the override would run refresh again.
        super.broadcastChanges();
    }

    /**
     * Rebuilds at most once every 20 ticks; viewer is null only until the constructor assigns it,
     * and then the parent sync runs alone.
     */
    @Override public void broadcastChanges() { if (viewer != null && level.getGameTime() - refreshed >= 20L) refresh(); else super.broadcastChanges(); }

    /**
     * A quote lasts 30 seconds, and a clock that has gone back before the opening time also ends
     * it.
     */
    private static boolean current(long opened) { long now = System.currentTimeMillis(); return now >= opened && now - opened <= 30_000L; }
    /**
     * Every value captured in the quote must still hold: the same beacon block entity object, game
     * mode, selected slot, held stack, duration, ceiling, cost, owner, expiry, viewer mask and
     * active state.
     */
    private boolean current(Maintenance q, BasePlatform.View view) { return current(q.opened) && level.getBlockEntity(beacon) == q.node && viewer.isCreative() == q.creative && viewer.getInventory().getSelectedSlot() == q.slot && ItemStack.matches(q.held, viewer.getMainHandItem()) && q.duration == BasePlatform.get().duration(viewer.getMainHandItem()) && q.maximum == BasePlatform.maximum(viewer) && q.cost == BasePlatform.maintenanceCost(viewer) && Objects.equals(q.owner, view == null ? null : view.owner()) && q.expires == (view == null ? 0L : view.expires()) && q.mask == (view == null ? 0 : view.mask(viewer.getUUID())) && q.active == (view != null && view.active()); }
    private void clearConfirmation() { pending = null; maintenance = null; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Clicks from anyone but the viewer, or after the panel stopped being valid, are refused.
        if (player != viewer || !stillValid(player)) return false;
        BasePlatform.View v = BasePlatform.at(level, beacon, true);
        // Paging clears any confirmation, because role ids point to positions on the current page.
        if (id == 36) { page--; clearConfirmation(); }
        else if (id == 37) { page++; clearConfirmation(); }
        else if (id == 38) feedback = t(BasePanel.preview(viewer, beacon) ? "boundary_shown" : "boundary_denied");
        else if (id == 39) { clearConfirmation();
            long held = BasePlatform.get().duration(viewer.getMainHandItem());
            if (held <= 0L) feedback = t("material_required");
            else if (v != null && v.expires() > System.currentTimeMillis() && !BaseRoles.has(v.mask(viewer.getUUID()), BaseRoles.ADMIN)) feedback = t("admin_required");
            else { maintenance = new Maintenance(viewer.getMainHandItem().copy(), viewer.getInventory().getSelectedSlot(), viewer.isCreative(), BasePlatform.maintenanceCost(viewer), held, BasePlatform.maximum(viewer), v == null ? null : v.owner(), v == null ? 0L : v.expires(), v == null ? 0 : v.mask(viewer.getUUID()), v != null && v.active(), level.getBlockEntity(beacon), System.currentTimeMillis(), UUID.randomUUID()); feedback = t("review_quote"); }
        }
        else if (id == 40) { clearConfirmation(); if (v == null || BaseRoles.has(v.mask(viewer.getUUID()), BaseRoles.ADMIN)) { BlockEntity node = level.getBlockEntity(beacon); if (node instanceof MenuProvider provider) viewer.openMenu(provider); } return true; }
        else if (id == 41) { Maintenance payment = maintenance; Change proposed = pending; clearConfirmation(); if (payment != null) feedback = current(payment, v) ? BasePlatform.maintain(viewer, beacon) : t("changed"); else if (proposed != null) { boolean done = current(proposed.opened) && level.getBlockEntity(beacon) == proposed.node && v != null && v.active() && v.expires() == proposed.expires && BasePlatform.edit(viewer, beacon, proposed.target, proposed.before, proposed.after); feedback = t(done ? "permissions_saved" : "changed"); } }
        else if (id == 42) { clearConfirmation(); feedback = t("cancel_free"); }
        else if (id >= 9 && id < 33 && v != null && v.active()) { clearConfirmation();
            // Ids 9–32 decode to row (id - 9) / 4 and bit (id - 9) % 4; id 22 gives row 3, bit 1,
            // and a row past the list is refused.
            int target = page * 6 + (id - 9) / 4, bit = (id - 9) % 4; if (target >= people.size()) return false;
            UUID uuid = people.get(target); int old = v.mask(uuid), next = bit == 3 ? 0 : old ^ (1 << bit);
            if (!BaseRoles.mayEdit(v.owner(), viewer.getUUID(), v.mask(viewer.getUUID()), uuid, old, next)) feedback = t("owner_admin_help");
            else if (next > 0 && CityProtection.resident(level.getServer(), uuid)) feedback = t("pve_denied");
            else { pending = new Change(uuid, old, next, level.getBlockEntity(beacon), v.expires(), System.currentTimeMillis(), UUID.randomUUID()); feedback = t("review_quote"); }
        } else return false;
        // Every handled action ends with a rebuild and a full resend to the client.
        refresh(); broadcastFullState(); return true;
    }
    /**
     * Slot clicks never move items; the full state is sent again instead, so the client shows the
     * server's contents.
     */
    @Override public void clicked(int slot, int button, ContainerInput input, Player player) { broadcastFullState(); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * If the panel opened on an unclaimed beacon, it stays valid only while the beacon is still
     * unclaimed or owned by the viewer; otherwise the owner must not change.
     */
    @Override public boolean stillValid(Player player) { if (player != viewer || player.level() != level || !BasePanel.nearby(viewer, beacon)) return false; BasePlatform.View v = BasePlatform.at(level, beacon, true); return identity == null ? v == null || v.owner().equals(viewer.getUUID()) : v != null && v.owner().equals(identity); }

    /**
     * Snapshot of a proposed role change; node is the block entity object, compared by identity on
     * confirmation.
     */
    private record Change(UUID target, int before, int after, Object node, long expires, long opened, UUID nonce) { }
    /**
     * Snapshot of everything a maintenance payment depends on, compared field by field by
     * current() before payment.
     */
    private record Maintenance(ItemStack held, int slot, boolean creative, int cost, long duration, long maximum, UUID owner, long expires, int mask, boolean active, Object node, long opened, UUID nonce) { }
}
