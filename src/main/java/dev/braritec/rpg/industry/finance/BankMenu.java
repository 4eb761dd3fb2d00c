/*
 * Runs a bank counter screen that shows its state as named paper items in six hidden slots plus
 * sixteen synced integers, and takes input only as button clicks. open builds it for a player
 * standing at a bank with no other container open. refreshView recomputes the display, an
 * allowed-action bitmask and a rotating token from the finance, cargo and civic services. The
 * client sends token*32+action, and clickMenuButton checks token, mask, rate limit and validity
 * before changing mode, selection or the pending quote. A quote is carried out only after a
 * separate confirm click, and form-bridged players get BankForms or drive the menu through
 * formAction.
 */
package dev.braritec.rpg.industry.finance;

import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.CivicCommands;
import dev.braritec.rpg.settlement.CivicEconomy;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BankMenu extends AbstractContainerMenu {
    public static final Identifier ID = Identifier.parse("braritec_rpg:bank_counter");
    /**
     * Counter shared by every open bank menu, seeded at a random value below 1,000,000, from which
     * each re-signed view draws its next token.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger(new SecureRandom().nextInt(1_000_000));

    private final Player player;
    /**
     * Counter found for the server player at opening; null from the client-side constructor or
     * when none was found, which leaves only the basic actions.
     */
    private final FinanceService.Counter original;
    private final SimpleContainer view = new SimpleContainer(6);
    private final ContainerData data = new SimpleContainerData(16);
    /**
     * Tab 0..2 selects the reserve (actions 11-13), loan (5-7) or insurance (8-10) group; choice
     * and policyChoice only grow and are wrapped with floorMod where used, and amountIndex indexes
     * the 8/16/32/64/128 amount list.
     */
    private int mode;
    private int choice;
    private int policyChoice;
    private int amountIndex;
    /**
     * Anti-replay token; signature keeps the last hash of displayed state, and signed=false forces
     * a new token on the next refresh.
     */
    private int token;
    private int signature;
    private boolean signed;
    /**
     * nextInput and nextRefresh are game-time throttles, while idleUntil is on the finance clock
     * and ends the menu through stillValid once passed.
     */
    private long nextInput;
    private long nextRefresh;
    private long idleUntil;
    /**
     * Quote waiting for a confirm (14) or cancel (15) click; refreshView drops it once its until()
     * is behind the finance clock.
     */
    private FinanceService.Quote pending;
    /**
     * Once formOnly is called, clickMenuButton accepts only calls made through formAction, which
     * raises formDispatch for just that call and lowers it in finally.
     */
    private boolean formOnly;
    private boolean formDispatch;

    @SuppressWarnings("unchecked")
    public static MenuType<BankMenu> type() {
        return (MenuType<BankMenu>) BuiltInRegistries.MENU.getValue(ID);
    }

    public BankMenu(final int id, final Inventory inventory) { this(id, inventory, null); }

    public BankMenu(final int id, final Inventory inventory,
            final ServerPlayer configured) {
        super(type(), id);
        player = inventory.player;
        // The two-argument constructor passes null here, so a client menu has no counter and skips
        // the setup below.
        original = configured == null ? null : FinanceService.counter(configured);
        if (configured != null) {
            // The idle deadline starts one configured menu span ahead, using DEFAULT terms when
            // the config failed to load.
            idleUntil = FinanceService.clock(configured) + FinanceConfig.get(
                    configured.level().getServer()).orElse(FinanceConfig.DEFAULT).menuTicks();
            // Marks the counter's speaker as trading with this player; removed releases it.
            if (original != null) original.speaker().setTradingPlayer(configured);
        }
        for (int slot = 0; slot < 6; slot++) {
            // Display-only slots parked off screen that refuse every place and pickup.
            addSlot(new Slot(view, slot, -1000, -1000) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player owner) { return false; }
            });
        }
        // Synced ints: 0 state (1 normal, 2 recovery), 1 mode, 2 one-based choice, 3 entry count,
        // 4 amount, 5-6 mask halves, 7 pending operation ordinal+1, 8-9 token halves.
        addDataSlots(data);
    }

    public static void open(ServerPlayer player) {
        // Opens only from the plain inventory, near a bank site and with an empty cursor;
        // otherwise nothing happens.
        if (player.containerMenu != player.inventoryMenu
                || CivicRuntime.near(player, CivicSite.Kind.BANK) == null
                || !player.inventoryMenu.getCarried().isEmpty()) return;
        if (FunctionMenus.bridged(player)) { BankForms.open(player); return; }
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, owner) -> new BankMenu(id, inventory, player),
                FinanceService.text("title")));
    }

    public void formOnly() { formOnly = true; }
    public boolean formAction(int action) { formDispatch = true; try { return clickMenuButton(player, action); } finally { formDispatch = false; } }
    public ServerPlayer owner() { return (ServerPlayer) player; }
    public int value(int index) { return data.get(index); }
    /**
     * Rebuilds the token from two 15-bit halves: token 70000 arrives as 4464 and 2, and 4464 |
     * 2<<15 gives 70000.
     */
    public int token() { return (value(8) & 0x7FFF) | ((value(9) & 0x7FFF) << 15); }
    /**
     * Puts the action in the low five bits: token 70000 with action 14 becomes 2240014, which
     * clickMenuButton splits back with &0x1F and >>>5.
     */
    public int encoded(int action) { return token() * 32 + action; }
    /**
     * Reassembles the 30-bit mask from slots 5 and 6 the same way; negative actions and actions
     * above 21 are never allowed.
     */
    public boolean allows(int action) { return action >= 0 && action <= 21
            && ((((value(5) & 0x7FFF) | ((value(6) & 0x7FFF) << 15)) & (1 << action)) != 0); }

    /**
     * Decides from synced data alone which buttons to draw: tabs, basic actions and close always,
     * only confirm and cancel while a quote is pending, otherwise the current tab's group.
     */
    public boolean visible(int action) {
        if (action <= 2 || action >= 16 && action <= 20) return true;
        if (value(7) > 0) return action == 14 || action == 15;
        // Entry cycling always shows outside the reserve tab, but in the loan tab only when
        // allowed, which refreshView withholds while a loan is open.
        if (action == 3) return value(1) != 0 && (value(1) != 1 || allows(3));
        if (action == 4) return value(1) == 1 && allows(4);
        if (action >= 5 && action <= 7) return value(1) == 1;
        if (action >= 8 && action <= 10 || action == 21) return value(1) == 2;
        if (action >= 11 && action <= 13) return value(1) == 0;
        return false;
    }

    private void text(int slot, Component component) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, component);
        view.setItem(slot, stack);
    }

    /**
     * Returns the inventory slot of the chosen entry (collateral candidates in tab 1, parcels
     * otherwise); choice 7 over three entries picks the second, and -1 means the list is empty.
     */
    private int selected(ServerPlayer player) {
        List<Integer> indexes = mode == 1
                ? FinanceService.collateral(player) : CargoService.parcels(player);
        if (indexes.isEmpty()) return -1;
        return indexes.get(Math.floorMod(choice, indexes.size()));
    }

    /**
     * Same wrapping over the player's policies, giving null when there are none.
     */
    private FinancePolicy policy(ServerPlayer player) {
        List<FinancePolicy> policies = FinanceState.get(player.level().getServer())
                .policies(player.getUUID());
        if (policies.isEmpty()) return null;
        return policies.get(Math.floorMod(policyChoice, policies.size()));
    }

    /**
     * Maps buttons 5..13 to operations and prices them with the current entry, amount and policy;
     * any other action throws.
     */
    private FinanceService.Quote quote(int action) {
        ServerPlayer player = owner();
        FinanceService.Operation operation = switch (action) {
            case 5 -> FinanceService.Operation.BORROW;
            case 6 -> FinanceService.Operation.REPAY;
            case 7 -> FinanceService.Operation.SURRENDER;
            case 8 -> FinanceService.Operation.INSURE;
            case 9 -> FinanceService.Operation.CLAIM;
            case 10 -> FinanceService.Operation.RELEASE;
            case 11 -> FinanceService.Operation.BIND;
            case 12 -> FinanceService.Operation.FUND;
            case 13 -> FinanceService.Operation.RECOVER_FUNDS;
            default -> throw new IllegalArgumentException("Bank action");
        };
        return FinanceService.quote(player, original, operation, selected(player),
                List.of(8, 16, 32, 64, 128).get(amountIndex), policy(player));
    }

    public void refreshView() {
        if (!(player instanceof ServerPlayer server)) return;
        try {
            // Expired quotes are dropped first, so the mask below never offers confirm for one.
            if (pending != null && pending.until() < FinanceService.clock(server)) pending = null;
            FinanceState state = FinanceState.get(server.level().getServer());
            FinanceLoan loan = state.loan(server.getUUID());
            FinancePolicy policy = policy(server);
            FinanceConfig config = FinanceConfig.get(server.level().getServer())
                    .orElse(FinanceConfig.DEFAULT);
            List<Integer> parcels = mode == 1
                    ? FinanceService.collateral(server) : CargoService.parcels(server);
            int parcel = selected(server);
            ItemStack current = parcel < 0 ? ItemStack.EMPTY
                    : server.getInventory().getItem(parcel);
            // In the loan tab with an open loan, slot 0 shows the pledged collateral instead of
            // the selected stack.
            view.setItem(0, mode == 1 && loan != null
                    ? loan.collateral(): current.copy());
            // Mode tabs (0-2), document (19) and close (20) are always offered
            int mask = 0x180007;
            // Actions 16-18 (deposit, withdraw, vault) need the economy journal to be ready.
            if (EconomyJournal.ready()) mask |= 0b111 << 16;
            // Entry cycling needs a non-reserve tab with entries and is withheld in the loan tab
            // while a loan is open.
            if (mode > 0 && !parcels.isEmpty() && (mode != 1 || loan == null)) mask |= 1 << 3;
            if (mode == 1 && loan == null) mask |= 1 << 4;
            if (mode == 2 && !state.policies(server.getUUID()).isEmpty()) mask |= 1 << 21;
            String status = original == null ? "banker" : "choose";
            FinanceService.Quote show = pending;
            // A pending quote swaps the action buttons for cancel, plus confirm only while its
            // status still reads ready.
            if (pending != null) {
                status = FinanceService.status(server, pending);
                mask |= 1 << 15;
                if (status.equals("ready")) mask |= 1 << 14;
            } else if (original != null) {
                // With no pending quote each action of the tab is priced and enabled only when its
                // status reads ready.
                List<Integer> actions = mode == 0 ? List.of(11, 12, 13)
                        : mode == 1 ? List.of(5, 6, 7) : List.of(8, 9, 10);
                for (int action : actions) {
                    FinanceService.Quote candidate = quote(action);
                    if (FinanceService.status(server, candidate).equals("ready")) {
                        mask |= 1 << action;
                    }
                }
                // The default quote shown is bind in the reserve tab, borrow or repay depending on
                // an open loan, and insure or claim depending on a policy.
                show = quote(mode == 0 ? 11 : mode == 1
                        ? (loan == null ? 5 : 6) : (policy == null ? 8 : 9));
                status = mode == 2 && policy != null && policy.stage() > 0
                        ? "policy_closed" : FinanceService.status(server, show);
            }
            text(1, original == null ? FinanceService.text("basic_only")
                    : FinanceService.text("banker",
                            CivicRuntime.identity(original.speaker()).fullName()));
            text(2, FinanceService.text("balance", CivicState.get(server.level().getServer())
                    .balance(server.getStringUUID())));
            Component left = FinanceService.text("help.basic");
            Component right = FinanceService.text("help.reserve");
            if (mode == 0 && original != null) {
                FinanceState.Binding binding = state.binding(original.bank());
                left = FinanceService.text("reserve", state.pool(original.bank()),
                        FinanceService.available(server, original), binding == null
                                ? FinanceService.text("unbound")
                                : Component.literal(binding.place().pos().toShortString()));
                if (pending != null && pending.binding() != null) {
                    right = FinanceService.text("bind_preview",
                            pending.binding().place().pos().toShortString());
                }
            } else if (mode == 1) {
                // The offer shows amount, fee and their sum, e.g. 64 and 6 display a total of 70;
                // each falls back to 0 without a quote.
                left = loan == null
                        ? FinanceService.text("loan_offer",
                                show == null ? 0 : show.amount(), show == null ? 0 : show.fee(),
                                (show == null ? 0 : show.amount()) + (show == null ? 0
                                        : show.fee()))
                        : FinanceService.text("loan_open", loan.principal(), loan.fee(),
                                loan.debt());
                right = FinanceService.text(pending != null
                        && pending.operation() == FinanceService.Operation.SURRENDER
                        ? "surrender_warning": loan == null ? "loan_guarantee" : "loan_return");
            } else if (mode == 2) {
                if (policy != null && (pending == null || pending.operation()
                        != FinanceService.Operation.INSURE)) {
                    FinancePolicy shown = pending != null && pending.policy() != null
                            ? pending.policy() : policy;
                    // Shows only the first eight characters of the parcel's text form.
                    left = FinanceService.text("policy", shown.parcel().toString()
                            .substring(0,8), shown.coverage(), FinanceService.text(
                                    "policy_stage." + shown.stage()));
                    right = FinanceService.text(pending != null
                            && pending.operation() == FinanceService.Operation.RELEASE
                            ? "release_warning": "insurance_exclusions");
                } else {
                    left = FinanceService.text("insurance_offer",
                            show == null ? 0 : show.amount(), show == null ? 0 : show.fee());
                    right = FinanceService.text("insurance_exclusions");
                }
            }
            text(3, left);
            text(4, right);
            text(5, FinanceService.text("status." + status));
            // Fingerprint of everything the player can act on; any change, such as a new balance
            // or stack count, rotates the token so a click sent against the older screen fails.
            int next = Objects.hash(mode, choice, policyChoice, amountIndex, mask, status, loan,
                    policy, pending, original == null ? null : state.binding(
                            original.bank()), original == null ? 0L : state.pool(
                                    original.bank()), CivicState.get(server.level().getServer())
                    .balance(server.getStringUUID()), current.getItem(), current.getCount(),
                    current.getComponents());
            if (!signed || next != signature) {
                signature = next; signed = true;
                // Tokens wrap from 1,000,000 back to 1, so token*32+31 stays at most 32,000,031
                // and fits an int.
                token = TOKENS.updateAndGet(value -> value >= 1_000_000 ? 1 : value + 1);
            }
            data.set(0, 1); data.set(1, mode);
            // One-based position for display, 0 when the list is empty.
            data.set(2, parcels.isEmpty() ? 0 : Math.floorMod(choice, parcels.size()) + 1);
            data.set(3, parcels.size());
            data.set(4, List.of(8, 16, 32, 64, 128).get(amountIndex));
            // Split into 15-bit halves to match how allows and token reassemble them.
            data.set(5, mask & 0x7FFF); data.set(6, mask >>> 15);
            data.set(7, pending == null ? 0 : pending.operation().ordinal() + 1);
            data.set(8, token & 0x7FFF); data.set(9, token >>> 15);
        } catch (RuntimeException error) {
            // On any failure the screen enters recovery: state 2, no low-half actions, and high
            // half 62 whose 62<<15 sets only bits 16 to 20; the token is left as it was.
            data.set(0, 2); data.set(5, 0); data.set(6, 62);
            text(5, FinanceService.text("recovery"));
        }
    }

    @Override public void broadcastChanges() {
        if (player instanceof ServerPlayer server) {
            // Refreshes at most once every 10 game ticks before the normal sync.
            if (server.level().getGameTime() >= nextRefresh) {
                nextRefresh = server.level().getGameTime() + 10; refreshView();
            }
        }
        super.broadcastChanges();
    }

    @Override public boolean stillValid(Player candidate) {
        // On the server the menu stays open only while the finance context holds, the idle
        // deadline has not passed, the player is near a bank and any counter is still valid; a
        // client checks only the player.
        return candidate == player && (!(candidate instanceof ServerPlayer server)
                || FinanceService.context(server) && FinanceService.clock(server) <= idleUntil
                && CivicRuntime.near(server, CivicSite.Kind.BANK) != null
                && (original == null || FinanceService.valid(server, original)));
    }

    @Override public ItemStack quickMoveStack(Player actor, int slot) { return ItemStack.EMPTY; }
    /**
     * Slot clicks are ignored, so input arrives only through clickMenuButton.
     */
    @Override public void clicked(int slot, int button, ContainerInput kind, Player actor) {}

    @Override public void removed(Player actor) {
        // Releases the speaker only if this player still holds it, leaving any other trading
        // partner in place.
        if (original != null && original.speaker().getTradingPlayer() == actor) {
            original.speaker().setTradingPlayer(null);
        }
        super.removed(actor);
    }

    @Override public boolean clickMenuButton(Player actor, int encoded) {
        if (formOnly && !formDispatch
                || actor != player || !(actor instanceof ServerPlayer server)
                || server.containerMenu != this || !stillValid(server) || encoded < 0) return false;
        int action = encoded & 0x1F;
        // A stale token, an action outside the current mask or a click within 4 ticks of the last
        // accepted one is refused.
        if (encoded >>> 5 != token || !allows(action)
                || server.level().getGameTime() < nextInput) return false;
        nextInput = server.level().getGameTime() + 4;
        // Each accepted click moves the idle deadline one menu span ahead.
        idleUntil = FinanceService.clock(server) + FinanceConfig.get(
                server.level().getServer()).orElse(FinanceConfig.DEFAULT).menuTicks();
        if (action == 20) { server.closeContainer(); return true; }
        if (action == 19) { server.sendSystemMessage(FinanceService.document()); return true; }
        // The screen is closed before the vault command runs.
        if (action == 18) { server.closeContainer(); CivicCommands.vault(server); return true; }
        // Basic deposit and withdraw move a fixed 16, close the screen first and return the
        // outcome without refreshing.
        if (action == 16 || action == 17) {
            server.closeContainer();
            boolean applied = action == 16
                    ? CivicEconomy.deposit(server, 16) : CivicEconomy.withdraw(server, 16);
            server.sendOverlayMessage(FinanceService.text(applied ? "saving"
                    : "basic_failed")); return applied;
        } else if (action == 14) {
            FinanceService.Quote quote = pending;
            if (quote == null) return false;
            // The quote is taken off the menu before confirming so a repeated click finds nothing,
            // and signed=false forces a new token.
            pending = null; signed = false;
            boolean applied = FinanceService.confirm(this, quote);
            // confirm may close or replace this menu, leaving nothing to refresh.
            if (server.containerMenu != this) return applied;
        } else if (action == 15) {
            pending = null;
        } else if (action <= 2) { mode = action; choice = 0; pending = null;
        } else if (action == 3) { choice++; pending = null;
        } else if (action == 4) { amountIndex = (amountIndex + 1) % 5; pending = null;
        } else if (action == 21) { policyChoice++; pending = null;
        } else if (action >= 5 && action <= 13) { pending = quote(action);
        } else return false;
        // Every accepted change rotates the token, rebuilds the view and pushes full state, so a
        // repeated packet carrying the old token fails.
        signed = false; refreshView(); broadcastFullState(); return true;
    }
}
