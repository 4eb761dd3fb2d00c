/*
 * Server-driven container menu for one player and one villager. refreshView reads the config and
 * the player's record, writes text into four locked paper slots and fourteen synced data values,
 * and works out which actions are allowed. Clicks arrive through clickMenuButton as a token-tagged
 * action. The token changes whenever the record, preview or mask change, so input built from an
 * older view is refused. broadcastChanges refreshes every ten game ticks, and removed releases the
 * villager's trading player.
 */
package dev.braritec.rpg.industry.origin;

import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.industry.ui.DimensionLabels;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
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

public final class OriginMenu extends AbstractContainerMenu {
    public static final Identifier ID = Identifier.parse("braritec_rpg:origin_introduction");
    /**
     * Shared across menus and started at a random point below 1,000,000. Tokens run from 1 to
     * 1,000,000, so they fit in 20 bits and token*8+action stays within int range.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger(new SecureRandom().nextInt(1_000_000));
    private final Player player;
    private final Villager resident;
    /**
     * Display-only slots: 0 resident, 1 objective, 2 mentor, 3 introduction.
     */
    private final SimpleContainer text = new SimpleContainer(4);
    /**
     * Slot layout: 0 refresh result (1 ok, 2 failed), 1 preview ordinal, 2 stage or -1, 3 action
     * mask, 4–5 token halves, 6 harvests, 7 harvest goal, 8 travel goal / 100, 9 travel since
     * baseline / 100, 10 crafted flag, 11 enabled, 12 status code.
     */
    private final ContainerData data = new SimpleContainerData(14);
    private OriginKind preview = OriginKind.CULTIVATION;
    private OriginRecord record;
    private int token;
    /**
     * Hash of the state the current token was issued for. When signed is false, the next refresh
     * issues a new token.
     */
    private int signature;
    private boolean signed;
    /**
     * Game-time gates: input is accepted at most once per 5 ticks, and the periodic refresh runs
     * once per 10 ticks.
     */
    private long nextInput;
    private long nextRefresh;

    public static MenuType<OriginMenu> type() {
        return (MenuType<OriginMenu>) BuiltInRegistries.MENU.getValue(ID);
    }

    /**
     * Builds the menu without a server player or villager, so no trading player is set and
     * refreshView returns early for a non-server player.
     */
    public OriginMenu(int id, Inventory inv) {
        this(id, inv, null, null);
    }

    public OriginMenu(int id, Inventory inv, ServerPlayer p, Villager resident) {
        super(type(), id);
        this.player = inv.player;
        this.resident = resident;
        for (int i = 0; i < 4; i++) {
            // The slots sit off-screen and refuse placing and taking, so they only carry text.
            addSlot(new Slot(text, i, -1_000, -1_000) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player p) {
                    return false;
                }
            });
        }
        addDataSlots(data);
        if (p != null && resident != null) {
            resident.setTradingPlayer(p);
        }
    }

    public ServerPlayer owner() {
        return (ServerPlayer) player;
    }

    public Villager resident() {
        return resident;
    }

    public OriginRecord recordAtView() {
        return record;
    }

    public OriginKind preview() {
        return preview;
    }

    public int value(int i) {
        return data.get(i);
    }

    public int token() {
        // Joins the two 15-bit halves from slots 4 and 5. For example, token 40,000 is stored as
        // 7,232 and 1, because 40,000 = 32,768 + 7,232.
        return value(4) & 0x7fff | (value(5) & 0x7fff) << 15;
    }

    public int encoded(int action) {
        // The low three bits hold the action and the rest hold the token. Token 12,345 with action
        // 4 gives 98,764, which clickMenuButton splits back with &7 and >>>3.
        return token() * 8 + action;
    }

    public boolean allows(int action) {
        // Bit n of the mask in slot 3 permits action n.
        return action >= 0 && action < 8 && (value(3) & 1 << action) != 0;
    }

    private void label(int slot, Component body) {
        var item = new ItemStack(Items.PAPER);
        // Each line of text travels as the custom name of a paper item.
        item.set(DataComponents.CUSTOM_NAME, body);
        text.setItem(slot, item);
    }

    public void refreshView() {
        if (!(player instanceof ServerPlayer p)) {
            return;
        }
        try {
            var cfg = OriginConfig.get(p.level().getServer()).orElse(null);
            record = OriginState.get(p.level().getServer()).player(p.getUUID()).orElse(null);
            if (record != null) {
                // An existing record fixes the preview to the record's own kind. An unknown kind
                // throws and leads to the failure state.
                preview = OriginKind.find(record.kind()).orElseThrow();
            }
            var capture = ArenaJournal.canCapture(p, this);
            boolean ready = cfg != null && cfg.enabled() && capture && EconomyJournal.ready();
            // Bits 6 and 7 (document and close) are always set, and kind choices 0–2 only while
            // there is no record. When ready, bit 3 is set without a record, bit 4 at stage 0, and
            // bit 5 when OriginService.ready accepts.
            int mask = 0b11000000;
            if (record == null) {
                mask |= 0b00000111;
            }
            if (ready) {
                if (record == null) {
                    mask |= 1 << 3;
                } else if (record.stage() == 0) {
                    mask |= 1 << 4;
                } else if (OriginService.ready(p, resident, record)) {
                    mask |= 1 << 5;
                }
            }
            // A new token is issued whenever the visible state changes, invalidating stale clicks
            int next = Objects.hash(record, preview, mask);
            if (!signed || signature != next) {
                signed = true;
                signature = next;
                // Wraps from 1,000,000 back to 1, so a token is never 0.
                token = TOKENS.updateAndGet(v -> v >= 1_000_000 ? 1 : v + 1);
            }
            label(0, OriginService.text("resident",
                    CivicRuntime.identity(resident).fullName()));
            label(1, OriginService.objective(p, record, preview));
            label(2, record != null && record.mentor().isPresent()
                    ? record.stage() == 2
                    ? OriginService.text("mentor_name", record.mentor().get().name())
                    : OriginService.text("mentor",
                    record.mentor().get().name(),
                    DimensionLabels.name(record.mentor().get().lastSeen().dimension()),
                    record.mentor().get().lastSeen().pos().toShortString())
                    : OriginService.text("no_mentor"));
            label(3, OriginService.text(record != null && record.stage() == 2
                    ? "intro.completed" : "intro." + preview.id));
            data.set(1, preview.ordinal());
            data.set(2, record == null ? -1 : record.stage());
            data.set(3, mask);
            data.set(4, token & 0x7fff);
            data.set(5, token >>> 15);
            data.set(6, record == null ? 0 : OriginService.harvests(p, record));
            // Without a record the goals come from the config. If the config is unavailable they
            // fall back to 4 and 20,000, the same values as DEFAULT.
            data.set(7, record == null ? cfg == null ? 4 : cfg.harvestGoal() : record.harvestGoal());
            // The value is divided by 100, so the default 20,000 is stored as 200.
            data.set(8, (record == null ? cfg == null ? 20_000 : cfg.travelCm() : record.travelGoal()) / 100);
            data.set(9, record == null ? 0 : Math.clamp(
                    (OriginService.travelled(p) - record.travelBaseline()) / 100, 0, Short.MAX_VALUE));
            data.set(10, record != null && OriginService.crafted(p) > record.craftedBaseline() ? 1 : 0);
            data.set(11, cfg != null && cfg.enabled() ? 1 : 0);
            // Status 1 means disabled or no config, 2 the economy journal is not ready, and 3
            // capture was refused. Status 4 means PATH at stage 1 with the travel goal reached and
            // this resident sharing the mentor's lineage. Otherwise the status is 0.
            int status = cfg != null && cfg.enabled()
                    ? !EconomyJournal.ready() ? 2 : !capture ? 3 : record != null && record.stage() == 1 && preview == OriginKind.PATH
                    && OriginService.travelled(p) - record.travelBaseline() >= record.travelGoal()
                    && CivicRuntime.lineage(resident).equals(record.mentor().orElseThrow().lineage()) ? 4 : 0
                    : 1;
            if (status == 0 && record != null) {
                // A status of 0 is refined: 11 for stage 0, 10 for stage 2, 9 when ready, and
                // otherwise 6, 7 or 8 by kind.
                status = record.stage() == 0 ? 11 : record.stage() == 2 ? 10
                        : OriginService.ready(p, resident, record) ? 9
                        : switch (preview) {
                    case PATH -> 6;
                    case CULTIVATION -> 7;
                    case CRAFT -> 8;
                };
            }
            data.set(12, status);
            // Written last, so 1 means every value above was set in this pass.
            data.set(0, 1);
        } catch (RuntimeException invalid) {
            // After any runtime failure only close stays allowed, and status 5 is shown.
            data.set(0, 2);
            data.set(3, 0b10000000);
            data.set(12, 5);
        }
    }

    @Override
    public void broadcastChanges() {
        if (player instanceof ServerPlayer p && p.level().getGameTime() >= nextRefresh) {
            nextRefresh = p.level().getGameTime() + 10;
            refreshView();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player p) {
        // A client-side player is checked only for identity; on the server the villager must also
        // stay visible.
        return p == player && (!(p instanceof ServerPlayer actor)
                || OriginService.visible(actor, resident));
    }

    @Override
    public ItemStack quickMoveStack(Player p, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player p) {
    }

    @Override
    public void removed(Player p) {
        // Clears the villager's trading player only while this player still holds it.
        if (resident != null && resident.getTradingPlayer() == p) {
            resident.setTradingPlayer(null);
        }
        super.removed(p);
    }

    @Override
    public boolean clickMenuButton(Player who, int encoded) {
        if (who != player || !(who instanceof ServerPlayer p)
                || p.containerMenu != this || !stillValid(p) || encoded < 0) {
            return false;
        }
        int action = encoded & 7;
        // Refuses a stale token, an action missing from the mask, or input within 5 ticks of the
        // last one accepted.
        if (encoded >>> 3 != token || !allows(action) || p.level().getGameTime() < nextInput) {
            return false;
        }
        nextInput = p.level().getGameTime() + 5;
        if (action < 3) {
            preview = OriginKind.values()[action];
            // Clearing signed forces a new token, so a second click from the same view is refused.
            signed = false;
        } else if (action == 7) {
            p.closeContainer();
            return true;
        } else if (action == 6) {
            p.sendSystemMessage(OriginService.document(p));
        } else {
            // The kind is read before perform runs, so the message names the preview the player
            // acted on.
            var kind = preview;
            boolean accepted = OriginService.perform(this, action);
            if (!accepted) {
                // A refused action shows view_changed. An accepted one sends a conclusion message
                // for action 5 and a welcome message for actions 3 and 4.
                p.sendOverlayMessage(OriginService.text("view_changed"));
            } else {
                p.sendSystemMessage(OriginService.text(
                        (action == 5 ? "conclusion." : "welcome.") + kind.id,
                        CivicRuntime.identity(resident).fullName()));
            }
            signed = false;
        }
        refreshView();
        // Sends the whole refreshed state at once rather than waiting for the next
        // broadcastChanges.
        broadcastFullState();
        return true;
    }
}
