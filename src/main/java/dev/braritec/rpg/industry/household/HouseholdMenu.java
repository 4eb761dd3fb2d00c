/*
 * Implements a server-driven household screen that has no real inventory. Seven locked preview
 * slots carry paper labels and item previews, and 24 synced integers carry flags, status codes, an
 * action bitmask and a click token. On the server, refreshView reads HouseholdState and
 * HouseholdConfig, works out which actions are allowed, and writes the result into the preview
 * slots and data slots. The client sends buttons as token*32+action. clickMenuButton accepts a
 * button only while the token matches the current signature. It then moves the selection, arms a
 * two-step action, or passes the action to HouseholdService.perform, and finally refreshes and
 * resyncs.
 */
package dev.braritec.rpg.industry.household;

import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.industry.ui.DimensionLabels;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.Level;

public final class HouseholdMenu extends AbstractContainerMenu {
	public static final Identifier ID = Identifier.parse("braritec_rpg:household");
	/**
	 * Process-wide counter for click tokens, seeded at a random value below 1,000,000 so that
	 * token numbers are hard to predict across restarts.
	 */
	private static final AtomicInteger TOKENS = new AtomicInteger(new SecureRandom().nextInt(1_000_000));

	private final Player player;
	private final ResourceKey<Level> dimension;
	private final BlockPos anchor;
	private final Villager child;
	/**
	 * Slot layout: 0 partner, 1 target, 2 offer, 3 wards, 4 copy of the chosen inventory stack, 5
	 * deposited legacy item, 6 legacy description.
	 */
	private final SimpleContainer preview = new SimpleContainer(7);
	/**
	 * Synced ints: 0 view state (1 ok, 2 failed), 1 page, 7 status, 8 and 9 the low and high 15
	 * bits of the action mask, 10 and 11 the token halves, 12 armed, 13 slot+1, 21 proposal
	 * cooldown in seconds; the rest are flags and counts.
	 */
	private final ContainerData data = new SimpleContainerData(24);
	/**
	 * Snapshot of the record and input taken at the last refresh, exposed so that
	 * HouseholdService.perform can compare it with the live state.
	 */
	private HouseholdState.Record recordAtView;
	private UUID target;
	private String offer = "", legacy = "";
	/**
	 * armed is 0 or the pending confirmation (1 from action 9, 2 from 15, 3 from 18); signature is
	 * the hash the current token was issued for, valid while signed is true.
	 */
	private int page, slot, armed, token, signature;
	private boolean signed;
	/**
	 * Game times: nextInput rate-limits clicks, nextRefresh throttles periodic refreshes.
	 */
	private long nextInput, nextRefresh;
	private ItemStack inputAtView = ItemStack.EMPTY;
	private List<String> legacyChoices = List.of();

	/**
	 * The menu type is looked up by ID in the registry, so it must be registered before any menu
	 * is built.
	 */
	@SuppressWarnings("unchecked")
	public static MenuType<HouseholdMenu> type() { return (MenuType<HouseholdMenu>) BuiltInRegistries.MENU.getValue(ID); }

	/**
	 * Client-side constructor: with no owner, anchor or child, dimension stays null and the page
	 * starts at 0.
	 */
	public HouseholdMenu(int id, Inventory inventory) {
		this(id, inventory, null, null, null);
	}

	public HouseholdMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos anchor, Villager child) {
		super(type(), id);
		this.player = inventory.player;
		this.dimension = owner == null ? null : owner.level().dimension();
		this.anchor = anchor == null ? null : anchor.immutable();
		this.child = child;
		// Preview slots sit far off screen and refuse every place and pickup, so they only carry
		// display stacks to the client.
		for (int i = 0; i < 7; i++) addSlot(new Slot(preview, i, -1000, -1000) {
			@Override public boolean mayPlace(ItemStack stack) { return false; }
			@Override public boolean mayPickup(Player player) { return false; }
		});
		addDataSlots(data);
		// Opening on a child starts on page 1; otherwise opening at an anchor starts on page 2.
		if (child != null) page = 1;
		else if (anchor != null) page = 2;
	}

	public ServerPlayer owner() { return (ServerPlayer) player; }
	public BlockPos anchor() { return anchor; }
	public Villager child() { return child; }
	public UUID target() { return target; }
	public String offerAtView() { return offer; }
	public String legacyAtView() { return legacy; }
	public HouseholdState.Record recordAtView() { return recordAtView; }
	public int inputSlot() { return slot; }
	/**
	 * Returns a copy so callers cannot change the snapshot that refreshView compares against.
	 */
	public ItemStack inputAtView() { return inputAtView.copy(); }
	public int armed() { return armed; }
	public int value(int index) { return data.get(index); }
	/**
	 * Reassembles the token from two 15-bit halves; any token up to 1,000,000 fits in 30 bits.
	 */
	public int token() { return value(10) & 0x7FFF | (value(11) & 0x7FFF) << 15; }
	/**
	 * Actions 0 to 14 test bit action of value(8), and actions 15 to 25 test bit action-15 of
	 * value(9). For example, action 18 tests bit 3 of value(9), which is mask bit 18.
	 */
	public boolean allows(int action) { return action >= 0 && action < 26 && (((action < 15 ? value(8) : value(9)) & (1 << action % 15)) != 0); }
	/**
	 * Packs the action into the low 5 bits; token 1234 with action 5 gives 39493.
	 */
	public int encoded(int action) { return token() * 32 + action; }

	private void label(int index, Component name) {
		ItemStack paper = new ItemStack(Items.PAPER);
		paper.set(DataComponents.CUSTOM_NAME, name);
		preview.setItem(index, paper);
	}

	private void moveTarget(int delta) {
		List<ServerPlayer> nearby = HouseholdService.nearby(owner());
		if (nearby.isEmpty()) {
			target = null;
			return;
		}
		// If the current target is not in the list the index stays -1, so +1 selects the first
		// player. With three players, -1 gives floorMod(-2, 3) = 1.
		int index = -1;
		for (int i = 0; i < nearby.size(); i++) if (nearby.get(i).getUUID().equals(target)) { index = i; break; }
		// Any change of selection disarms and unsigns, so the next refresh issues a fresh token.
		target = nearby.get(Math.floorMod(index + delta, nearby.size())).getUUID();
		armed = 0;
		signed = false;
	}

	private void moveLegacy(int delta) {
		List<String> choices = legacyChoices;
		if (choices.isEmpty()) {
			legacy = "";
			return;
		}
		int index = choices.indexOf(legacy);
		legacy = choices.get(Math.floorMod(index + delta, choices.size()));
		armed = 0;
		signed = false;
	}

	/**
	 * Steps through the 36 main inventory slots, skipping the selected hotbar slot and empty
	 * slots. If none qualifies, 36 steps bring it back to where it started.
	 */
	private void moveSlot(int delta) {
		for (int step = 0; step < 36; step++) {
			slot = Math.floorMod(slot + delta, 36);
			if (slot != player.getInventory().getSelectedSlot() && !player.getInventory().getItem(slot).isEmpty()) break;
		}
		armed = 0;
		signed = false;
	}

	/**
	 * Server-only. Rebuilds the whole projection from persistent state; clients keep whatever was
	 * last synced.
	 */
	public void refreshView() {
		if (!(player instanceof ServerPlayer owner)) return;
		try {
			MinecraftServer server = owner.level().getServer();
			HouseholdConfig cfg = HouseholdConfig.get(server).orElse(null);
			HouseholdState state = HouseholdState.get(server);
			HouseholdState.Record record = state.record();
			long now = server.overworld().getGameTime();
			List<ServerPlayer> nearby = HouseholdService.nearby(owner);
			// Falls back to the first nearby player when the previous target has left range, or to
			// null when nobody is near.
			if (nearby.stream().noneMatch(player -> player.getUUID().equals(target))) target = nearby.isEmpty() ? null : nearby.getFirst().getUUID();
			String childKey = child == null ? "" : CivicRuntime.lineage(child).toString();
			CompoundTag view = state.view(owner.getUUID(), target, childKey);
			ServerPlayer targetPlayer = target == null ? null : server.getPlayerList().getPlayer(target);
			String ownerUuid = owner.getStringUUID();
			CompoundTag marriage = view.getCompoundOrEmpty("marriages").getCompoundOrEmpty(ownerUuid);
			offer = HouseholdService.offer(view, owner.getUUID(), now);
			CompoundTag incoming = view.getCompoundOrEmpty("offers").getCompoundOrEmpty(offer);
			List<String> legacies = HouseholdService.legacies(view, owner.getUUID());
			legacyChoices = legacies;
			// Keeps the chosen legacy while it is still listed; otherwise selects the first listed
			// one, or "" when there are none.
			if (!legacies.contains(legacy)) legacy = legacies.isEmpty() ? "" : legacies.getFirst();
			CompoundTag legacyRecord = view.getCompoundOrEmpty("legacies").getCompoundOrEmpty(legacy);
			// The selected hotbar slot never counts as input, which matches the skip in moveSlot.
			ItemStack sourceInput = slot == owner.getInventory().getSelectedSlot() ? ItemStack.EMPTY : owner.getInventory().getItem(slot);
			boolean arena = ArenaJournal.canCapture(owner, this);
			int death = HouseholdService.deathProof(owner, legacyRecord);
			boolean atLegacy = HouseholdService.atLegacy(owner, legacyRecord);
			boolean legacyOwner = legacyRecord.getStringOr("owner", "").equals(ownerUuid);
			boolean legacyHeir = legacyRecord.getStringOr("heir", "").equals(ownerUuid);
			boolean economyReady = cfg != null && cfg.enabled() && EconomyJournal.ready() && arena;
			String wardId = child == null ? "" : CivicRuntime.lineage(child).toString();
			CompoundTag wardRegistry = view.getCompoundOrEmpty("wards");
			CompoundTag currentWard = wardRegistry.getCompoundOrEmpty(wardId);
			boolean ceremony = targetPlayer != null && HouseholdService.ceremony(owner, targetPlayer);
			// Navigation actions (pages, target, slot and legacy cycling, document, close, disarm) are always allowed.
			long mask = 14901279L;
			if (economyReady) {
				// Proposing (bit 5) needs a ceremony, no marriage or offer on either side, and an
				// elapsed cooldown. A missing "requested" entry defaults to -wait, which counts as
				// expired.
				if (ceremony && marriage.isEmpty() && incoming.isEmpty()
					&& HouseholdService.offer(view, targetPlayer.getUUID(), now).isEmpty()
					&& !view.getCompoundOrEmpty("marriages").contains(targetPlayer.getStringUUID())
					&& view.getCompoundOrEmpty("requested").getLongOr(ownerUuid, -cfg.proposalWaitTicks()) + cfg.proposalWaitTicks() <= now)
					mask |= 1L << 5;
				if (!incoming.isEmpty()) {
					if (incoming.getStringOr("to", "").equals(ownerUuid)) {
						mask |= 1L << 7;
						ServerPlayer from = server.getPlayerList().getPlayer(UUID.fromString(incoming.getStringOr("from", "")));
						// Accepting (bit 6) also needs the proposer online at a ceremony;
						// declining (bit 7) only needs the offer to be addressed to this player.
						if (marriage.isEmpty() && HouseholdService.ceremony(owner, from)) mask |= 1L << 6;
					} else mask |= 1L << 8;
				}
				if (!marriage.isEmpty()) mask |= 1L << 9;
				if (child != null) {
					if (currentWard.isEmpty() && state.wards(owner.getUUID()) < cfg.wardsPerGuardian()
						&& HouseholdService.eligibleWard(owner, child)) mask |= 1L << 11;
					else if (currentWard.getStringOr("guardian", "").equals(ownerUuid)) mask |= 1L << 12;
				}
				if (targetPlayer != null && state.canAddLegacy(owner.getUUID(), targetPlayer.getUUID(), cfg)
					&& anchor != null && HouseholdService.anchor(owner, owner.level(), anchor, true)
					&& HouseholdService.depositable(owner, slot, sourceInput)) mask |= 1L << 15;
				if (atLegacy && legacyOwner && legacyRecord.getIntOr("state", 2) == 0) {
					mask |= 1L << 18;
					if (death == 0) mask |= 1L << 19;
				}
				// The heir may claim (bit 20) once the legacy is released (state 1) or the death
				// proof reads 1.
				if (atLegacy && legacyHeir && (legacyRecord.getIntOr("state", 2) == 1 || death == 1)) mask |= 1L << 20;
			}
			// Hashes everything the allowed actions depend on, including the mask itself, so any
			// change in the view changes the signature.
			int proposalHash = Objects.hash(record.revision(), target, offer, legacy, page, slot, sourceInput.getCount(), ItemStack.hashItemAndComponents(sourceInput), mask);
			// A changed view cancels a pending confirmation before the confirm bits below are
			// granted.
			if (signed && signature != proposalHash) armed = 0;
			// Confirm bits (10, 24, 25) are granted only while armed and while the base action (9,
			// 15, 18) is still allowed.
			if (armed == 1 && (mask & 1L << 9) != 0) mask |= 1L << 10;
			if (armed == 2 && (mask & 1L << 15) != 0) mask |= 1L << 24;
			if (armed == 3 && (mask & 1L << 18) != 0) mask |= 1L << 25;
			// A new token is issued only when the signature changes. Buttons packed with an older
			// token then fail the check in clickMenuButton.
			if (!signed || signature != proposalHash) {
				// Wraps from 1,000,000 back to 1, which keeps the token within 30 bits.
				token = TOKENS.updateAndGet(value -> value >= 1_000_000 ? 1 : value + 1);
				signed = true;
				signature = proposalHash;
			}
			recordAtView = record;
			inputAtView = sourceInput.copy();
			label(0, marriage.isEmpty() ? HouseholdService.text("no_partner") : HouseholdService.text("partner", marriage.getStringOr("partnerName", "")));
			label(1, targetPlayer == null ? HouseholdService.text(page == 2 ? "legacy_no_target" : "no_target") : HouseholdService.text("target", targetPlayer.getName()));
			label(2, incoming.isEmpty() ? HouseholdService.text("no_offer") : HouseholdService.text(incoming.getStringOr("to", "").equals(ownerUuid) ? "incoming" : "outgoing",
				incoming.getStringOr("to", "").equals(ownerUuid) ? incoming.getStringOr("fromName", "") : incoming.getStringOr("toName", ""), (incoming.getLongOr("expires", now) - now + 19) / 20));
			MutableComponent wardNames = Component.empty();
			for (String key : wardRegistry.keySet()) {
				CompoundTag ward = wardRegistry.getCompoundOrEmpty(key);
				if (!ward.getStringOr("guardian", "").equals(ownerUuid)) continue;
				if (!wardNames.getSiblings().isEmpty()) wardNames.append(", ");
				wardNames.append(ward.getStringOr("name", ""));
			}
			label(3, child == null ? (wardNames.getSiblings().isEmpty() ? HouseholdService.text("no_ward") : HouseholdService.text("wards", wardNames))
				: HouseholdService.text(currentWard.isEmpty() ? "ward_candidate" : "ward_guardian", CivicRuntime.identity(child).fullName(), currentWard.getStringOr("guardianName", "")));
			preview.setItem(4, sourceInput.copy());
			preview.setItem(5, HouseholdService.deposited(owner, legacyRecord));
			labelLegacy(legacyRecord, death, atLegacy);
			data.set(0, 1);
			data.set(1, page);
			data.set(2, marriage.isEmpty() ? 0 : 1);
			data.set(3, incoming.isEmpty() ? 0 : incoming.getStringOr("to", "").equals(ownerUuid) ? 1 : 2);
			data.set(4, targetPlayer == null ? 0 : 1);
			data.set(5, ceremony ? 1 : 0);
			data.set(6, cfg != null && cfg.enabled() ? 1 : 0);
			// Configuration problems take priority: 2 for missing or disabled config, 1 for an
			// economy that is not ready, 3 when the arena check fails.
			int status = cfg == null || !cfg.enabled() ? 2 : !EconomyJournal.ready() ? 1 : !arena ? 3 : 0;
			long lastRequest = view.getCompoundOrEmpty("requested").getLongOr(ownerUuid, -(cfg == null ? 1200 : cfg.proposalWaitTicks()));
			int requestDelay = (int) Math.max(0, (cfg == null ? 1200 : cfg.proposalWaitTicks()) - Math.max(0, now - lastRequest));
			data.set(21, (requestDelay + 19) / 20);
			// Page-specific hints replace status 0 only while nothing is armed.
			if (status == 0 && armed == 0) {
				if (page == 0 && marriage.isEmpty() && incoming.isEmpty())
					status = targetPlayer == null ? 5 : !ceremony ? 6 : requestDelay > 0 ? 7 : 0;
				else if (page == 1 && child == null) status = 11;
				else if (page == 1 && !currentWard.isEmpty()) status = currentWard.getStringOr("guardian", "").equals(ownerUuid) ? 21 : 22;
				else if (page == 1 && currentWard.isEmpty() && cfg != null) status = !HouseholdService.eligibleWard(owner, child) ? HouseholdService.wardBlockedStatus(owner, child)
					: state.wards(owner.getUUID()) >= cfg.wardsPerGuardian() ? 12 : 0;
				else if (page == 2 && legacyRecord.isEmpty()) status = anchor == null || !HouseholdService.anchor(owner, owner.level(), anchor, true)
					? 8 : targetPlayer == null ? 5 : !HouseholdService.depositable(owner, slot, sourceInput) ? 9 : 0;
				// Legacy limit reached for this pair takes priority over the other page 2 hints.
				if (page == 2 && targetPlayer != null && cfg != null && !state.canAddLegacy(owner.getUUID(), targetPlayer.getUUID(), cfg)) status = 14;
			}
			// If the deposited item would not fit into the owner's inventory, sealing and
			// withdrawing (bits 18 and 19, and the seal confirm bit 25) are removed and status 10
			// is shown, armed or not.
			if (page == 2 && atLegacy && (mask & 3L << 18) != 0 && CivicInventory.inserted(owner, HouseholdService.deposited(owner, legacyRecord)) == null) {
				status = 10;
				mask &= ~(3L << 18 | 1L << 25);
				data.set(8, (int) (mask & 0x7FFF));
				data.set(9, (int) (mask >>> 15));
			}
			data.set(7, status);
			data.set(8, (int) (mask & 0x7FFF));
			data.set(9, (int) (mask >>> 15));
			data.set(10, token & 0x7FFF);
			data.set(11, token >>> 15);
			data.set(12, armed);
			data.set(13, slot + 1);
			data.set(14, legacyRecord.isEmpty() ? 0 : legacyRecord.getIntOr("state", 2) + 1);
			data.set(15, legacyOwner ? 1 : legacyHeir ? 2 : 0);
			data.set(16, death);
			data.set(17, atLegacy ? 1 : 0);
			data.set(18, legacies.size());
			data.set(19, nearby.size());
			data.set(20, child == null ? 0 : 1);
		} catch (RuntimeException failure) {
			// Any runtime failure marks the view failed and clears both mask halves, so allows
			// rejects every action, navigation included, until a later refresh succeeds.
			data.set(0, 2);
			data.set(8, 0);
			data.set(9, 0);
			data.set(7, 4);
		}
	}

	/**
	 * Builds the multi-line legacy text in slot 6 from the record and the precomputed death proof
	 * and location check.
	 */
	private void labelLegacy(CompoundTag record, int death, boolean atLegacy) {
		if (record.isEmpty()) {
			label(6, HouseholdService.text("no_legacy"));
			return;
		}
		ItemStack display = preview.getItem(5);
		// When the record exists but no deposited item shows, slot 6 keeps its previous label.
		if (display.isEmpty()) return;
		BlockPos position = BlockPos.of(record.getLongOr("position", 0));
		ArrayList<Component> lines = new ArrayList<>();
		lines.add(HouseholdService.text("legacy_parties", record.getStringOr("ownerName", ""), record.getStringOr("heirName", "")));
		lines.add(HouseholdService.text("legacy_place", DimensionLabels.name(Identifier.parse(record.getStringOr("dimension", ""))),
			position.getX(), position.getY(), position.getZ()));
		lines.add(HouseholdService.text(record.getIntOr("state", 2) == 1 ? "legacy_released"
			: death == 1 ? "legacy_ready" : death < 0 ? "legacy_reading" : "legacy_sealed"));
		if (!atLegacy) lines.add(HouseholdService.text("legacy_go_to_origin"));
		MutableComponent joined = Component.empty();
		for (Component line : lines) {
			if (!joined.getSiblings().isEmpty()) joined.append("\n");
			joined.append(line);
		}
		label(6, joined);
	}

	/**
	 * Reads back the label written to slot 6.
	 */
	public Component legacyDescription() { return preview.getItem(6).getHoverName(); }

	@Override
	public void broadcastChanges() {
		// Refreshes at most once every 10 game ticks, before the base class sends the changed
		// slots and data.
		if (player instanceof ServerPlayer owner && owner.level().getGameTime() >= nextRefresh) {
			nextRefresh = owner.level().getGameTime() + 10;
			refreshView();
		}
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player player) {
		// On the server the menu closes when the owner changes dimension or HouseholdService.view
		// rejects the owner; the client only checks the player.
		return player == this.player && (!(player instanceof ServerPlayer owner) || owner.level().dimension().equals(dimension) && HouseholdService.view(owner));
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

	@Override
	public void clicked(int slot, int button, ContainerInput input, Player player) {
		// Read-only projection: no slot accepts or transfers items.
	}

	@Override
	public boolean clickMenuButton(Player player, int encoded) {
		// Accepts only the owning server player while this menu is open and valid; negative codes
		// are rejected.
		if (player != this.player || !(player instanceof ServerPlayer owner) || owner.containerMenu != this || !stillValid(owner) || encoded < 0) return false;
		int action = encoded & 31;
		// Stale tokens, disallowed actions and clicks within 5 ticks of the last accepted one are
		// ignored.
		if ((encoded >>> 5) != token || !allows(action) || owner.level().getGameTime() < nextInput) return false;
		nextInput = owner.level().getGameTime() + 5;
		// Actions 0 to 2 select the page directly.
		if (action < 3) {
			page = action;
			armed = 0;
			signed = false;
		} else if (action == 3 || action == 4) moveTarget(action == 3 ? -1 : 1);
		else if (action == 13 || action == 14) moveSlot(action == 13 ? -1 : 1);
		else if (action == 16 || action == 17) moveLegacy(action == 16 ? -1 : 1);
		else if (action == 9 || action == 15 || action == 18) {
			// Arming a deposit checks the input snapshot first and disarms with a message if the
			// item is not supported.
			if (action == 15 && !HouseholdService.supportedItem(owner, inputAtView)) {
				owner.sendOverlayMessage(HouseholdService.text("item_limit", 16384));
				armed = 0;
			} else armed = action == 9 ? 1 : action == 15 ? 2 : 3;
		} else if (action == 23) armed = 0;
		else if (action == 21) owner.sendSystemMessage(HouseholdService.document(owner));
		else if (action == 22) {
			// Closing returns at once without a refresh, because the menu is gone.
			owner.closeContainer();
			return true;
		} else {
			// perform returns false when the live state no longer matches the snapshot, and the
			// player is told the view changed.
			boolean done = HouseholdService.perform(this, action);
			if (!done) owner.sendOverlayMessage(HouseholdService.text("view_changed"));
			else if (action == 5) {
				ServerPlayer addressee = owner.level().getServer().getPlayerList().getPlayer(target);
				if (addressee != null) addressee.sendSystemMessage(HouseholdService.text("proposal_notice", owner.getName()));
			} else if (action == 6) {
				owner.level().playSound(null, owner.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 0.65F, 1.0F);
				owner.level().sendParticles(ParticleTypes.HEART, owner.getX(), owner.getY() + 1.0, owner.getZ(), 4, 0.5, 0.3, 0.5, 0.0);
			}
			// Every executed action clears the arm and the signature, which forces a new token.
			armed = 0;
			signed = false;
		}
		// The full resync sends the new token and mask immediately instead of waiting for the
		// throttled refresh.
		refreshView();
		broadcastFullState();
		return true;
	}
}
