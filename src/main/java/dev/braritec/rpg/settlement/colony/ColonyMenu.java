/*
 * Builds a 54-slot chest screen that shows a colony's state as labelled display items and turns
 * slot clicks into colony actions, either for a whole town or for one resident villager. refresh
 * rewrites every slot from ColonyState for the current tab and page. clicked changes the tab, the
 * page or a pending request and then calls refresh again, and broadcastChanges also calls refresh
 * on a timer. Actions with consequences take two steps: a click stores a prefixed request string
 * in pending with a deadline, and slot 52 confirms it. Form clients drive the same menu through
 * formTransport, formActions and formAction, so both paths share one click handler.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.ailment.Ailments;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.ferment.FermentCatalog;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.mastery.MasterRules;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.origin.OriginService;
import dev.braritec.rpg.industry.siege.BallistaRuntime;
import dev.braritec.rpg.industry.siege.catapult.CatapultRuntime;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;
import dev.braritec.rpg.industry.turret.TurretRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.utility.UtilityMenu;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionMenu;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.settlement.CivicBuildings;
import dev.braritec.rpg.settlement.CivicCommands;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicRole;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.faction.FactionAffiliation;
import dev.braritec.rpg.settlement.faction.FactionForms;
import dev.braritec.rpg.settlement.faction.FactionService;
import dev.braritec.rpg.settlement.faction.NpcFaction;
import dev.braritec.rpg.settlement.justice.JusticeService;
import dev.braritec.rpg.tutorial.ContextTutorial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** Server-authoritative tabbed registry used by both chest and form clients. */
public final class ColonyMenu extends ChestMenu {
    /**
     * The player this menu was built for. stillValid rejects any other player, and all state reads
     * go through this player's level and server.
     */
    private final ServerPlayer owner;
    /**
     * Key of the colony in ColonyState and CivicState, passed unchanged to every runtime helper.
     */
    private final String town;
    /**
     * UUID of the focused villager, or null when the menu covers the whole town. It also decides
     * which distance check stillValid applies and whether tab 1 lists residents or shows one of
     * them.
     */
    private final UUID person;
    /**
     * tab picks the view that refresh draws: 0 overview, 1 residents, 2 live jobs, 3 stock
     * targets, 4 permissions, 5 campaign, 6 masters, 7 vocation choice, 8 artillery, 9 preparation
     * stock. Only tabs 0–5 have buttons. page indexes pages of eight entries and is reset to 0 on
     * every tab change.
     */
    private int tab, page;
    /**
     * Clock value after which broadcastChanges may refresh again.
     */
    private long next;
    /**
     * Request waiting for confirmation on slot 52, written as a keyword or as "prefix/argument".
     * Empty means nothing is pending.
     */
    private String pending = "";
    /**
     * Deadline on the ColonyRuntime.now clock. refresh drops a request once this passes, and
     * clicked ignores slot 52 after it.
     */
    private long pendingUntil;
    /**
     * Charter hash taken when a priority or activity request is queued. Confirmation is refused if
     * the charter's hash differs by then.
     */
    private int pendingCharterHash;
    /**
     * Resident UUIDs on the current page of the tab 1 list, in slot order from 9. A click can then
     * be mapped back to the villager that was drawn in that slot.
     */
    private List<UUID> shown = List.of();
    /**
     * Quotes fetched when an action is queued. On confirmation the stored quote is handed back to
     * its service and cleared, while pending only carries the nonce for display and routing.
     */
    private MasterCommissions.Quote masterQuote;
    private MasterArtillery.Quote artillerQuote;
    private MasterTrials.Quote trialQuote;
    /**
     * Starts in SALE and is switched by artillery slots 18–20.
     */
    private MasterArtillery.Mode artilleryMode = MasterArtillery.Mode.SALE;
    /**
     * formOnly marks a menu driven by a form client. formDispatch is true only while formAction is
     * forwarding a click, which lets clicked tell forwarded clicks from raw ones.
     */
    private boolean formOnly, formDispatch;

    /**
     * Snapshot of the navigation state a form client needs to render the current view.
     */
    public record FormContext(String town, UUID resident, int tab, int page, String pending,
                              long until, List<UUID> shown) {
        /**
         * List.copyOf gives the record its own unmodifiable list, so later reassignments of the
         * menu's shown field do not reach a context already handed out.
         */
        public FormContext { shown = List.copyOf(shown); }
    }

    public ServerPlayer formOwner() { return owner; }
    public FormContext formContext() {
        return new FormContext(town, person, tab, page, pending, pendingUntil, shown);
    }
    /**
     * After this call, clicked ignores raw container clicks and only formAction can drive the
     * menu.
     */
    public void formTransport() { formOnly = true; }
    public void refreshForm() { refresh(); }

    /**
     * Forwards a form button as a left-click pickup, but only while this menu is still the owner's
     * open container and still valid. The finally block resets formDispatch even if the handler
     * throws, so a later raw click is not taken for a forwarded one.
     */
    public void formAction(int slot) {
        if (formOnly && owner.containerMenu == this && stillValid(owner)) {
            formDispatch = true;
            try { clicked(slot, 0, ContainerInput.PICKUP, owner); }
            finally { formDispatch = false; }
        }
    }

    /**
     * Lists the slots a form client may offer as buttons. Tab buttons 1–6 and footer slots 45–53
     * are always listed, plus the slots each tab handles in clicked, with manager-only ranges
     * added only for managers. Slots that are empty after the last refresh are then removed, so
     * the set follows what was actually drawn. For example, on tab 0 a non-manager never gets 18,
     * because refresh leaves that slot empty for them.
     */
    public Set<Integer> formActions() {
        LinkedHashSet<Integer> actions = new LinkedHashSet<>();
        for (int n = 1; n <= 6; n++) actions.add(n);
        for (int n = 45; n <= 53; n++) actions.add(n);
        if (tab == 0) actions.addAll(List.of(9, 10, 11, 18, 19, 20));
        else if (tab == 1 && person == null) {
            // Offers only as many slots as there are residents on the current page, matching the
            // indexes into shown.
            for (int n = 9; n < 9 + shown.size(); n++) actions.add(n);
        } else if (tab == 1) {
            actions.addAll(List.of(18, 19, 20, 21, 22, 23));
            if (ColonyRuntime.mayManage(owner, town)) {
                for (int n = 27; n < 27 + CivicRole.values().length; n++) actions.add(n);
            }
        } else if (tab == 4 && ColonyRuntime.mayManage(owner, town)) {
            for (int n = 18; n <= 31; n++) actions.add(n);
        }
        else if (tab == 5) actions.addAll(List.of(18, 19, 20, 21, 27, 28, 29, 30));
        else if (tab == 6) actions.addAll(List.of(9, 10, 11, 20, 21, 22, 23, 24, 25, 26,
                27, 28, 29));
        else if (tab == 9 && ColonyRuntime.mayManage(owner, town)) {
            for (int n = 9; n <= 14; n++) actions.add(n);
        } else if (tab == 7 && ColonyRuntime.mayManage(owner, town)) {
            for (int n = 9; n <= 16; n++) actions.add(n);
        }
        else if (tab == 8) {
            for (int n = 9; n <= 16; n++) actions.add(n);
            actions.addAll(List.of(18, 19, 20, 21));
        }
        // Reads the container as the last refresh left it, so formActions must be called after a
        // refresh.
        actions.removeIf(slot -> getContainer().getItem(slot).isEmpty());
        // Returns an unmodifiable copy. Set.copyOf does not keep insertion order, so callers
        // cannot rely on the order the LinkedHashSet had.
        return Set.copyOf(actions);
    }

    /**
     * Opening with a villager starts on the resident tab, and opening without one starts on the
     * overview. The first refresh runs here, so the container is filled before the menu is sent.
     */
    public ColonyMenu(int id, Inventory inv, ServerPlayer p, String key, Villager v) {
        // Six rows of nine slots: 0 is the header, 1–6 are tab buttons, 9–44 hold tab content and
        // 45–53 hold the footer controls.
        super(FunctionMenus.forPlayer("colony", p), id, inv, new SimpleContainer(54), 6);
        owner = p;
        town = key;
        person = v == null ? null : v.getUUID();
        tab = v == null ? 0 : 1;
        refresh();
    }

    /**
     * Players flagged by FunctionMenus.bridged get the form version instead. Everyone else gets a
     * vanilla chest screen whose title depends on whether a villager was given.
     */
    public static void open(ServerPlayer p, String key, Villager v) {
        if (FunctionMenus.bridged(p)) {
            ColonyForms.open(p, key, v);
            return;
        }
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> new ColonyMenu(id, inv, p, key, v),
                ColonyRuntime.text(v == null ? "title" : "resident_title")));
    }

    /**
     * Switches straight to the masters tab and discards any pending request.
     */
    public void masters() {
        tab = 6;
        page = 0;
        pending = "";
        refresh();
    }

    /**
     * Routes the same way as open, but the chest menu is moved to the masters tab before openMenu
     * receives it, so the first screen sent already shows that tab.
     */
    public static void openMasters(ServerPlayer p, String key, Villager v) {
        if (FunctionMenus.bridged(p)) {
            ColonyForms.openMasters(p, key, v);
            return;
        }
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> {
            ColonyMenu menu = new ColonyMenu(id, inv, p, key, v);
            menu.masters();
            return menu;
        }, MasterVocations.text("title")));
    }

    /**
     * Writes one display item into slot n. The item supplies the icon, name becomes the custom
     * name and each detail becomes a lore line. Italics are turned off because Minecraft draws
     * custom names and lore in italics by default. An item already in the slot is replaced, so a
     * later call for the same slot wins.
     */
    private void row(int n, Item item, Component name, Component... details) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(s -> s.withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(details)
                .map(s -> s.copy().withStyle(st -> st.withItalic(false))).map(s -> (Component) s).toList()));
        getContainer().setItem(n, stack);
    }

    private Component tx(String id, Object... args) { return ColonyRuntime.text(id, args); }

    /**
     * Turns the town's brewing_blocked string into a status line. Empty means ready, and two known
     * keywords have fixed texts. Any other value is treated as the recipe id of the missing
     * ingredient and shown with brewing_missing_count. A null town reads as not authorized.
     */
    private Component brewingStatus(ColonyTown t) {
        if (t == null) return tx("not_authorized");
        String reason = t.string("brewing_blocked");
        return reason.isEmpty() ? TurretRuntime.text("brew_ready")
                : reason.equals("mixed_batch") ? TurretRuntime.text("brew_mixed")
                : reason.equals("recipe_changed") ? TurretRuntime.text("brew_recipe")
                : TurretRuntime.text("brew_missing", t.number("brewing_missing_count"),
                new ItemStack(ColonyRecipes.resolve(reason)).getHoverName());
    }

    /**
     * Looks the colony up afresh on every call. Callers handle a null result, which the menu
     * treats as a colony without authorization.
     */
    private ColonyTown data() { return ColonyState.get(owner.level().getServer()).town(town); }

    /**
     * Resolves the focused villager through the level each time. It returns null when no person is
     * set or the UUID does not resolve to a villager, so callers must check before using it.
     */
    private Villager resident() {
        return person == null ? null : owner.level().getEntity(person) instanceof Villager v ? v : null;
    }

    /**
     * Rebuilds the whole container from current state: the header in slot 0, the tab buttons, the
     * current tab's rows, then the footer controls. Everything is cleared first, so slots from a
     * previous tab or page never linger. This is where all slots are drawn, so a click handler
     * only needs to change tab, page or pending and then call this method.
     */
    private void refresh() {
        // Drops an expired request before drawing, so the confirm button disappears once the
        // deadline passes.
        if (!pending.isEmpty() && pendingUntil < ColonyRuntime.now(owner.level())) pending = "";
        getContainer().clearContent();
        ColonyTown t = data();
        ColonyConfig cfg = ColonyConfig.get(owner.level().getServer());
        // The resident list feeds both the population line and the paging of tab 1.
        List<Villager> people = t == null ? List.of() : ColonyRuntime.residents(owner.level(), t);
        row(0, Items.BELL, tx("title"),
                ColonyCommit.ledgerBlocked(t) ? tx("blocked.ledger_behind_chunks")
                        : tx(t != null && t.charter.enabled() ? "autonomous" : "not_authorized").copy()
                        .append(t != null && t.charter.enabled() ? Component.empty()
                                .append("\n").append(ActionStatus.text("council_intervention")).append("\n")
                                .append(ColonyStatus.group(owner, t, true)) : Component.empty()),
                tx("population", people.size(), cfg.residentsPerColony()),
                ColonyCommit.ledgerBlocked(t) ? tx("recovery_ledger_help")
                        : tx("absence", cfg.abstractCatchupTicks() / 20, cfg.abstractBatches()),
                ColonyCommit.notice(owner.level().getServer(), town));
        // Tab buttons fill slots 1–6 and stand for tabs 0–5; clicked turns slot s into tab s - 1.
        for (int n = 0; n < 6; n++) row(1 + n, Items.PAPER, tx("tab." + n));

        if (tab == 0) {
            // Counts bread, cooked cod and cooked salmon one for one, and flatbread divided by
            // three with integer division. For 2 bread, 1 cod and 7 flatbread this gives 2 + 1 + 2
            // = 5.
            row(9, Items.BREAD, tx("supplies"), tx("food_count",
                            t == null ? 0 : t.count(Items.BREAD) + t.count(Items.COOKED_COD)
                                    + t.count(Items.COOKED_SALMON)
                                    + t.count(MillCatalog.item("hearth_flatbread")) / 3), tx("food_help"),
                    ColonyMedicine.diagnostic(t));
            row(10, Items.CRAFTING_TABLE, tx("projects"), t != null && !t.string("project_kind").isEmpty()
                    ? tx("project", tx("project_kind." + t.string("project_kind")), t.number("project_cell"))
                    : tx("no_project"), reason(t == null ? "not_authorized" : t.string("project_blocked")));
            row(11, Items.CHEST, tx("reserves"), tx("stores", t == null ? 0 : t.stores.size()),
                    tx("stock_help"));
            row(12, Items.SHIELD, tx("defense"),
                    tx(t != null && t.number("under_attack") > 0 ? "evacuating" : "patrolling"),
                    tx("defense_help"), TurretRuntime.text(t != null
                            && ColonyTurrets.demand(owner.level(), t) != 0
                            ? "colony_missing" : "colony_ready",
                    t == null ? 0 : ColonyTurrets.demand(owner.level(), t)), brewingStatus(t),
                    ColonyBallistas.diagnostic(owner.level(), t),
                    ColonyRams.diagnostic(owner.level(), t),
                    ColonyCatapults.diagnostic(owner.level(), t),
                    ColonyLapidary.diagnostic(owner.level(), t));
            // The hearing button appears only for towns with an enabled charter.
            if (t != null && t.charter.enabled())
                row(19, Items.WRITABLE_BOOK, tx("hearing_button"), JusticeService.text("title"),
                        JusticeService.text("entry"));
            // The council button in slot 18 is drawn only for players who may manage the town.
            if (ColonyRuntime.mayManage(owner, town))
                row(18, Items.PAPER, FactionService.text("council.title"),
                        FactionService.text("council.entry"));
            row(13, Items.WRITABLE_BOOK, tx("government"), tx("role_help"));
            row(14, Items.BOOK, tx("campaign"), tx("campaign_help"));
            row(15, Items.REDSTONE, tx("redstone_supply"), tx("redstone_supply_help"),
                    tx(t != null && !t.string("redstone_blocked").isEmpty()
                                    ? "redstone_" + t.string("redstone_blocked") : "redstone_supply_ready",
                            ElectricService.config().colonyFuelBatch()),
                    ColonyPressing.diagnostic(owner.level(), t));
            row(16, Items.CHEST_MINECART, tx("rail_supply"), tx("rail_supply_help"),
                    tx(t != null && !t.string("rail_blocked").isEmpty()
                                    ? "rail_" + t.string("rail_blocked") : "rail_supply_ready"));
            Component maturity = ColonyMaturation.diagnostic(owner.level(), t);
            row(17, FermentCatalog.item("maturation_jar"), tx("maturation"), tx("maturation_help"), maturity);
            row(20, Items.WRITABLE_BOOK, MasterVocations.text("orders_title"),
                    MasterVocations.text("orders_entry"));
            // These three council rows are written after the supplies, projects and reserves rows
            // above and replace them. Slots 9–11 on tab 0 therefore end up showing intervention,
            // progress and objectives, with the stores and food details folded into slot 11.
            row(9, Items.PAPER, ActionStatus.text("council_intervention"), ColonyStatus.group(owner, t, true));
            row(10, Items.CLOCK, ActionStatus.text("council_progress"), ColonyStatus.group(owner, t, false));
            row(11, Items.CHEST, ActionStatus.text("council_objectives"),
                    tx("stores", t == null ? 0 : t.stores.size()), tx("stock_help"),
                    tx("food_count", t == null ? 0 : t.count(Items.BREAD)
                            + t.count(Items.COOKED_COD) + t.count(Items.COOKED_SALMON)
                            + t.count(MillCatalog.item("hearth_flatbread")) / 3), tx("food_help"),
                    ColonyMedicine.diagnostic(t), ActionStatus.text("council_actions"));
        } else if (tab == 1) {
            // A focused villager gets a detail view; otherwise tab 1 lists residents page by page.
            Villager focus = resident();
            if (focus != null) {
                CivicIdentity id = CivicRuntime.identity(focus);
                // Finds the first live job whose worker string equals this villager's UUID. A null
                // result means the villager is idle.
                ColonyWork work = t == null ? null : t.live().stream()
                        .filter(w -> w.worker().equals(focus.getUUID().toString())).findFirst().orElse(null);
                MutableComponent relatives = Component.empty();
                Map<String, String> names = ColonyState.get(owner.level().getServer()).names;
                // Parent ids missing from the shared name table are shown as unknown. Names are
                // joined with commas, and a comma is added only once the text built so far is no
                // longer empty.
                for (String parent : id.parents()) {
                    if (!relatives.getString().isEmpty()) relatives.append(", ");
                    relatives.append(names.containsKey(parent) ? Component.literal(names.get(parent))
                            : tx("unknown_parent"));
                }
                row(9, Items.BOOK, Component.literal(id.fullName()), tx("family", id.family(), relatives),
                        Component.translatable(id.role().key()),
                        tx("talent", id.talent(), id.serviceTicks() / 20L, id.victories()),
                        tx("work", work == null ? tx("idle") : tx("job." + work.type()),
                                work == null ? "" : tx("phase." + work.phase())),
                        reason(work == null ? "" : work.reason()),
                        ColonyDefense.diagnostic(owner.level(), t, focus));
                // Housing is checked at the remembered home position, or at the villager's current
                // position when no home memory is set.
                row(10, Items.BED.pick(DyeColor.RED), tx("housing"), CivicBuildings.diagnose(owner.level(),
                        focus.getBrain().getMemory(MemoryModuleType.HOME).map(GlobalPos::pos)
                                .orElse(focus.blockPosition())).message());
                Optional<GlobalPos> workplace = focus.getBrain().getMemory(MemoryModuleType.JOB_SITE);
                row(11, Items.CRAFTING_TABLE, tx("workplace"),
                        tx("belongs", t == null ? town : t.charter.center().toShortString()),
                        workplace.<Component>map(pos -> Component.literal(pos.dimension().identifier() + " · " + pos.pos().toShortString()))
                                .orElse(tx("no_workplace")));
                // Shows the phase after the current one: QUEUED leads to COLLECT, COLLECT to
                // TRAVEL, TRAVEL to WORK and WORK to RETURN. Any other phase, such as RETURN, is
                // shown as it is.
                row(12, Items.CHEST, tx("next_step"), work == null ? tx("await_assignment")
                                : tx("phase." + switch (work.phase()) {
                            case "QUEUED" -> "COLLECT";
                            case "COLLECT" -> "TRAVEL";
                            case "TRAVEL" -> "WORK";
                            case "WORK" -> "RETURN";
                            default -> work.phase();
                        }), work == null ? tx("cargo", 0)
                                : tx("destination", work.target().toShortString()),
                        reason(t == null ? "" : t.string("need_food/" + focus.getUUID())));
                // Replaces the town header with a copy of the resident card, so slot 0 names the
                // villager. The copy keeps the two slots from sharing one stack.
                getContainer().setItem(0, getContainer().getItem(9).copy());
                NpcFaction affiliation = FactionAffiliation.inspect(t).faction();
                row(21, Items.PAPER, FactionService.text("title"), FactionService.text("service.entry"),
                        FactionService.text("staff." + (affiliation == null ? "none" : affiliation.id)));
                row(18, Items.PAPER, tx("orders_button"), tx("orders"), tx("orders_help"),
                        Ailments.text(Ailments.affected(focus) ? "patient" : "healthy"));
                row(19, Items.WRITABLE_BOOK, tx("biography_button"), tx("biography"));
                // The origin and master entries are not drawn for baby villagers.
                if (!focus.isBaby())
                    row(22, Items.BOOK, OriginService.text("entry_title"), OriginService.text("entry"));
                if (t != null && !focus.isBaby())
                    row(23, Items.ENCHANTED_BOOK, MasterVocations.text("title"),
                            MasterVocations.summary(focus, t), MasterVocations.text("entry"));
                // The service shortcut is drawn only for the three roles that clicked maps to a
                // bank, tavern or auction site.
                if (Set.of(CivicRole.BANKER, CivicRole.INNKEEPER, CivicRole.AUCTIONEER).contains(id.role()))
                    row(20, Items.EMERALD, tx("resident_service"), Component.translatable(id.role().key()));
                // Managers get one candidate button per CivicRole from slot 27, in enum order.
                // clicked turns the slot back with slot - 27, so both rely on the same order.
                if (ColonyRuntime.mayManage(owner, town))
                    for (int n = 0; n < CivicRole.values().length; n++)
                        row(27 + n, Items.BELL, Component.translatable(CivicRole.values()[n].key()),
                                tx("reserve_candidate"), ColonyGovernment.requirement(owner.level(), t, focus,
                                        CivicRole.values()[n]), tx("requirements_preserved"));
            } else {
                // Shows eight residents per page. Page 2 skips 16, so residents 17–24 go into
                // slots 9–16. Their UUIDs are kept in shown for the click handler.
                shown = people.stream().skip(page * 8L).limit(8).map(Entity::getUUID).toList();
                for (int n = 0; n < shown.size(); n++) {
                    Villager v = (Villager) owner.level().getEntity(shown.get(n));
                    CivicIdentity id = CivicRuntime.identity(v);
                    row(9 + n, Items.BOOK, Component.literal(id.fullName()), Component.translatable(id.role().key()),
                            tx("inspect"));
                }
            }
        } else if (tab == 2 && t != null) {
            // Live jobs are sorted by task category, then priority, with id as the last
            // tie-breaker, before paging.
            List<ColonyWork> jobs = t.live().stream().sorted(Comparator.comparing((ColonyWork w) -> ColonyStatus.task(owner.level(), w).category())
                    .thenComparingInt(ColonyWork::priority).thenComparingLong(ColonyWork::id))
                    .skip(page * 8L).limit(8).toList();
            for (int n = 0; n < jobs.size(); n++) {
                ColonyWork w = jobs.get(n);
                row(9 + n, Items.CRAFTING_TABLE, jobTitle(t, w),
                        tx("task_state", tx("phase." + w.phase()), w.progress() / 20,
                                t.string("resident/" + w.worker())),
                        Component.translatable("rhythm.braritec_rpg.council.destination", jobDestination(t, w)),
                        ColonyStatus.task(owner.level(), w).document(),
                        tx("cargo", w.cargo().stream().mapToInt(ItemStack::getCount).sum()),
                        w.type().equals("repair_tool") ? tx("repair_batch_scope") : Component.empty());
            }
        } else if (tab == 3 && t != null) {
            // Targets are sorted by key before paging, so each page covers a fixed stretch of
            // recipes. Each row shows the current count against the target amount.
            List<Map.Entry<String, Integer>> entries = t.targets.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .skip(page * 8L).limit(8).toList();
            for (int n = 0; n < entries.size(); n++) {
                Map.Entry<String, Integer> e = entries.get(n);
                Item item = ColonyRecipes.resolve(e.getKey());
                row(9 + n, item, new ItemStack(item).getHoverName(),
                        tx("stock", t.count(item), e.getValue()),
                        tx("stock_help"));
            }
        } else if (tab == 4) {
            row(9, Items.PAPER, tx("permissions"), tx("permissions_help"),
                    tx("authorize_scope", cfg.radius()), tx("authorized_stations"));
            if (t != null) {
                row(10, Items.CHEST, tx("communal_stores"), Component.literal(t.charter.stores().toString()));
                row(11, Items.STONE_PICKAXE, tx("quarry"), Component.literal(t.charter.quarry().toShortString()));
                // Activity toggles start at slot 18, in ColonyCharter.ACTIVITIES order. clicked
                // turns the slot back into an index with slot - 18 and accepts slots up to 30,
                // while slot 31 is the animal selector.
                for (int n = 0; n < ColonyCharter.ACTIVITIES.size(); n++) {
                    String activity = ColonyCharter.ACTIVITIES.get(n);
                    row(18 + n, Items.PAPER, tx("activity." + activity),
                            tx(t.charter.activities().contains(activity) ? "enabled" : "disabled"));
                }
                if (ColonyRuntime.mayManage(owner, town))
                    row(31, Items.SHEARS, tx("select_animal"), tx("animal_permission_help"));
            }
        } else if (tab == 5) {
            // ColonyCampaign draws the campaign tab entirely through the row writer, and clicks on
            // this tab go to ColonyCampaign.action.
            ColonyCampaign.menu(owner, town, this::row);
        } else if (tab == 6 && t != null) {
            masterView(t);
        } else if (tab == 9 && t != null) {
            // This tab replaces the header in slot 0 with its own title.
            row(0, Items.BREWING_STAND, MasterVocations.text("preparation_stock"),
                    MasterVocations.text("preparation_stock_help"));
            int slot = 9;
            // One potion row per preparation kind from slot 9, in enum order. Clicks accept slots
            // 9–14 and change the target at once without confirmation, so only the first six kinds
            // can be changed.
            for (MasterPreparations.Kind kind : MasterPreparations.Kind.values()) {
                row(slot++, Items.POTION, kind.effect().value().getDisplayName(),
                        MasterVocations.text("preparation_stock_state", ColonyBrewing.stock(t, kind),
                                ColonyBrewing.target(t, kind)),
                        MasterVocations.text("preparation_stock_change"));
            }
        } else if (tab == 8 && t != null && resident() != null) artilleryView(t);
        else if (tab == 7 && t != null && resident() != null && ColonyRuntime.mayManage(owner, town))
            for (int n = 0; n < 8 && page * 8 + n < Profession.values().length; n++) {
                // Vocation choice is paged eight at a time over Profession.values(). The index
                // page * 8 + n is the same formula clicked uses to turn a slot back into a
                // profession.
                Profession vocation = Profession.values()[page * 8 + n];
                row(9 + n, ProfessionServices.item("braritec_rpg:profession_icon_" + vocation.getSerializedName()),
                        Component.translatable(vocation.translationKey()),
                        MasterVocations.text("choose_vocation", MasterVocations.level(t, resident(), vocation)),
                        MasterVocations.text("vocation_no_promotion"));
            }

        // Slot 45 is drawn for managers, when there is no colony, when its charter is off, or when
        // the charter owner equals that fixed UUID string. Its label follows the same tests.
        boolean manager = ColonyRuntime.mayManage(owner, town);
        if (manager || t == null || !t.charter.enabled()
                || t.charter.owner().equals("00000000-0000-0000-0000-000000000000")) {
            row(45, Items.PAPER,
                    tx(t != null && t.charter.owner().equals("00000000-0000-0000-0000-000000000000") ? "stewardship"
                            : t != null && t.charter.enabled() ? "toggle" : "authorize"),
                    tx("authorize_scope", cfg.radius()), tx("authorization_animals"));
        }
        // Manager controls: slots 46–48 mark a quarry, store or station selection, and slot 49
        // cycles the priority.
        if (manager) {
            row(46, Items.STONE_PICKAXE, tx("select_quarry"));
            row(47, Items.CHEST, tx("select_store"));
            row(48, Items.CRAFTING_TABLE, tx("select_station"));
            row(49, Items.BELL, tx("priority"), tx("priority." + t.charter.priority()),
                    DiplomacyService.priorityExplanation(owner.level(), t));
        }
        // Entry count of the current tab, used for paging. Tabs without paging count 0, so they
        // show no arrows. Tab 7 uses a fixed 32, which allows four pages. The artillery tab counts
        // whichever list the current mode shows.
        int entries = tab == 8 ? artilleryMode == MasterArtillery.Mode.COMMISSION
                ? MasterArtillery.services().size() : MasterArtillery.products().size()
                : tab == 7 ? 32
                : tab == 1 && person == null ? people.size() : tab == 2 && t != null ? t.live().size()
                : tab == 3 && t != null ? t.targets.size() : 0;
        // Previous appears only after the first page. Next appears while entries remain past this
        // page: with 17 entries on page 1, (1 + 1) * 8 = 16 < 17, so a third page is offered.
        if (page > 0 && entries > 0) row(50, Items.ARROW, tx("previous"));
        if ((page + 1) * 8 < entries) row(51, Items.ARROW, tx("next"));
        // The confirm button describes the pending request by its prefix. The substring offsets
        // equal the prefix lengths: 9 for "priority/", "activity/" and "vocation/", 10 for
        // "community/" and 5 for "role/". An activity preview shows "off" when the activity is
        // currently enabled, because confirming toggles it.
        if (!pending.isEmpty()) row(52, Items.DYE.pick(DyeColor.LIME), tx("confirm"),
                tx("confirm_operation", pending.startsWith("priority/") && t != null
                        ? Component.translatable("paths.braritec_rpg.colony.priority_preview",
                        tx("priority." + t.charter.priority()), tx("priority." + pending.substring(9)))
                        : pending.startsWith("activity/") && t != null
                        ? Component.translatable("paths.braritec_rpg.colony.activity_preview",
                        tx("activity." + pending.substring(9)), Component.translatable(
                                t.charter.activities().contains(pending.substring(9))
                                        ? "options.off" : "options.on"))
                        : pending.startsWith("trial/") ? MasterTrials.preview(trialQuote)
                        : pending.startsWith("artillery/") ? MasterVocations.text("confirm_artillery",
                        artillerQuote == null ? 0 : artillerQuote.price())
                        : pending.startsWith("master/") ? MasterVocations.text("confirm_order",
                        masterQuote == null ? 0 : masterQuote.fee())
                        : pending.startsWith("vocation/") ? MasterVocations.text("confirm_vocation",
                        Component.translatable(Profession.byId(pending.substring(9)).translationKey()))
                        : pending.startsWith("community/")
                        ? Component.translatable("legacy.braritec_rpg.choice." + pending.substring(10))
                        : pending.startsWith("role/")
                        ? Component.translatable(CivicRole.valueOf(pending.substring(5)).key())
                        : tx(pending)));
        // The done button is always drawn; clicked closes the menu from it.
        row(53, Items.BARRIER, Component.translatable("gui.done"));
    }

    /**
     * Draws the masters tab. The header summarises the focused teacher, up to three of the
     * teacher's services fill slots 9–11, and trial and navigation buttons use slots 23–29. The
     * player's orders fill slots from 13, and the fixed order controls sit in 20–22. Without a
     * teacher, only the orders and those fixed controls appear.
     */
    private void masterView(ColonyTown t) {
        Villager teacher = resident();
        row(0, Items.ENCHANTED_BOOK, MasterVocations.text("title"),
                teacher == null ? MasterVocations.text("orders_entry")
                        : MasterVocations.summary(teacher, t));
        if (teacher != null) {
            List<ProfessionServices.Service> services = ProfessionServices.forTrade(
                    MasterVocations.vocation(teacher, t));
            // Only the first three services are drawn, matching the slots 9–11 that masterAction
            // accepts.
            for (int n = 0; n < services.size() && n < 3; n++) {
                ProfessionServices.Service service = services.get(n);
                MutableComponent description = Component.empty();
                // Ingredients are sorted by recipe id, one per line, so the text keeps the same
                // order on every refresh.
                for (var cost : MasterWork.cost(service).entrySet().stream()
                        .sorted(Comparator.comparing(e -> ColonyRecipes.id(e.getKey()))).toList()) {
                    description.append(ProfessionMenu.text("ingredient", cost.getValue(),
                            new ItemStack(cost.getKey()).getHoverName())).append("\n");
                }
                // The duration comes from building a ColonyWork at the teacher's position for this
                // service id and passing it to MasterWork.duration. The result is divided by 20
                // for display.
                row(9 + n, Items.BOOK, ProfessionMenu.text("service." + service.id()),
                        MasterVocations.text("order_requirements", service.level(),
                                MasterRules.get().fee(service.level()),
                                MasterWork.duration(new ColonyWork(1L, "mastery", "",
                                        teacher.blockPosition(), teacher.blockPosition(), service.id(),
                                        "QUEUED", 0, 0, 0L, "", List.of(), ItemStack.EMPTY,
                                        "preview", 0, 0L)) / 20),
                        description,
                        MasterWork.personal(service)
                                ? MasterVocations.text("personal_operation") : MasterVocations.text("order_station", Component.translatable("block.minecraft." + service.context())),
                        MasterVocations.text("order_preview"));
            }
            row(23, Items.BOOK, MasterVocations.text("trial_choice"), MasterTrials.selection(owner, teacher, t));
            row(24, Items.WRITABLE_BOOK, MasterVocations.text("trial_start"), MasterTrials.status(owner, teacher, t));
            row(25, Items.ENCHANTED_BOOK, MasterVocations.text("trial_claim"), MasterVocations.text("trial_cost"));
            row(26, Items.BOOK, MasterVocations.text("trial_reprint"), MasterVocations.text("trial_reprint_help"));
            // The vocation choice button, which leads to tab 7, is drawn only for managers.
            if (ColonyRuntime.mayManage(owner, town))
                row(27, Items.LECTERN, MasterVocations.text("choose_title"),
                        MasterVocations.text("vocation_no_promotion"));
            // The artillery button is drawn only for pyrotechnics teachers. masterAction repeats
            // the vocation test before switching to tab 8.
            if (MasterVocations.vocation(teacher, t) == Profession.PYROTECHNICS)
                row(28, Items.TNT, MasterVocations.text("artillery_title"),
                        MasterVocations.text("artillery_entry"));
            if (ColonyRuntime.mayManage(owner, town))
                row(29, Items.BREWING_STAND, MasterVocations.text("preparation_stock"),
                        MasterVocations.text("preparation_stock_help"));
        }
        // Orders take consecutive slots from 13. The rows at 20–22 are written afterwards and take
        // those slots.
        List<ColonyWork> orders = MasterCommissions.orders(owner, t);
        int n = 13;
        for (ColonyWork work : orders) {
            row(n++, Items.PAPER, MasterVocations.text("order_number", work.id()),
                    Component.translatable("profession.braritec_rpg.service." + work.recipe()),
                    MasterVocations.text("order_stage", tx("phase." + work.phase())),
                    MasterVocations.text("collect_location", work.source().toShortString()));
        }
        row(20, Items.PAPER, MasterVocations.text("cancel_order"), MasterVocations.text("cancel_help"));
        row(21, Items.BOOK, MasterVocations.text("help"), MasterVocations.text("master_help"));
        row(22, Items.CHEST, MasterVocations.text("collect"), MasterVocations.text("collect_help"));
    }

    /**
     * Handles a click on the masters tab. It returns true when the menu was closed or reopened, so
     * clicked must stop without refreshing, and false when only fields changed and a refresh
     * should follow. Because clicked calls it inside a condition, a false result lets clicked's
     * later branches be tested against a tab this method may have just changed. The tab-changing
     * slots 27–29 fall outside those branches' slot ranges.
     */
    private boolean masterAction(ColonyTown t, int slot) {
        if (slot >= 9 && slot <= 11 && resident() != null) {
            List<ProfessionServices.Service> services = ProfessionServices.forTrade(
                    MasterVocations.vocation(resident(), t));
            int index = slot - 9;
            if (index < services.size()) {
                ProfessionServices.Service service = services.get(index);
                // Personal services are not commissioned: the chest is closed and the player's own
                // profession menu opens for that profession.
                if (MasterWork.personal(service)) {
                    owner.closeContainer();
                    ProfessionMenu.open(owner, null, service.profession(), "");
                    owner.sendSystemMessage(MasterVocations.text("personal_operation"));
                    return true;
                }
                // A null quote means the commission cannot be offered. The explanation goes to the
                // overlay and nothing is queued.
                masterQuote = MasterCommissions.quote(owner, resident(), services.get(index));
                if (masterQuote == null) {
                    owner.sendOverlayMessage(MasterCommissions.explain(owner, resident(), services.get(index)));
                    return false;
                }
                // Only the nonce is kept in pending; the quote itself stays in masterQuote until
                // confirmation.
                pending = "master/" + masterQuote.nonce();
                pendingUntil = masterQuote.until();
            }
            return false;
        }
        // Trial selection and trial start close the menu and reopen the masters view, so the new
        // trial state is drawn from scratch.
        if (slot == 23 && resident() != null) {
            Villager teacher = resident();
            owner.closeContainer();
            MasterTrials.cycle(owner, teacher);
            openMasters(owner, town, teacher);
            return true;
        }
        if (slot == 24 && resident() != null) {
            Villager teacher = resident();
            owner.closeContainer();
            boolean accepted = MasterTrials.start(owner, teacher);
            owner.sendOverlayMessage(MasterVocations.text(accepted ? "trial_started"
                    : "trial_incomplete"));
            openMasters(owner, town, teacher);
            return true;
        }
        // Slot 25 quotes a claim and slot 26 a reprint, told apart by the boolean argument. A
        // failed quote also clears any earlier pending request.
        if ((slot == 25 || slot == 26) && resident() != null) {
            trialQuote = MasterTrials.quote(owner, resident(), slot == 26);
            if (trialQuote == null) {
                pending = "";
                owner.sendOverlayMessage(MasterVocations.text("trial_incomplete"));
            } else {
                pending = "trial/" + trialQuote.nonce();
                pendingUntil = trialQuote.until();
            }
            return false;
        }
        // The buttons to tabs 7, 8 and 9 repeat the checks used when drawing them, so clicking a
        // slot that was never drawn cannot reach those tabs.
        if (slot == 27 && resident() != null && ColonyRuntime.mayManage(owner, town)) {
            tab = 7;
            page = 0;
            pending = "";
            return false;
        }
        if (slot == 28 && resident() != null
                && MasterVocations.vocation(resident(), t) == Profession.PYROTECHNICS) {
            tab = 8;
            page = 0;
            pending = "";
            return false;
        }
        if (slot == 29 && ColonyRuntime.mayManage(owner, town)) {
            tab = 9;
            page = 0;
            pending = "";
            return false;
        }
        if (slot == 21) {
            owner.sendSystemMessage(MasterVocations.text("master_help"));
            return false;
        }
        if (slot == 22) {
            owner.closeContainer();
            owner.sendOverlayMessage(MasterVocations.text(MasterCommissions.collect(owner, town)
                    ? "collected" : "go_to_depot"));
            return true;
        }
        // Cancels the first of the player's orders that is not READY and has nothing recorded
        // under master_produced for its id. With no such order, nothing happens and false is
        // returned.
        if (slot == 20) {
            ColonyWork order = MasterCommissions.orders(owner, t).stream()
                    .filter(w -> !w.phase().equals("READY")
                            && t.number("master_produced/" + w.id()) == 0L).findFirst().orElse(null);
            if (order != null) {
                owner.closeContainer();
                owner.sendOverlayMessage(MasterVocations.text(MasterCommissions.cancel(
                        owner, town, order.id()) ? "refund_returning" : "cancel_rejected"));
                return true;
            }
        }
        return false;
    }

    /**
     * Lists artillery for the current mode, eight per page. COMMISSION shows craftable services
     * with level, fee, duration and ingredient costs. The other modes show products with their
     * sale or purchase price and the town's stock.
     */
    private void artilleryView(ColonyTown t) {
        row(0, Items.TNT, MasterVocations.text("artillery_title"),
                MasterVocations.summary(resident(), t), MasterVocations.text("artillery_stock"));
        if (artilleryMode == MasterArtillery.Mode.COMMISSION)
            for (int n = 0; n < 8 && page * 8 + n < MasterArtillery.services().size(); n++) {
                ProfessionServices.Service service = MasterArtillery.services().get(page * 8 + n);
                // The first output key is taken as the result shown for the service.
                Item result = ProfessionServices.item(service.outputs().keySet().iterator().next());
                MutableComponent cost = Component.empty();
                // The TreeMap orders inputs by key, so ingredient lines come out in a fixed order.
                for (var entry : new TreeMap<>(service.inputs()).entrySet())
                    cost.append(ProfessionMenu.text("ingredient", entry.getValue(),
                            new ItemStack(ProfessionServices.item(entry.getKey())).getHoverName())).append("\n");
                row(9 + n, result, new ItemStack(result).getHoverName(),
                        MasterVocations.text("order_requirements", service.level(),
                                MasterRules.get().fee(service.level()),
                                MasterWork.duration(new ColonyWork(1L, "mastery", "",
                                        resident().blockPosition(), resident().blockPosition(), service.id(),
                                        "QUEUED", 0, 0, 0L, "", List.of(), ItemStack.EMPTY,
                                        "preview", 0, 0L)) / 20), cost,
                        MasterVocations.text("artillery_bench", service.tier()));
            }
        else for (int n = 0; n < 8 && page * 8 + n < MasterArtillery.products().size(); n++) {
            String id = MasterArtillery.products().get(page * 8 + n);
            Item item = ProfessionServices.item(id);
            // A price of 0 is shown as "no buyback" instead of a price line.
            int price = MasterArtillery.price(id, artilleryMode);
            row(9 + n, item, new ItemStack(item).getHoverName(),
                    price == 0 ? MasterVocations.text("no_buyback") : MasterVocations.text(
                            artilleryMode == MasterArtillery.Mode.SALE ? "sale_price" : "purchase_price",
                            price, t.count(item)), MasterVocations.text("artillery_stock"));
        }
        row(18, Items.EMERALD, MasterVocations.text("mode_sale"));
        row(19, Items.EMERALD, MasterVocations.text("mode_purchase"));
        row(20, Items.CRAFTING_TABLE, MasterVocations.text("mode_commission"));
        // The buyback window is divided by 24000, the number of ticks in a Minecraft day, to show
        // it in days.
        row(21, Items.BOOK, MasterVocations.text("help"),
                MasterVocations.text("artillery_help", MasterRules.get().buybackBudget(),
                        MasterRules.get().buybackWindowTicks() / 24000));
    }

    /**
     * Handles clicks on the artillery tab. It returns false on every path, so clicked always
     * refreshes after it.
     */
    private boolean artilleryAction(ColonyTown t, int slot) {
        if (slot >= 18 && slot <= 20) {
            // Slots 18, 19 and 20 map to the first, second and third Mode constants. This relies
            // on Mode's declaration order matching the sale, purchase and commission labels drawn
            // in artilleryView. Switching mode resets the page and drops both quotes and any
            // pending request.
            artilleryMode = MasterArtillery.Mode.values()[slot - 18];
            page = 0;
            pending = "";
            masterQuote = null;
            artillerQuote = null;
            return false;
        }
        if (slot == 21) {
            owner.sendSystemMessage(MasterVocations.text("artillery_help",
                    MasterRules.get().buybackBudget(), MasterRules.get().buybackWindowTicks() / 24000));
            return false;
        }
        if (slot < 9 || slot > 16) return false;
        // Item slots 9–16 map to index page * 8 + slot - 9; slot 11 on page 1 is entry 10. Indexes
        // past the end of the list are ignored.
        int index = page * 8 + slot - 9;
        if (artilleryMode == MasterArtillery.Mode.COMMISSION) {
            List<ProfessionServices.Service> services = MasterArtillery.services();
            if (index >= services.size()) return false;
            masterQuote = MasterCommissions.quote(owner, resident(), services.get(index));
            if (masterQuote != null) {
                pending = "master/" + masterQuote.nonce();
                pendingUntil = masterQuote.until();
            } else owner.sendOverlayMessage(MasterCommissions.explain(owner, resident(), services.get(index)));
        } else {
            List<String> products = MasterArtillery.products();
            if (index >= products.size()) return false;
            // A null artillery quote leaves the previous pending state as it was and sends no
            // message.
            artillerQuote = MasterArtillery.quote(owner, resident(), products.get(index), artilleryMode);
            if (artillerQuote != null) {
                pending = "artillery/" + artillerQuote.nonce();
                pendingUntil = artillerQuote.until();
            }
        }
        return false;
    }

    /**
     * Turns a job or project block key into text. Empty means ready, keys starting with
     * "material/" name the missing item, and any other key is looked up as blocked.<key>.
     */
    private Component reason(String key) {
        if (key.isEmpty()) return tx("ready");
        if (key.startsWith("material/")) {
            Item item = ColonyRecipes.resolve(key.substring(9));
            return tx("missing_material", new ItemStack(item).getHoverName());
        }
        return tx("blocked." + key);
    }

    /**
     * Single entry point for both chest and form clicks. It accepts only left-click pickups from a
     * valid owner and dispatches on slot and tab. At the end it refreshes and resends the
     * container, unless a branch has already returned after closing or replacing the menu.
     */
    @Override
    public void clicked(int slot, int button, ContainerInput input, Player p) {
        // Form-driven menus ignore raw clicks; formAction sets formDispatch around its own
        // forwarded call.
        if (formOnly && !formDispatch) return;
        if (!stillValid(p) || input != ContainerInput.PICKUP || button != 0) return;
        // While ColonyCommit reports the town as locked, every slot above 16 except the paging and
        // done buttons is refused with the commit notice. Tab buttons and content rows up to slot
        // 16 still respond.
        if (slot > 16 && slot != 50 && slot != 51 && slot != 53
                && ColonyCommit.locked(owner.level().getServer(), town)) {
            owner.sendOverlayMessage(ColonyCommit.notice(owner.level().getServer(), town));
            return;
        }
        ColonyTown t = data();
        // Tab buttons reset page and pending. The paging buttons below clamp page to 0..15, so at
        // most 16 pages of eight are reachable.
        if (slot >= 1 && slot <= 6) {
            tab = slot - 1;
            page = 0;
            pending = "";
        } else if (slot == 53) {
            owner.closeContainer();
            return;
        } else if (slot == 50) page = Math.max(0, page - 1);
        else if (slot == 51) page = Math.min(15, page + 1);
        else if (slot == 52 && pendingUntil >= ColonyRuntime.now(owner.level())) {
            // Confirmation works only before the deadline. pending is cleared before the request
            // runs, so the same request cannot run twice.
            String request = pending;
            pending = "";
            if (request.startsWith("priority/") || request.startsWith("activity/")) {
                // Priority and activity changes are checked again: the player must still manage
                // the town, and the charter hash must equal the one saved when the request was
                // queued. Otherwise the menu is redrawn with a "form changed" notice and nothing
                // is applied.
                if (t == null || !ColonyRuntime.mayManage(owner, town)
                        || pendingCharterHash != t.charter.hashCode()) {
                    owner.sendOverlayMessage(tx("form_changed"));
                    refresh();
                    broadcastFullState();
                    return;
                }
                if (request.startsWith("priority/")) t.charter = t.charter.priority(request.substring(9));
                else {
                    ArrayList<String> list = new ArrayList<>(t.charter.activities());
                    String activity = request.substring(9);
                    // Toggles the activity: an enabled one is removed and a missing one is added.
                    // The charter is then replaced with one holding the new list.
                    if (list.contains(activity)) list.remove(activity);
                    else list.add(activity);
                    t.charter = t.charter.activities(list);
                }
                // Marks the saved state dirty so the charter change is persisted.
                ColonyState.get(owner.level().getServer()).setDirty();
                refresh();
                broadcastFullState();
                return;
            }
            if (request.startsWith("trial/")) {
                // Each quote is read and cleared before use, so it reaches its service at most
                // once. The menu is closed before the result message is sent.
                MasterTrials.Quote quote = trialQuote;
                trialQuote = null;
                Villager teacher = resident();
                owner.closeContainer();
                owner.sendOverlayMessage(MasterVocations.text(teacher != null
                        && MasterTrials.claim(owner, teacher, quote)
                        ? "trial_awarded" : "trial_incomplete"));
                return;
            } else if (request.startsWith("artillery/")) {
                MasterArtillery.Quote quote = artillerQuote;
                artillerQuote = null;
                owner.closeContainer();
                owner.sendOverlayMessage(MasterVocations.text(MasterArtillery.confirm(owner, quote)
                        ? "artillery_done" : "artillery_rejected"));
                return;
            } else if (request.startsWith("master/")) {
                MasterCommissions.Quote quote = masterQuote;
                masterQuote = null;
                owner.closeContainer();
                boolean accepted = MasterCommissions.confirm(owner, quote);
                owner.sendOverlayMessage(MasterVocations.text(accepted ? "order_accepted"
                        : "order_rejected"));
                return;
            } else if (request.startsWith("vocation/") && resident() != null && t != null) {
                boolean accepted = MasterVocations.reserve(owner, t, resident(),
                        Profession.byId(request.substring(9)));
                owner.sendOverlayMessage(MasterVocations.text(accepted ? "vocation_changed"
                        : "vocation_rejected"));
                // After a vocation change, the menu returns to the masters tab.
                tab = 6;
            } else if (request.equals("authorize")) ColonyRuntime.authorize(owner, town);
            else if (request.equals("stewardship")) ColonyRuntime.stewardship(owner, town);
            else if (request.equals("toggle") && ColonyRuntime.mayManage(owner, town)) {
                t.charter = t.charter.enabled(!t.charter.enabled());
                ColonyState.get(owner.level().getServer()).setDirty();
            } else if (request.startsWith("role/") && resident() != null) {
                ColonyGovernment.reserve(owner, town, resident(), request.substring(5));
            }
            else if (request.startsWith("community/") && ColonyRuntime.mayManage(owner, town)) {
                // The community keyword becomes index 0–2 and is passed on as slot 27–29 to
                // ColonyCampaign, the same slots that queued it on tab 5. An unknown keyword is
                // ignored.
                int choice = List.of("archive", "knowledge", "route").indexOf(request.substring(10));
                if (choice >= 0) ColonyCampaign.action(owner, town, 27 + choice);
            }
        } else if (slot == 45) {
            // Chooses stewardship when the charter owner matches that fixed UUID string. It
            // chooses toggle when the charter's origin is not legacy or the town has
            // authorized_by_player set, and authorize otherwise. The request expires 200 clock
            // units later.
            pending = t != null && t.charter.owner().equals("00000000-0000-0000-0000-000000000000")
                    ? "stewardship" : t != null && (!t.charter.origin().equals("legacy") || t.numbers.containsKey("authorized_by_player"))
                    ? "toggle" : "authorize";
            pendingUntil = ColonyRuntime.now(owner.level()) + 200;
        } else if (slot >= 46 && slot <= 48 && ColonyRuntime.mayManage(owner, town)) {
            // Selection marking returns right away, without refreshing.
            ColonyRuntime.markSelection(owner, town, slot == 46 ? "quarry" : slot == 47 ? "store" : "station");
            return;
        } else if (slot == 49 && ColonyRuntime.mayManage(owner, town)) {
            // Moves to the next priority modulo 5. If the current priority is not in the list,
            // indexOf gives -1 and the cycle lands on entry 0. The request gets a longer deadline
            // of 600 and a charter hash snapshot for the later check.
            int n = ColonyCharter.PRIORITIES.indexOf(t.charter.priority());
            pending = "priority/" + ColonyCharter.PRIORITIES.get((n + 1) % 5);
            pendingUntil = ColonyRuntime.now(owner.level()) + 600;
            pendingCharterHash = t.charter.hashCode();
        } else if (tab == 0 && slot >= 9 && slot <= 11) {
            // Overview shortcuts: slot 11 opens the stock targets tab, and slots 9 and 10 open the
            // jobs tab. For managers whose live jobs include intervention tasks, the colony
            // tutorial is also marked as observed.
            tab = slot == 11 ? 3 : 2;
            page = 0;
            pending = "";
            if (t != null && ColonyRuntime.mayManage(owner, town) && t.live().stream()
                    .anyMatch(w -> ColonyStatus.task(owner.level(), w).category()
                            == ActionStatus.Category.INTERVENTION))
                ContextTutorial.observed(owner, "colony");
        } else if (tab == 1 && person == null && slot >= 9 && slot < 9 + shown.size()) {
            // Opens a new menu for the chosen resident and returns, so this menu is not refreshed.
            Entity entity = owner.level().getEntity(shown.get(slot - 9));
            if (entity instanceof Villager v) open(owner, town, v);
            return;
        } else if (tab == 0 && slot == 20) {
            tab = 6;
            page = 0;
            pending = "";
        } else if (tab == 6 && t != null && masterAction(t, slot)) return;
        else if (tab == 9 && t != null && slot >= 9 && slot <= 14
                && ColonyRuntime.mayManage(owner, town))
            ColonyBrewing.target(owner, t, MasterPreparations.Kind.values()[slot - 9]);
        else if (tab == 8 && t != null && resident() != null && artilleryAction(t, slot)) return;
        else if (tab == 7 && t != null && resident() != null && slot >= 9 && slot <= 16
                && ColonyRuntime.mayManage(owner, town)) {
            // The vocation index uses the same page * 8 + slot - 9 formula as the drawing loop.
            // Indexes past Profession.values() are ignored.
            int choice = page * 8 + slot - 9;
            if (choice < Profession.values().length) {
                pending = "vocation/" + Profession.values()[choice].getSerializedName();
                pendingUntil = ColonyRuntime.now(owner.level()) + 200;
            }
        } else if (tab == 0 && slot == 19) {
            owner.closeContainer();
            JusticeService.open(owner, town);
            return;
        } else if (tab == 0 && slot == 18) {
            // The council shortcut closes the chest and opens the faction council form.
            owner.closeContainer();
            FactionForms.council(owner, town);
            return;
        } else if (tab == 1 && resident() != null) {
            // Resident detail buttons: 23 jumps to masters, 22 opens origin, 21 faction, 18 the
            // orders menu, 19 the biography, 20 the role's service site, and 27 onward queue a
            // role reservation.
            if (slot == 23) {
                tab = 6;
                page = 0;
                pending = "";
            } else if (slot == 22) {
                Villager v = resident();
                owner.closeContainer();
                OriginService.open(owner, v);
                return;
            }
            if (slot == 21) {
                Villager v = resident();
                owner.closeContainer();
                FactionService.open(owner, v);
                return;
            }
            if (slot == 18) {
                owner.closeContainer();
                UtilityMenu.open(owner, resident().blockPosition(), person, 0);
                return;
            }
            // Biography details are sent without closing the menu, which is then refreshed.
            if (slot == 19) CivicCommunityService.biographyDetails(owner, resident());
            if (slot == 20) {
                CivicRole role = CivicRuntime.identity(resident()).role();
                if (Set.of(CivicRole.BANKER, CivicRole.INNKEEPER, CivicRole.AUCTIONEER).contains(role)) {
                    owner.closeContainer();
                    CivicCommands.show(owner, switch (role) {
                        case BANKER -> CivicSite.Kind.BANK;
                        case INNKEEPER -> CivicSite.Kind.TAVERN;
                        default -> CivicSite.Kind.AUCTION;
                    });
                    return;
                }
            }
            // The role reservation is queued using the enum name, which confirmation reads back
            // with substring(5).
            if (slot >= 27 && slot < 27 + CivicRole.values().length
                    && ColonyRuntime.mayManage(owner, town)) {
                pending = "role/" + CivicRole.values()[slot - 27].name();
                pendingUntil = ColonyRuntime.now(owner.level()) + 200;
            }
        } else if (tab == 4 && slot >= 18 && slot < 31 && ColonyRuntime.mayManage(owner, town)) {
            // The activity index is slot - 18, for slots 18–30. The charter hash is recorded for
            // the check on confirmation.
            pending = "activity/" + ColonyCharter.ACTIVITIES.get(slot - 18);
            pendingUntil = ColonyRuntime.now(owner.level()) + 600;
            pendingCharterHash = t.charter.hashCode();
        } else if (tab == 4 && slot == 31) {
            ColonyRuntime.markSelection(owner, town, "animal");
            return;
        } else if (tab == 5 && slot >= 27 && slot <= 29 && ColonyRuntime.mayManage(owner, town)) {
            // Community choices on slots 27–29 need confirmation. Any other slot on the campaign
            // tab goes straight to ColonyCampaign.action.
            pending = "community/" + List.of("archive", "knowledge", "route").get(slot - 27);
            pendingUntil = ColonyRuntime.now(owner.level()) + 200;
        } else if (tab == 5) ColonyCampaign.action(owner, town, slot);
        // Refreshes only if this menu is still open, because several branches above close it or
        // open another screen.
        if (owner.containerMenu == this) {
            refresh();
            broadcastFullState();
        }
    }

    /**
     * Picks the task label from the first handler that claims the recipe, testing them in this
     * fixed order, and falls back to job.<type>. The result combines the label, job id,
     * destination and phase.
     */
    private Component jobTitle(ColonyTown t, ColonyWork w) {
        Component kind = ColonyCatapults.handles(w.recipe()) ? CatapultRuntime.text("colony_task")
                : ColonyRams.handles(w.recipe()) ? RamRuntime.text("colony_task")
                : ColonyBallistas.handles(w.recipe()) ? BallistaRuntime.text("colony_task")
                : ColonyTurrets.handles(w.recipe()) ? TurretRuntime.text("colony_task")
                : ColonyBrewing.handles(w.recipe()) ? TurretRuntime.text("brewing_task")
                : tx(w.recipe().equals("mill_water") ? "water_task"
                : ColonyMaturation.handles(w.recipe()) ? "maturation_task"
                : ColonyRailFuel.handles(w.recipe()) ? "rail_fuel_task"
                : ColonyRail.handles(w.recipe()) ? "rail_task"
                : w.recipe().equals("redstone_fuel") ? "redstone_task" : "job." + w.type());
        return Component.translatable("rhythm.braritec_rpg.council.work", kind,
                w.id(), jobDestination(t, w), tx("phase." + w.phase()));
    }

    /**
     * Coordinates are shown only to managers, only when the target chunk is loaded, and only when
     * both the colony and civic permission checks pass at that position. Otherwise a neutral
     * "unobserved" text is used.
     */
    private Component jobDestination(ColonyTown t, ColonyWork w) {
        boolean readable = ColonyRuntime.mayManage(owner, town) && owner.level().hasChunkAt(w.target())
                && ColonyRuntime.permitted(owner.level(), t, w.target(), false)
                && CivicRuntime.allowed(owner, w.target(), false);
        return readable ? Component.literal(w.target().toShortString())
                : Component.translatable("rhythm.braritec_rpg.council.unobserved_destination");
    }

    /**
     * Only the owner passes, and only while alive and not spectating. A resident menu also needs
     * the villager alive, within 8 blocks (64 squared) and at a position the player is allowed at.
     * A town menu needs the town centre loaded, within 64 blocks (4096 squared) and allowed.
     */
    @Override
    public boolean stillValid(Player p) {
        if (p != owner || !owner.isAlive() || owner.isSpectator()) return false;
        if (person != null) {
            Villager v = resident();
            return v != null && v.isAlive() && owner.distanceToSqr(v) <= 64
                    && CivicRuntime.allowed(owner, v.blockPosition(), false);
        }
        CivicSite center = CivicState.get(owner.level().getServer()).town(town);
        return center != null && owner.level().hasChunkAt(center.pos())
                && center.pos().distToCenterSqr(owner.position()) <= 4096
                && CivicRuntime.allowed(owner, center.pos(), false);
    }

    /**
     * Returns an empty stack, so shift-clicking never moves items between the display container
     * and the player's inventory.
     */
    @Override
    public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    /**
     * Refreshes at most once every 40 clock units so the display keeps up with the world, then
     * lets the superclass send the changed slots.
     */
    @Override
    public void broadcastChanges() {
        if (owner != null && ColonyRuntime.now(owner.level()) >= next) {
            next = ColonyRuntime.now(owner.level()) + 40;
            refresh();
        }
        super.broadcastChanges();
    }
}
