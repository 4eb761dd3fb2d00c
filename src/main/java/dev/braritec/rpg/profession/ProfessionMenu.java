/*
 * Draws and handles a six-row chest menu whose 54 slots hold only display icons. refresh clears
 * the container and rebuilds every icon from ProfessionWork data, config and the menu's own
 * selection state. clicked updates that state and then redraws and resyncs the client.
 * broadcastChanges polls at most every 20 game ticks and redraws when the data revision or the
 * displayed wait minute has changed. An action first becomes either a pinning Request or a staged
 * Runnable from prepare, and it runs only from CONFIRM.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Chest menu for the profession table and the player's profession catalogue.
 * It shows the active professions, the searchable catalogue and the actions
 * for the selected profession; changes are applied only after confirmation.
 */
public final class ProfessionMenu extends ChestMenu {
    /**
     * Slot layout: 0 to 4 active professions, 5 help, 6 wait, 8 done, 9 onward the filtered
     * catalogue, 41 to 44 selection details, 45 to 47 services and 48 to 53 controls.
     */
    private static final int ACTIVE_START = 0;
    private static final int HELP = 5;
    private static final int WAIT = 6;
    private static final int DONE = 8;
    private static final int SERVICE_START = 45;
    private static final int JOB = 44;
    private static final int FLOW_SPECIFIC = 41;
    private static final int PAUSE_TOGGLE = 48;
    private static final int RESERVE_TOGGLE = 49;
    private static final int RELEASE = 50;
    private static final int PIN = 51;
    private static final int CANCEL = 52;
    private static final int CONFIRM = 53;
    private static final int CATALOG_START = 9;

    private final ServerPlayer owner;
    private final BlockPos table;
    private final String query;
    /**
     * Selection and pending state changed by clicked. replacement holds the serialized name of a
     * fixed active profession for pinning, previewSelection is the predicted data shown in the
     * confirm lore, and request and confirmation are the two kinds of pending action.
     */
    private Profession selected;
    private String replacement;
    private ProfessionMasteryData previewSelection;
    private ProfessionPinning.Request request;
    private Runnable confirmation;
    private long confirmationRevision;
    private long confirmationExpires;
    /**
     * nextRefresh is a game-time tick. seenRevision and seenWait record what refresh last drew, so
     * broadcastChanges can tell when a redraw is needed.
     */
    private long nextRefresh;
    private long seenRevision = -1L;
    private long seenWait = -1L;
    /**
     * Maps a slot to the profession drawn there. refresh rebuilds it and clicked reads it, so it
     * always matches the current filter.
     */
    private final Map<Integer, Profession> catalogue = new HashMap<>();

    private ProfessionMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos table, Profession initial, String query) {
        super(FunctionMenus.forPlayer("profession", inventory.player), id, inventory, new SimpleContainer(54), 6);
        this.owner = owner;
        // immutable() takes a fixed copy, so a mutable position passed in cannot move the table
        // later.
        this.table = table == null ? null : table.immutable();
        this.selected = initial;
        // The query is cut to 128 characters before folding. Folding it the same way as the
        // catalogue text means "Éclair" matches "eclair".
        this.query = query == null ? "" : fold(query.substring(0, Math.min(128, query.length())));
        // The constructor fills the slots before the menu is first sent to the player.
        refresh();
    }

    public static void open(ServerPlayer player, BlockPos table, Profession initial, String query) {
        // Returns silently when ProfessionWork is not ready, or when a table is given but is not
        // valid for this player. A null table opens catalogue mode.
        if (!ProfessionWork.ready() || table != null && !ProfessionPinning.valid(player, table)) return;
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new ProfessionMenu(id, inventory, player, table, initial, query),
                text(table == null ? "catalogue" : "table_title")));
    }

    public static Component text(String key, Object... args) {
        // All keys share one prefix; for example, text("help") resolves to
        // "profession.braritec_rpg.help".
        return Component.translatable("profession.braritec_rpg." + key, args);
    }

    private static String fold(String value) {
        // NFD splits each accented letter into a base letter and a combining mark, \p{M} removes
        // the marks, and lowercasing uses Locale.ROOT so the result does not depend on the
        // server's locale.
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private void icon(int slot, Item item, Component title, Component... lines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, title.copy().withStyle((UnaryOperator<Style>) style -> style.withItalic(false)));
        ArrayList<Component> wrapped = new ArrayList<>();
        for (Component line : lines) {
            String plain = LibraryDocuments.plain(owner, line);
            for (String block : plain.split("\n")) {
                // Wrap lore lines at 42 characters, preferring a space after the 12th character.
                String rest = block; int cut;
                // Example: for a 50-character block whose last space at or before index 42 is at
                // index 30, the first line is 30 characters and the remaining 20, without the
                // leading space, become the next line. If no space is found, lastIndexOf returns
                // -1, which is below 12, so the block is hard-cut at 42.
                while (rest.length() > 42) {
                    cut = rest.lastIndexOf(' ', 42);
                    if (cut < 12) cut = 42;
                    wrapped.add(Component.literal(rest.substring(0, cut)));
                    rest = rest.substring(cut).stripLeading();
                }
                wrapped.add(Component.literal(rest));
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(wrapped));

        // Every icon in this menu carries this boolean in its custom data.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_profession_control", true));
        getContainer().setItem(slot, stack);
    }

    private void refresh() {
        // Clearing both the container and the slot map first means icons and catalogue entries
        // left from an earlier query or selection cannot linger.
        getContainer().clearContent();
        catalogue.clear();
        ProfessionMasteryData data = ProfessionWork.data(owner);
        ProfessionConfig.Settings config = ProfessionConfig.get(owner.level().getServer());

        List<Profession> active = data.activeProfessions();
        for (int i = 0; i < active.size(); i++) {
            Profession trade = active.get(i);
            icon(ACTIVE_START + i, ProfessionTable.icon(trade), Component.translatable(trade.translationKey()),
                    text("level", data.learnedLevel(trade), data.experience(trade)),
                    text("state." + ProfessionWork.status(data, trade)),
                    text(data.paused(trade) ? "learning_paused" : "learning_on"),
                    text("slot_help"));
        }
        icon(HELP, ProfessionTable.status("automatic"), text("help"), text("selection_help"), text("pause_help"), text("search_help"));

        // Remaining time from the pin_wait_until epoch-millisecond value, clamped at zero once the
        // wait has passed.
        long waitMillis = Math.max(0L, ProfessionWork.activity(owner).getLongOr("pin_wait_until", 0L) - System.currentTimeMillis());
        // Rounds up to whole minutes: 61,000 ms shows 2, and 0 ms shows 0.
        icon(WAIT, Items.CLOCK, text("wait_title"), text("wait", (waitMillis + 59_999L) / 60_000L),
                text("slots", active.size(), config.slots(), data.pins().size()));
        icon(DONE, Items.BARRIER, Component.translatable("gui.done"));

        int slot = CATALOG_START;
        for (Profession trade : Profession.values()) {
            // Combines the serialized name with the player's translated display name and folds it
            // like the query, so either form matches.
            String searchable = fold(trade.getSerializedName() + " " + LibraryDocuments.plain(owner, Component.translatable(trade.translationKey())));
            // An empty query lists every profession.
            if (!query.isEmpty() && !searchable.contains(query)) continue;
            catalogue.put(slot, trade);
            icon(slot++, ProfessionTable.icon(trade), Component.translatable(trade.translationKey()),
                    text("level", data.learnedLevel(trade), data.experience(trade)),
                    text("state." + ProfessionWork.status(data, trade)),
                    Component.translatable(trade.benefitTranslationKey()),
                    text("actions." + trade.getSerializedName()),
                    text(data.paused(trade) ? "learning_paused" : "learning_on"));
        }

        // Only these five professions get a flow icon at slot 41. For any other selection the slot
        // stays empty, and the FLOW_SPECIFIC case in clicked does nothing.
        if (selected == Profession.SCRIBING) icon(FLOW_SPECIFIC, Items.WRITABLE_BOOK,
                text("report_start"), text("report_need"));
        if (selected == Profession.SETTLEMENT_MANAGEMENT) icon(FLOW_SPECIFIC, Items.COBBLESTONE,
                text("community_repair"), text("community_repair_help"));
        if (selected == Profession.TAMING)
            icon(FLOW_SPECIFIC, Items.BONE, text("training_start"), text("training_pet"));
        if (selected == Profession.AVIATION)
            icon(FLOW_SPECIFIC, Items.COMPASS, text("flight_start"), text("flight_target"));
        if (selected == Profession.LOGISTICS)
            icon(FLOW_SPECIFIC, Items.PAPER, text("manifest_start"), text("manifest_need"));

        // Slots 42 and 44 to 51 are drawn only while a profession is selected.
        if (selected != null) {
            icon(42, ProfessionTable.icon(selected), Component.translatable(selected.translationKey()),
                    text("level", data.learnedLevel(selected), data.experience(selected)),
                    Component.translatable(selected.benefitTranslationKey()),
                    ProfessionBenefits.description(owner, selected),
                    text("actions." + selected.getSerializedName()),
                    text("state." + ProfessionWork.status(data, selected)));
            List<ProfessionServices.Service> services = ProfessionServices.forTrade(selected);
            // Exactly three service icons are always drawn, so forTrade must return at least three
            // services for every profession that can be selected.
            for (int i = 0; i < 3; i++) {
                ProfessionServices.Service service = services.get(i);
                icon(SERVICE_START + i, service.icon(), text("service." + service.id()),
                        ProfessionServices.description(owner, service),
                        text("requires_level", service.level()),
                        text(ProfessionWork.level(owner, selected) >= service.level()
                                ? "service_available" : "service_locked"));
            }
            icon(JOB, Items.EMERALD, text("job"), ProfessionJobs.description(owner, selected));
            icon(PAUSE_TOGGLE, ProfessionTable.status("paused"), text(data.paused(selected) ? "resume" : "pause"), text("pause_help"));
            icon(RESERVE_TOGGLE, ProfessionTable.status("reserved"), text(data.reserved(selected) ? "unreserve" : "reserve"), text("reserve_help"));
            icon(RELEASE, ProfessionTable.status("lock"), text("release"), text("release_help"));
            // The replacement line shows "none", the raw id when the id is not a known profession,
            // or the translated profession name.
            icon(PIN, ProfessionTable.status("lock"), text("pin"), text(table == null ? "table_required" : "pin_help"),
                    text("replacement", replacement == null ? Component.translatable("profession.braritec_rpg.none")
                            : Profession.byId(replacement) == null ? Component.literal(replacement)
                            : Component.translatable(Profession.byId(replacement).translationKey())));
        }

        // A pending pin request shows its cost at slot 43 using the payment item from the
        // registry. It also shows the resulting ranking over the configured slot count, giving
        // each entry's name or raw id.
        if (request != null) {
            Item material = BuiltInRegistries.ITEM.getValue(Identifier.parse(request.payment().item()));
            icon(43, material, text("final_cost", request.cost(), material.getDefaultInstance().getHoverName()),
                    text("preview", Component.translatable(request.trade().translationKey())),
                    text("preview_slots", String.join(", ", data.pin(request.trade(), request.replace(), config.pins())
                            .ranking(config.slots()).stream().map(id -> Profession.byId(id) == null ? id
                            : LibraryDocuments.plain(owner, Component.translatable(Profession.byId(id).translationKey()))).toList())));
            icon(CONFIRM, Items.DYE.pick(DyeColor.LIME), text("confirm"),
                    text("confirm_cost", request.cost(), material.getDefaultInstance().getHoverName()),
                    selectionChanges(data, data.pin(request.trade(), request.replace(), config.pins())));
        } else if (confirmation != null) {
            icon(CONFIRM, Items.DYE.pick(DyeColor.LIME), text("confirm"), text("confirm_operation"),
                    previewSelection == null ? text("selection_help") : selectionChanges(data, previewSelection));
        }
        // Cancel appears only while something is pending.
        if (request != null || confirmation != null)
            icon(CANCEL, Items.DYE.pick(DyeColor.RED), Component.translatable("gui.cancel"));

        // seenWait stores the floored minute count, matching how broadcastChanges computes it,
        // even though the icon displays the rounded-up value.
        this.seenRevision = data.revision();
        this.seenWait = waitMillis / 60_000L;
        // Calling super pushes the icons without going back through this class's polling check.
        super.broadcastChanges();
    }

    /**
     * Lists only professions whose active state differs between before and after. The bonus base
     * comes from config, defaulting to 500 for TRADING and SETTLEMENT_MANAGEMENT and 1000
     * otherwise. The level is taken from after when a profession enters and from before when it
     * leaves. finalPercent = base * level / 50 uses integer division; for example, base 1000 at
     * level 25 gives 500.
     */
    private Component selectionChanges(ProfessionMasteryData before, ProfessionMasteryData after) {
        MutableComponent output = Component.empty();
        ProfessionConfig.Settings config = ProfessionConfig.get(owner.level().getServer());
        for (Profession trade : Profession.values()) {
            if (before.active(trade) == after.active(trade)) continue;
            int base = config.bonus().getOrDefault(trade.getSerializedName(),
                    trade == Profession.TRADING || trade == Profession.SETTLEMENT_MANAGEMENT ? 500 : 1000);
            int level = after.active(trade) ? after.learnedLevel(trade) : before.learnedLevel(trade);
            int finalPercent = base * level / 50;
            output.append(text(after.active(trade) ? "preview_enters" : "preview_leaves",
                    Component.translatable(trade.translationKey()), Component.translatable(trade.benefitTranslationKey()),
                    ProfessionBenefits.description(owner, trade, finalPercent))).append("\n");
        }
        if (selected != null) output.append(text(after.paused(selected) ? "learning_paused" : "learning_on")).append("\n");
        return output.append(text("preview_learning_continues"));
    }

    /**
     * Stages a runnable and clears previewSelection and request, so only one kind of action is
     * ever pending. Callers that want a preview must set previewSelection after calling this.
     */
    private void prepare(Runnable action) {
        previewSelection = null;
        request = null;
        confirmation = action;
        confirmationRevision = ProfessionWork.data(owner).revision();
        // The revision and the 30-second deadline are checked again when CONFIRM is clicked.
        confirmationExpires = System.currentTimeMillis() + 30_000L;
    }

    @Override
    public void broadcastChanges() {
        // The null check guards against calls made before the constructor has set owner. Polling
        // runs at most once per 20 game ticks and redraws only when the revision or the minute
        // count has changed.
        if (owner != null && owner.level().getGameTime() >= nextRefresh) {
            nextRefresh = owner.level().getGameTime() + 20L;
            long wait = Math.max(0L, ProfessionWork.activity(owner).getLongOr("pin_wait_until", 0L)
                    - System.currentTimeMillis()) / 60_000L;
            if (ProfessionWork.data(owner).revision() != seenRevision || wait != seenWait) refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the owner may use the menu, and only while alive. In table mode the table must
        // still be valid for that owner.
        return player == owner && owner.isAlive()
                && (table == null || ProfessionPinning.valid(owner, table));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returns EMPTY, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Only plain left-button pickup clicks are handled; anything else returns without a
        // redraw.
        if (!stillValid(player) || type != ContainerInput.PICKUP || button != 0) return;
        if (slot == DONE) {
            owner.closeContainer();
            return;
        }
        if (slot == HELP) {
            owner.sendSystemMessage(text("selection_help"));
            owner.sendSystemMessage(text("pause_help"));
            return;
        } else if (slot >= ACTIVE_START && slot < ACTIVE_START + 5) {
            List<Profession> active = ProfessionWork.data(owner).activeProfessions();
            if (slot - ACTIVE_START < active.size() && ProfessionWork.data(owner).fixed(active.get(slot - ACTIVE_START))) {
                replacement = active.get(slot - ACTIVE_START).getSerializedName();
                request = null;
                confirmation = null;
                previewSelection = null;
            }
        } else if (catalogue.containsKey(slot)) {
            // Choosing a new profession resets the replacement and anything pending, so a preview
            // cannot carry over to another trade.
            selected = catalogue.get(slot);
            replacement = null;
            request = null;
            confirmation = null;
            previewSelection = null;
        } else if (slot == CANCEL) {
            request = null;
            confirmation = null;
            previewSelection = null;
        } else if (slot == CONFIRM) {
            // Pending state is copied and cleared before acting, so the action runs at most once.
            // A Request is confirmed without the expiry or revision checks. A runnable needs the
            // 30-second window, an unchanged revision and ProfessionWork.safe. In every other
            // case, including nothing pending, the player is told "expired".
            ProfessionPinning.Request active = request;
            Runnable action = confirmation;
            request = null;
            confirmation = null;
            previewSelection = null;
            if (active != null) ProfessionPinning.confirm(owner, active);
            else if (action != null && System.currentTimeMillis() <= confirmationExpires
                    && ProfessionWork.data(owner).revision() == confirmationRevision && ProfessionWork.safe(owner)) action.run();
            else ProfessionWork.tell(owner, "expired");
        } else if (selected != null) {
            Profession trade = selected;
            switch (slot) {
                case FLOW_SPECIFIC -> {
                    if (trade == Profession.SCRIBING) prepare(() -> ProfessionFieldReport.write(owner));
                    else if (trade == Profession.SETTLEMENT_MANAGEMENT) prepare(() -> ProfessionCommunityRepair.perform(owner));
                    else if (trade == Profession.LOGISTICS) prepare(() -> ProfessionRuntime.manifest(owner));
                    else if (trade == Profession.TAMING) prepare(() -> ProfessionTraining.start(owner));
                    else if (trade == Profession.AVIATION) prepare(() -> ProfessionFlight.start(owner));
                }
                case JOB -> prepare(() -> ProfessionJobs.claim(owner, trade));
                case SERVICE_START, SERVICE_START + 1, SERVICE_START + 2 -> {
                    // Maps slots 45 to 47 to service indexes 0 to 2.
                    ProfessionServices.Service service = ProfessionServices.forTrade(trade).get(slot - SERVICE_START);
                    prepare(() -> ProfessionServices.perform(owner, service));
                }
                case PAUSE_TOGGLE -> {
                    // The runnable reads the paused state again when it runs, while the preview on
                    // the next line uses the state at the time of the click.
                    prepare(() -> ProfessionWork.control(owner, trade.getSerializedName(), ProfessionWork.data(owner).paused(trade) ? "reanudar" : "pausar", true));
                    // The preview must be assigned after prepare, because prepare resets it to
                    // null.
                    previewSelection = ProfessionWork.data(owner).pause(trade, !ProfessionWork.data(owner).paused(trade));
                }
                case RESERVE_TOGGLE -> {
                    prepare(() -> ProfessionWork.control(owner, trade.getSerializedName(), ProfessionWork.data(owner).reserved(trade) ? "activar" : "reservar", true));
                    previewSelection = ProfessionWork.data(owner).reserve(trade, !ProfessionWork.data(owner).reserved(trade));
                }
                case RELEASE -> {
                    prepare(() -> ProfessionWork.control(owner, trade.getSerializedName(), "liberar", true));
                    // The release preview is settled against the configured slot count, so it
                    // shows the arrangement that would follow.
                    previewSelection = ProfessionWork.data(owner).release(trade)
                            .settle(ProfessionConfig.get(owner.level().getServer()).slots());
                }
                case PIN -> {
                    confirmation = null;
                    // Any staged runnable is dropped in favour of a pin request. Without a table
                    // no request is made and the player is told instead.
                    request = table == null ? null : ProfessionPinning.preview(owner, table, trade, replacement);
                    if (table == null) ProfessionWork.tell(owner, "table_required");
                }
                default -> { }
            }
        }
        // Every handled click redraws, and broadcastFullState resends all slots and the carried
        // item, so the client matches the server's icons.
        refresh();
        this.broadcastFullState();
    }
}
