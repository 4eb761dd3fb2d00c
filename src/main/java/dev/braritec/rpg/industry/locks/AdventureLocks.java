/*
 * Controls lockpicking of one iron door position inside kind-0 trial rooms. prepared identifies a
 * qualifying door and gives it a stable key, and manualUse and begin check land, readiness,
 * settings, player state and pick durability before recording a per-player Work job. work runs on
 * each use tick and announces pin progress. After workTicks it commits inside an EconomyJournal
 * transaction that records the key, wears the pick and awards archaeology XP. tick then finishes
 * committed jobs by opening the door and drops running jobs whose conditions fail.
 */
package dev.braritec.rpg.industry.locks;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.trial.TrialRooms;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AdventureLocks {
	public record Door(ServerLevel level, BlockPos root, String key) {}
	/**
	 * Captures starting position, health, tick count and the exact tool stack so later checks can
	 * detect movement, damage or a swapped item; pin is the last announced stage and committing
	 * marks a submitted transaction.
	 */
	private static final class Work {
		final ServerPlayer actor; final Door door; final InteractionHand hand; final ItemStack tool;
		final Vec3 start; final float health; final int began; final LockConfig config; int pin; boolean committing;
		Work(ServerPlayer p, Door d, InteractionHand h, LockConfig c) { actor = p; door = d; hand = h; tool = p.getItemInHand(h); start = p.position(); health = p.getHealth(); began = p.tickCount; config = c; }
	}
	/**
	 * Jobs per server keyed by player UUID, so a player has at most one job.
	 */
	private static final Map<MinecraftServer, Map<UUID, Work>> ACTIVE = new WeakHashMap<>();
	private static final Set<MinecraftServer> BOOTED = Collections.newSetFromMap(new WeakHashMap<>());
	private static boolean registered;

	private AdventureLocks() {}

	public static Component text(String key, Object... args) { return Component.translatable("lockpicking.braritec_rpg." + key, args); }
	public static Component document(ServerPlayer p) {
		var body = text("help_intro");
		var c = LockConfig.get(p.level().getServer()).orElse(null);
		if (c == null || !c.enabled()) return body.copy().append("\n\n").append(text("paused"));
		return body.copy().append("\n\n").append(text("help_cost", c.workTicks() / 20.0, c.wear())).append("\n\n").append(text("help_rules"));
	}
	public static void initializeEconomy() {
		if (registered) return; registered = true;
		// The name "adventure_locks" matches the attachment named in the commit transaction, so
		// the journal can snapshot and restore the opened set around it.
		EconomicAttachments.register("adventure_locks", new EconomicAttachments.Part(s -> AdventureLockState.get(s).snapshot(s), (s, t) -> AdventureLockState.get(s).restore(s, t)));
	}
	private static Map<UUID, Work> jobs(MinecraftServer s) { return ACTIVE.computeIfAbsent(s, k -> new LinkedHashMap<>()); }

	public static Door prepared(ServerLevel l, BlockPos hit) {
		if (!l.hasChunkAt(hit)) return null;
		var state = l.getBlockState(hit);
		if (!state.is(Blocks.IRON_DOOR)) return null;
		// Either half may be targeted; root is always the lower half, so both halves produce the
		// same key.
		var root = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? hit.below() : hit;
		if (!l.hasChunkAt(root) || !l.hasChunkAt(root.above())) return null;
		var room = TrialRooms.find(l, root);
		// Only the door at room-relative (3, 3, 16) in a kind-0 room qualifies.
		if (room == null || room.kind() != 0 || !root.equals(room.pos(3, 3, 16))) return null;
		// The door only counts when the archive next to it proves the room was generated naturally.
		var archive = room.pos(2, 3, 17);
		if (!l.hasChunkAt(archive) || !(l.getBlockEntity(archive) instanceof ArchiveProof proof) || !proof.forest$naturalArchive(l)) return null;
		var lower = l.getBlockState(root); var upper = l.getBlockState(root.above());
		var facing = room.rotation().rotate(Direction.EAST);
		// Both halves must be present, form one door, and face the room rotation applied to EAST.
		if (!lower.is(Blocks.IRON_DOOR) || !upper.is(Blocks.IRON_DOOR) || lower.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER || upper.getValue(DoorBlock.HALF) != DoubleBlockHalf.UPPER || lower.getValue(DoorBlock.FACING) != facing || upper.getValue(DoorBlock.FACING) != facing) return null;
		return new Door(l, root.immutable(), l.dimension().identifier() + "|" + room.key() + "|" + root.asLong());
	}

	private static boolean claimed(Door d) {
		var backend = BasePlatform.get();
		// A missing platform counts as claimed, so no lock can be picked without it; a territory
		// on either half is enough.
		return backend == null || backend.territory(d.level(), d.root()) != null || backend.territory(d.level(), d.root().above()) != null;
	}
	private static boolean allowed(ServerPlayer p, Door d) {
		return p.level() == d.level() && p.isWithinBlockInteractionRange(d.root(), 0) && !claimed(d)
				&& LivingTools.access(p, d.root(), true) && LivingTools.access(p, d.root().above(), true);
	}
	private static boolean ready(MinecraftServer s) {
		if (!EconomyJournal.ready()) return false;
		// A load failure is swallowed and reported only as not ready; BOOTED is set only after a
		// successful get.
		try { AdventureLockState.get(s); BOOTED.add(s); return true; }
		catch (Exception failure) { return false; }
	}
	private static boolean opened(Door d) {
		// A door whose opening is still being committed does not count as opened yet.
		return BOOTED.contains(d.level().getServer()) && AdventureLockState.get(d.level().getServer()).opened(d.key())
				&& jobs(d.level().getServer()).values().stream().noneMatch(w -> w.committing && w.door.key().equals(d.key()));
	}
	public static boolean sealed(ServerLevel l, BlockPos at) {
		var d = prepared(l, at);
		if (d == null) return false;
		// Any failure reading state counts as sealed, and before the first load opened is false,
		// so the door is also sealed then.
		try { return !opened(d); }
		catch (Exception invalid) { return true; }
	}

	public static boolean begin(ServerPlayer p, BlockPos at, InteractionHand hand) {
		var d = prepared(p.level(), at);
		if (d == null) { p.sendOverlayMessage(text("adventure_only")); return false; }
		if (!allowed(p, d)) { p.sendOverlayMessage(text("protected")); return false; }
		var server = p.level().getServer();
		if (!ready(server)) { p.sendOverlayMessage(text("paused")); return false; }
		if (opened(d)) { p.sendOverlayMessage(text("already_open")); return false; }
		var config = LockConfig.get(server).orElse(null);
		if (config == null || !config.enabled()) { p.sendOverlayMessage(text("paused")); return false; }
		// Refuses riders, gliders, swimmers, recently hurt players, an open container or an item
		// held on the cursor.
		if (!EconomyRealm.player(p) || p.isPassenger() || p.isFallFlying() || p.isSwimming() || p.hurtTime > 0 || p.containerMenu != p.inventoryMenu || !p.containerMenu.getCarried().isEmpty()) {
			p.sendOverlayMessage(text("unsafe")); return false;
		}
		var tool = p.getItemInHand(hand);
		// Remaining durability must cover the wear: a pick with 64 max and 61 damage has 3 left
		// and is refused at wear 4.
		if (!(tool.getItem() instanceof LockpickItem) || tool.getMaxDamage() - tool.getDamageValue() < config.wear()) { p.sendOverlayMessage(text("worn", config.wear())); return false; }
		var jobs = jobs(server);
		var previous = jobs.get(p.getUUID());
		if (previous != null) {
			// A repeated use on the same door with the same stack counts as the job already
			// running.
			if (previous.tool == tool && previous.door.key().equals(d.key())) return true;
			p.sendOverlayMessage(text("busy")); return false;
		}
		// sessions caps jobs across the whole server, and one door can have only one job at a
		// time.
		if (jobs.size() >= config.sessions() || jobs.values().stream().anyMatch(w -> w.door.key().equals(d.key()))) {
			p.sendOverlayMessage(text("busy")); return false;
		}
		jobs.put(p.getUUID(), new Work(p, d, hand, config));
		p.startUsingItem(hand);
		p.sendOverlayMessage(text("start", config.workTicks() / 20.0, config.wear()));
		return true;
	}

	private static boolean valid(Work w) {
		var p = w.actor;
		// Cancels on moving more than 0.35 blocks (0.1225 is its square), health below the
		// starting value, being hurt, riding, gliding, swimming, an open container or lost access;
		// healing does not cancel.
		if (p.hasDisconnected() || !EconomyRealm.player(p) || p.level() != w.door.level() || !p.isUsingItem()
				|| p.getUseItem() != w.tool || p.getItemInHand(w.hand) != w.tool || p.position().distanceToSqr(w.start) > 0.1225 || p.getHealth() < w.health || p.hurtTime > 0
				|| p.isPassenger() || p.isFallFlying() || p.isSwimming() || p.containerMenu != p.inventoryMenu || !allowed(p, w.door)) return false;
		// The player must still be looking at the same door within 5 blocks; either half matches
		// because prepared normalizes to the root.
		var hit = p.pick(5, 0, false);
		return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
				&& Optional.ofNullable(prepared(p.level(), block.getBlockPos())).map(d -> d.key().equals(w.door.key())).orElse(false);
	}

	public static void work(ServerPlayer p, ItemStack tool) {
		var work = jobs(p.level().getServer()).get(p.getUUID());
		if (work == null || work.committing) return;
		if (tool != work.tool || !valid(work)) { cancel(p); p.stopUsingItem(); p.sendOverlayMessage(text("cancelled")); return; }
		int elapsed = p.tickCount - work.began;
		// Four stages: with workTicks 80, elapsed 20, 40 and 60 give pins 1, 2 and 3, and 80 is
		// capped at 3, so the last stage is the commit itself.
		int pin = Math.min(3, elapsed * 4 / work.config.workTicks());
		if (pin > work.pin) {
			work.pin = pin;
			p.level().playSound(null, work.door.root(), SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.BLOCKS, 0.35F, 0.8F + 0.2F * pin);
			p.sendOverlayMessage(text("progress", pin, 4));
		}
		if (elapsed < work.config.workTicks()) return;
		// cancel skips committing jobs, so setting the flag first keeps the job for tick even if a
		// cancel follows stopUsingItem.
		work.committing = true;
		p.stopUsingItem();
		boolean accepted = EconomyJournal.runAttached(List.of(p), "adventure_lock_open", Set.of("adventure_locks"), () -> {
			// Every condition is checked again inside the transaction, because the world may have
			// changed since the last validated tick.
			if (!allowed(p, work.door) || p.getItemInHand(work.hand) != work.tool || work.tool.getMaxDamage() - work.tool.getDamageValue() < work.config.wear()
					|| !Optional.ofNullable(prepared(p.level(), work.door.root())).map(d -> d.key().equals(work.door.key())).orElse(false)) return false;
			// If the key is already recorded, nothing is worn or awarded.
			if (!AdventureLockState.get(p.level().getServer()).open(work.door.key())) return false;
			work.tool.hurtAndBreak(work.config.wear(), p, work.hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
			ProfessionWork.award(p, Profession.ARCHAEOLOGY, work.config.archaeologyXp(), "archaeology:adventure_lock");
			p.getInventory().setChanged();
			return true;
		});
		// On acceptance the job stays, marked committing, until tick sees the journal release the
		// player.
		if (!accepted) { jobs(p.level().getServer()).remove(p.getUUID()); p.sendOverlayMessage(text("paused")); }
	}

	/**
	 * A committing job is never removed here; tick owns it until it finishes.
	 */
	public static void cancel(ServerPlayer p) { var m = ACTIVE.get(p.level().getServer()); if (m != null) { var w = m.get(p.getUUID()); if (w != null && !w.committing) m.remove(p.getUUID()); } }

	public static void tick(MinecraftServer s) {
		if (!BOOTED.contains(s)) ready(s);
		var map = ACTIVE.get(s);
		if (map == null) return;
		var iterator = map.values().iterator();
		while (iterator.hasNext()) {
			var w = iterator.next();
			if (w.committing) {
				// Waits while the journal is not ready or still holds this player.
				if (!EconomyJournal.ready() || EconomyJournal.locked(w.actor)) continue;
				iterator.remove();
				// If the key was not recorded or the player left, the job ends with no message and
				// no opening.
				if (!AdventureLockState.get(s).opened(w.door.key()) || w.actor.hasDisconnected()) continue;
				w.actor.sendOverlayMessage(text("opened"));
				if (allowed(w.actor, w.door)) {
					var d = prepared(w.door.level(), w.door.root());
					// The door opens only if the player still has access and the door still
					// qualifies.
					if (d != null) ((DoorBlock) Blocks.IRON_DOOR).setOpen(w.actor, d.level(), d.level().getBlockState(d.root()), d.root(), true);
				}
				continue;
			}
			if (!valid(w)) { iterator.remove(); w.actor.stopUsingItem(); }
		}
	}

	public static InteractionResult manualUse(ServerPlayer p, BlockPos at) {
		var d = prepared(p.level(), at);
		// null tells the caller this block is not handled here.
		if (d == null) return null;
		// On claimed ground only lockpicking is refused; other use is left to default handling.
		if (claimed(d)) {
			for (var hand : InteractionHand.values()) if (p.getItemInHand(hand).getItem() instanceof LockpickItem) {
				p.sendOverlayMessage(text("protected"));
				return InteractionResult.FAIL;
			}
			return null;
		}
		if (!allowed(p, d)) { p.sendOverlayMessage(text("protected")); return InteractionResult.FAIL; }
		if (!ready(p.level().getServer())) { p.sendOverlayMessage(text("paused")); return InteractionResult.FAIL; }
		if (opened(d)) {
			var open = d.level().getBlockState(d.root());
			((DoorBlock) Blocks.IRON_DOOR).setOpen(p, d.level(), open, d.root(), !open.getValue(DoorBlock.OPEN));
			return InteractionResult.SUCCESS;
		}
		// Main hand is checked before the off hand; CONSUME is returned even when begin refuses,
		// since begin sends its own message.
		for (var hand : InteractionHand.values()) if (p.getItemInHand(hand).getItem() instanceof LockpickItem) { begin(p, at, hand); return InteractionResult.CONSUME; }
		p.sendOverlayMessage(text("locked"));
		return InteractionResult.CONSUME;
	}

	/**
	 * Drops all per-server state in this package, so the next access reloads lock state and
	 * settings.
	 */
	public static void clear(MinecraftServer s) { ACTIVE.remove(s); BOOTED.remove(s); AdventureLockState.clear(s); LockConfig.clear(s); }
}
