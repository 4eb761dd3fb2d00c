/*
 * Server-side container for a town's treaty council that holds no real items: five unclickable
 * paper stacks carry text lines, and sixteen synced data slots carry state. refreshView recomputes
 * the lines, an action bitmask and a view token from the diplomacy state, and broadcastChanges
 * calls it at most every 10 game ticks. Buttons arrive as token times 16 plus an action id, and
 * clickMenuButton accepts them only while the token, mask, validity and a 4-tick input gap all
 * hold. Operations 7 to 11 only stage a quote, and confirm (12) applies it.
 */
package dev.braritec.rpg.settlement.diplomacy;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyTown;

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

public final class TreatyMenu extends AbstractContainerMenu {
	public static final Identifier ID = Identifier.parse("braritec_rpg:treaty_council");

	/**
	 * Starts at a random value below 1,000,000 and is shared by every menu, so tokens of different
	 * views rarely collide.
	 */
	private static final AtomicInteger TOKENS = new AtomicInteger(new SecureRandom().nextInt(1_000_000));

	private final Player player;
	private final String town;
	/**
	 * Each slot's stack is named with one line: meeting, peer, terms, obligation and status, in
	 * that order.
	 */
	private final SimpleContainer lines = new SimpleContainer(5);
	// 0 validity, 1 mode, 2 type, 3-4 contact position and count, 5-6 record position and count,
	// 7 pending operation, 8-9 token halves, 10 action mask
	private final ContainerData data = new SimpleContainerData(16);
	private int mode;
	private int contactIndex;
	private int recordIndex;
	private int type;
	private int token;
	private int signature;
	private boolean signed;
	private boolean formOnly;
	/**
	 * Set only while formAction runs, so a form-only menu can tell a bridged press from a raw
	 * button packet.
	 */
	private boolean formDispatch;
	private long nextInput;
	private long nextRefresh;
	/**
	 * Deadline on DiplomacyService.clock, pushed 1,200 ahead on every accepted press; stillValid
	 * fails once it passes.
	 */
	private long idle;
	/**
	 * Staged operation awaiting confirm or cancel; it is dropped when its until time passes.
	 */
	private DiplomacyService.Quote pending;

	@SuppressWarnings("unchecked")
	public static MenuType<TreatyMenu> type() { return (MenuType<TreatyMenu>) BuiltInRegistries.MENU.getValue(ID); }
	public TreatyMenu(int id, Inventory inv) { this(id, inv, null, ""); }

	public TreatyMenu(int id, Inventory inv, ServerPlayer p, String town) {
		super(type(), id);
		player = inv.player;
		this.town = town;
		// Slots sit far off-screen and refuse both placing and pickup, so their stacks serve only
		// as text.
		for (int n = 0; n < 5; n++) addSlot(new Slot(lines, n, -1000, -1000) {
			@Override public boolean mayPlace(ItemStack s) { return false; }
			@Override public boolean mayPickup(Player who) { return false; }
		});
		addDataSlots(data);
		if (p != null) idle = DiplomacyService.clock(p.level().getServer()) + 1_200L;
	}

	public static void open(ServerPlayer p, String town) {
		if (p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty() || !DiplomacyService.viewing(p, town)) return;
		if (FunctionMenus.bridged(p)) { TreatyForms.open(p, town); return; }
		p.openMenu(new SimpleMenuProvider((id, inv, who) -> new TreatyMenu(id, inv, p, town), DiplomacyService.text("title")));
	}

	public ServerPlayer owner() { return (ServerPlayer) player; }
	public String town() { return town; }
	public int value(int n) { return data.get(n); }
	// The token is split over two 15-bit data slots
	public int token() { return value(8) & 0x7fff | (value(9) & 0x7fff) << 15; }
	/**
	 * Example: token 1234 with action 7 gives 19751, which clickMenuButton splits back into 7 (low
	 * four bits) and 1234 (the rest).
	 */
	public int encoded(int id) { return token() * 16 + id; }
	/**
	 * Bit id of the synced mask; ids outside 0 to 15 are never allowed.
	 */
	public boolean allows(int id) { return id >= 0 && id < 16 && (value(10) & 0xffff & 1 << id) != 0; }
	public void formOnly() { formOnly = true; }
	public boolean formAction(int id) {
		formDispatch = true;
		try { return clickMenuButton(player, id); } finally { formDispatch = false; }
	}

	// Actions: 0-1 mode, 2 next contact, 3 next record, 4-6 treaty kind, 7-11 operations,
	// 12 confirm, 13 cancel, 14 document, 15 close
	public boolean visible(int id) {
		// Mode buttons, document and close always show; a pending operation leaves only confirm
		// and cancel, and each mode shows its own cycling, kind and operation buttons.
		if (id <= 1 || id >= 14) return true;
		if (value(7) > 0) return id == 12 || id == 13;
		if (modeValue() == 0) return id == 2 || id >= 4 && id <= 7 || id == 11;
		return id == 3 || id >= 8 && id <= 11;
	}

	private int modeValue() { return value(1); }

	private void text(int slot, Component component) {
		ItemStack stack = new ItemStack(Items.PAPER);
		stack.set(DataComponents.CUSTOM_NAME, component);
		lines.setItem(slot, stack);
	}

	private DiplomacyContacts.Visit contact() {
		List<DiplomacyContacts.Visit> all = DiplomacyService.contacts(owner(), town);
		// contactIndex only ever increments, so floorMod keeps the pick in range even after it
		// wraps negative: index 5 with 3 contacts picks entry 2.
		return all.isEmpty() ? null : all.get(Math.floorMod(contactIndex, all.size()));
	}

	private Treaty record() {
		List<Treaty> all = DiplomacyState.get(owner().level().getServer()).forTown(town);
		return all.isEmpty() ? null : all.get(Math.floorMod(recordIndex, all.size()));
	}

	private DiplomacyService.Quote quote(int id) {
		ServerPlayer p = owner();
		Treaty r = record();
		DiplomacyContacts.Visit peer = contact();
		DiplomacyState state = DiplomacyState.get(p.level().getServer());
		String policy = state.policy(town);
		// Cycles to the policy after the current one, wrapping from the last back to the first.
		String next = DiplomacyState.POLICIES.get((DiplomacyState.POLICIES.indexOf(policy) + 1) % DiplomacyState.POLICIES.size());
		DiplomacyService.Operation op = switch (id) {
			case 7 -> DiplomacyService.Operation.PROPOSE;
			case 8 -> DiplomacyService.Operation.ACCEPT;
			case 9 -> DiplomacyService.Operation.DECLINE;
			case 10 -> DiplomacyService.Operation.BREAK;
			case 11 -> DiplomacyService.Operation.POLICY;
			default -> throw new IllegalArgumentException("Diplomatic action");
		};
		// A proposal targets the selected contact's town; other operations target the other side
		// of the selected record, or an empty name when there is none.
		String other = op == DiplomacyService.Operation.PROPOSE ? peer == null ? "" : peer.town() : r == null ? "" : r.other(town);
		// A proposal uses the chosen kind; otherwise the record's kind is used, with TRADE
		// standing in when there is no record.
		return DiplomacyService.preview(p, town, other, op == DiplomacyService.Operation.PROPOSE ? TreatyKind.values()[type] : r == null ? TreatyKind.TRADE : r.kind(), r, op, next);
	}

	public void refreshView() {
		if (!(player instanceof ServerPlayer p)) return;
		try {
			if (pending != null && pending.until() < DiplomacyService.clock(p.level().getServer())) pending = null;
			DiplomacyState state = DiplomacyState.get(p.level().getServer());
			List<DiplomacyContacts.Visit> contacts = DiplomacyService.contacts(p, town);
			List<Treaty> records = state.forTown(town);
			DiplomacyContacts.Visit contact = contact();
			Treaty record = record();
			boolean manager = DiplomacyService.manager(p, town);
			// Modes, document and close are always available
			int mask = 49155;
			if (mode == 0) {
				if (!contacts.isEmpty()) mask |= 4;
				// 0x70 sets bits 4 to 6, the three kind buttons, only for managers.
				if (manager) mask |= 0x70;
			} else if (records.size() > 1) mask |= 8;
			String status = manager ? "choose" : "read_only";
			if (pending != null) {
				status = DiplomacyService.status(p, pending);
				// A pending quote always allows cancel (bit 13), and allows confirm (bit 12) only
				// when its status is ready.
				mask |= 0x2000;
				if (status.equals("ready")) mask |= 0x1000;
			} else if (manager) {
				for (int id : mode == 0
						? List.of(7, 11)
						: List.of(8, 9, 10, 11))
					if (DiplomacyService.status(p, quote(id)).equals("ready")) mask |= 1 << id;
				// The status shown is that of the likely next step: propose in mode 0, accept when
				// this town is the second party of an open proposal, and break otherwise.
				status = DiplomacyService.status(p, quote(mode == 0 ? 7
						: record != null && record.stage() == 0 && record.second().equals(town) ? 8 : 10));
				// When this town made the open proposal, the waiting text replaces that status.
				if (mode == 1 && record != null && record.stage() == 0
						&& record.first().equals(town)) status = DiplomacyService.waiting(p, record);
			}
			ColonyTown own = ColonyState.get(p.level().getServer()).town(town);
			text(0, own == null ? DiplomacyService.text("recovery") : DiplomacyService.text("meeting",
					own.charter.center().toShortString(), DiplomacyService.text("policy." + (pending != null && pending.operation() == DiplomacyService.Operation.POLICY
							? pending.policy() : state.policy(town)))));
			Component peer;
			Component terms;
			Component obligation;
			if (mode == 0) {
				peer = contact == null ? DiplomacyService.text("visit") : DiplomacyService.text("peer", contact.resident(), contact.counter().pos().toShortString());
				TreatyKind kind = TreatyKind.values()[type];
				DiplomacyConfig cfg = DiplomacyConfig.get(p.level().getServer()).orElse(DiplomacyConfig.DEFAULT);
				// Durations are shown in whole minutes, truncated: 3,000 ticks reads as 2.
				terms = DiplomacyService.text("offer", DiplomacyService.text("kind." + kind.key()), cfg.durationTicks() / 1200, cfg.proposalTicks() / 1200);
				obligation = DiplomacyService.text("effect." + kind.key());
			} else if (record == null) {
				peer = DiplomacyService.text("no_records");
				terms = Component.empty();
				obligation = Component.empty();
			} else {
				DiplomacyContacts.Visit known = contacts.stream().filter(c -> c.town().equals(record.other(town))).findFirst().orElse(null);
				ColonyTown offered = ColonyState.get(p.level().getServer()).town(record.other(town));
				peer = known == null ? offered == null ? DiplomacyService.text("offered_peer")
						: DiplomacyService.text("shared_meeting", offered.charter.center().toShortString())
						: DiplomacyService.text("peer", known.resident(), known.counter().pos().toShortString());
				// An open proposal (stage 0) counts down to its until time, and any other stage
				// counts down to its ends time.
				long left = record.stage() == 0 ? record.until() - DiplomacyService.clock(p.level().getServer()) : record.ends() - DiplomacyService.clock(p.level().getServer());
				terms = DiplomacyService.text("record", DiplomacyService.text("kind." + record.kind().key()),
						DiplomacyService.text("stage." + record.stage()),
						Math.max(0L, (left + 1_199L) / 1_200L));
				obligation = DiplomacyService.text(record.kind() == TreatyKind.DEPENDENCE
						? record.first().equals(town) ? "dependent" : "patron" : "effect." + record.kind().key());
			}
			// A staged policy change or break replaces the obligation line with its own effect or
			// warning.
			if (pending != null && pending.operation() == DiplomacyService.Operation.POLICY)
				obligation = DiplomacyService.text("policy_effect." + pending.policy());
			if (pending != null && pending.operation() == DiplomacyService.Operation.BREAK)
				obligation = DiplomacyService.text("break_warning");
			text(1, peer);
			text(2, terms);
			text(3, obligation);
			text(4, DiplomacyService.text("status." + status));
			// Hash of everything the view depends on; any change issues a new token, so button
			// codes from the old view stop matching.
			int next = Objects.hash(mode, type, contactIndex, recordIndex, mask, status, record, contact, pending, state.policy(town));
			if (!signed || next != signature) {
				signature = next;
				signed = true;
				// Wraps from 1,000,000 back to 1, so the token fits in 30 bits and token times 16
				// still fits in an int.
				token = TOKENS.updateAndGet(n -> n >= 1_000_000 ? 1 : n + 1);
			}
			data.set(0, 1);
			data.set(1, mode);
			data.set(2, type);
			// Positions are sent one-based, with 0 meaning the list is empty.
			data.set(3, contacts.isEmpty() ? 0 : Math.floorMod(contactIndex, contacts.size()) + 1);
			data.set(4, contacts.size());
			data.set(5, records.isEmpty() ? 0 : Math.floorMod(recordIndex, records.size()) + 1);
			data.set(6, records.size());
			// Zero means nothing is pending; otherwise this is the operation's ordinal plus one.
			data.set(7, pending == null ? 0 : pending.operation().ordinal() + 1);
			data.set(8, token & 0x7fff);
			data.set(9, token >>> 15);
			data.set(10, mask);
		} catch (RuntimeException recovery) {
			// Validity 2 marks recovery, which the form shows in place of the five lines.
			data.set(0, 2);
			// Only document and close remain
			data.set(10, 49152);
			text(4, DiplomacyService.text("recovery"));
		}
	}

	@Override
	public void broadcastChanges() {
		// Recomputing reads diplomacy and colony state, so it is throttled to once every 10 game
		// ticks.
		if (player instanceof ServerPlayer p && p.level().getGameTime() >= nextRefresh) {
			nextRefresh = p.level().getGameTime() + 10L;
			refreshView();
		}
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player p) { return p == player && (!(p instanceof ServerPlayer actor)
			|| DiplomacyService.clock(actor.level().getServer()) <= idle && DiplomacyService.viewing(actor, town)); }
	@Override
	public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
	@Override
	public void clicked(int slot, int button, ContainerInput input, Player p) {}

	@Override
	public boolean clickMenuButton(Player who, int encoded) {
		// A form-only menu refuses presses that bypass formAction; negative codes are refused
		// because the token could not be decoded from them.
		if (formOnly && !formDispatch || who != player || !(who instanceof ServerPlayer p) || p.containerMenu != this || !stillValid(p) || encoded < 0) return false;
		int id = encoded & 15;
		int value = encoded >>> 4;
		// A stale token, a disallowed action or a press within 4 game ticks of the last accepted
		// one is rejected without changing anything.
		if (value != token || !allows(id) || p.level().getGameTime() < nextInput) return false;
		nextInput = p.level().getGameTime() + 4L;
		idle = DiplomacyService.clock(p.level().getServer()) + 1_200L;
		if (id == 15) { p.closeContainer(); return true; }
		if (id == 14) { p.sendSystemMessage(DiplomacyService.document(p)); return true; }
		if (id == 12) {
			DiplomacyService.Quote q = pending;
			// pending is cleared before confirm runs, so a failing confirm cannot be retried with
			// the same quote.
			if (q == null) return false;
			pending = null;
			DiplomacyService.confirm(p, q);
		} else if (id == 13) pending = null;
		else if (id <= 1) { mode = id; pending = null; }
		else if (id == 2) { contactIndex++; pending = null; }
		else if (id == 3) { recordIndex++; pending = null; }
		else if (id >= 4 && id <= 6) { type = id - 4; pending = null; }
		else if (id >= 7 && id <= 11) pending = quote(id);
		else return false;
		// Clearing signed forces a new token even when the state hashes the same, so every
		// accepted press invalidates all earlier button codes.
		signed = false;
		refreshView();
		broadcastFullState();
		return true;
	}
}
