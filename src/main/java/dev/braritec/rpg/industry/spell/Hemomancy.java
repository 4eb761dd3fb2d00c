/*
 * Runs a carmine-seal pact: drawing a CarmineSealItem, then releasing it successfully, spends
 * stones and seal durability and commits the configured health value, in return for a timed pact
 * holding credits that each take one point off a spell cost. Per-player state lives in four
 * weak-keyed maps: active pacts, in-progress draw snapshots, the earliest next draw tick and the
 * last overlay notice. The call order is available, then begin when the draw starts, tick every
 * server tick to drop changed or damaged draws, and release at the end. During casts discount and
 * then spent are called, and disconnect and clear drop a player's or a server's entries.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class Hemomancy {
	/**
	 * An active pact stays usable in its level until server tick until while credits remain, and
	 * only under the config it was bought with.
	 */
	private record Pact(ServerLevel level, long until, int credits, HemomancyConfig config) {}
	// Snapshot taken when a draw starts, used to detect damage taken while drawing
	private record Draw(ServerLevel level, long tick, ItemStack source, float health, int hurt,
			int damage, int absorbed, HemomancyConfig config) {}
	private record Notice(String key, long until) {}

	/**
	 * Weak keys let discarded player objects be collected, but disconnect and clear still remove
	 * entries explicitly.
	 */
	private static final Map<ServerPlayer, Pact> PACTS = new WeakHashMap<>();
	private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
	/**
	 * Server tick before which begin refuses; each accepted start sets it 20 ticks ahead.
	 */
	private static final Map<ServerPlayer, Long> NEXT_DRAW = new WeakHashMap<>();
	private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("hemomancy.braritec_rpg." + key, args);
	}

	// Suppresses repeating the same overlay message within one second
	private static void notice(ServerPlayer player, String key, Object... args) {
		long now = player.level().getServer().getTickCount();
		Notice old = NOTICES.get(player);
		// Example: a context notice sent at tick 100 blocks another context notice until tick 120,
		// but a different key goes out at once and restarts the window.
		if (old != null && old.key().equals(key) && now < old.until()) return;
		NOTICES.put(player, new Notice(key, now + 20L));
		player.sendOverlayMessage(text(key, args));
	}

	/**
	 * These are the conditions for holding a pact at all: a live connection, being the server's
	 * current object for this UUID, not removed, and clear of the profession, artifact, account,
	 * tutorial, prison and economy locks.
	 */
	private static boolean pactContext(ServerPlayer player) {
		return player.connection != null && player.connection.isAcceptingMessages()
				&& player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player && !player.isRemoved()
				&& ProfessionWork.ready() && !ProfessionWork.invalid(player) && ArtifactRuntime.context(player)
				&& !AccountRuntime.blocked(player) && !TutorialService.borrowed(player)
				&& !PrisonService.restricted(player) && !EconomyJournal.locked(player);
	}

	/**
	 * Draws also need the player's own inventory screen open and the selected hotbar slot
	 * accessible.
	 */
	private static boolean context(ServerPlayer player) {
		return pactContext(player) && player.containerMenu == player.inventoryMenu
				&& LivingTools.inventoryAccess(player, player.getInventory().getSelectedSlot());
	}

	/**
	 * Lazily expires the pact: it survives only in the same level, before its end tick, with
	 * credits, while the config is enabled and equal to the bought one and pactContext holds;
	 * anything else removes the entry.
	 */
	private static Pact current(ServerPlayer player) {
		Pact pact = PACTS.get(player);
		if (pact == null) return null;
		HemomancyConfig settings = HemomancyConfig.get(player.level().getServer()).orElse(null);
		if (pact.level() == player.level() && player.level().getServer().getTickCount() < pact.until()
				&& pact.credits() >= 1 && settings != null && settings.enabled() && settings.equals(pact.config())
				&& pactContext(player)) return pact;
		PACTS.remove(player);
		return null;
	}

	public static int remaining(ServerPlayer player) {
		Pact pact = current(player);
		return pact == null ? 0 : pact.credits();
	}

	public static long remainingTicks(ServerPlayer player) {
		Pact pact = current(player);
		return pact == null ? 0L : Math.max(0L, pact.until() - player.level().getServer().getTickCount());
	}

	private static int damage(ServerPlayer player) {
		return player.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_TAKEN));
	}

	private static int absorbed(ServerPlayer player) {
		return player.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_ABSORBED));
	}

	/**
	 * A health drop, a new mob-hit timestamp or any change in damage-taken or damage-absorbed
	 * statistics counts, so even a fully absorbed hit breaks the draw.
	 */
	private static boolean interrupted(ServerPlayer player, Draw draw) {
		return player.getHealth() < draw.health()
				|| player.getLastHurtByMobTimestamp() != draw.hurt()
				|| damage(player) != draw.damage()
				|| absorbed(player) != draw.absorbed();
	}

	/**
	 * Checks run in a fixed order, and the first failure becomes the one notice key shown; e.g. a
	 * paused config reports paused even if knowledge is also lacking. With notify false, nothing
	 * is shown.
	 */
	public static boolean available(ServerPlayer player, boolean notify) {
		HemomancyConfig settings = HemomancyConfig.get(player.level().getServer()).orElse(null);
		String reason = null;
		if (settings == null || !settings.enabled()) reason = "paused";
		else if (!context(player) || player.hurtTime > 0) reason = "context";
		else if (SpellForgeMenu.knowledge(player) < 3) reason = "knowledge";
		else if (!ArtifactToolReceipt.reconcile(player)) reason = "recovery";
		else if (current(player) != null) reason = "active";
		else if (player.getHealth() < settings.healthFloor() + settings.health()) reason = "health";
		else if (!player.getMainHandItem().isDamageableItem() || player.getMainHandItem().getDamageValue()
				>= player.getMainHandItem().getMaxDamage()) reason = "durability";
		else if (PACTS.size() >= 128 && !PACTS.containsKey(player)) reason = "capacity";
		else {
			// The cooldown is kept on the ledger in wall-clock milliseconds, unlike the tick-based
			// pact and draw timers, and the wait is rounded up to whole seconds; e.g. 1_001 ms
			// shows as 2.
			ArtifactLedger ledger = ArtifactLedger.get(player.level().getServer());
			long now = System.currentTimeMillis();
			long wait = ledger.remainingTool(player.getUUID(), "carmine_seal", now);
			if (wait > 0L) {
				if (notify) notice(player, "wait", (wait + 999L) / 1_000L);
				return false;
			}
			// A full ledger reports the same capacity key as the 128-pact limit.
			if (!ledger.room(player.getUUID(), now)) reason = "capacity";
		}
		if (reason != null && notify) notice(player, reason);
		return reason == null;
	}

	/**
	 * Requires the exact main-hand object holding a single CarmineSealItem and a passing available
	 * check, then enforces the 20-tick restart gap and the 128-draw cap.
	 */
	public static boolean begin(ServerPlayer player, ItemStack source) {
		if (source != player.getMainHandItem() || !(source.getItem() instanceof CarmineSealItem)
				|| source.getCount() != 1 || !available(player, true)) return false;
		long now = player.level().getServer().getTickCount();
		if (now < NEXT_DRAW.getOrDefault(player, 0L)) return false;
		if (DRAWS.size() >= 128 && !DRAWS.containsKey(player)) {
			notice(player, "capacity");
			return false;
		}
		// available has just returned true, which needs a present, enabled config, so this cannot
		// throw here.
		HemomancyConfig settings = HemomancyConfig.get(player.level().getServer()).orElseThrow();
		NEXT_DRAW.put(player, now + 20L);
		// A copy of the stack is stored so release and tick can compare contents with
		// ItemStack.matches.
		DRAWS.put(player, new Draw(player.level(), now, source.copy(), player.getHealth(),
				player.getLastHurtByMobTimestamp(), damage(player), absorbed(player), settings));
		notice(player, "preview", settings.health(), settings.stones(), settings.credits(),
				settings.duration() / 20D);
		return true;
	}

	public static boolean release(ServerPlayer player, ItemStack source) {
		Draw draw = DRAWS.remove(player);
		HemomancyConfig settings = HemomancyConfig.get(player.level().getServer()).orElse(null);
		long now = player.level().getServer().getTickCount();
		// Every start condition is checked again: the same config and level, a hold of between
		// draw() and 100 ticks, and the same unchanged main-hand stack; e.g. with draw 20,
		// releasing at 15 or at 120 ticks reports changed.
		if (draw == null || settings == null || !settings.equals(draw.config()) || draw.level() != player.level()
				|| now - draw.tick() < settings.draw() || now - draw.tick() > 100L
				|| source != player.getMainHandItem() || !ItemStack.matches(source, draw.source())) {
			notice(player, "changed");
			return false;
		}
		if (interrupted(player, draw)) {
			notice(player, "interrupted");
			return false;
		}
		// Availability is checked again because health, pacts or the cooldown may have changed
		// during the draw.
		if (!available(player, true)) return false;
		List<ItemStack> inventory = ProfessionTransaction.inventory(player);
		if (!ProfessionTransaction.take(player, inventory, ScrollInscription.stone(), settings.stones())) {
			notice(player, "materials", settings.stones());
			return false;
		}
		int slot = player.getInventory().getSelectedSlot();
		ItemStack seal = inventory.get(slot);
		// Wear is the enchantment-adjusted cost of one durability point, clamped to 0–16. If
		// damage plus wear reaches the maximum, the slot is emptied instead; e.g. a seal at 95
		// damage out of 96 with wear 1 breaks.
		int wear = Math.clamp(EnchantmentHelper.processDurabilityChange(player.level(), seal, 1), 0, 16);
		boolean broken = (long) seal.getDamageValue() + wear >= seal.getMaxDamage();
		if (broken) inventory.set(slot, ItemStack.EMPTY);
		else seal.setDamageValue(seal.getDamageValue() + wear);
		// The cooldown receipt is staged on a copy of the activity tag, which commit stores
		// together with the inventory changes.
		CompoundTag activity = ArtifactToolReceipt.stage(ProfessionWork.activity(player).copy(),
				"carmine_seal", System.currentTimeMillis(), settings.cooldown());
		ProfessionTransaction.commit(player, inventory, ProfessionWork.data(player), activity, 0, settings.health());
		ArtifactToolReceipt.reconcile(player);
		// The pact is recorded only after commit, with full credits and an end tick duration ticks
		// from now.
		PACTS.put(player, new Pact(player.level(), now + settings.duration(), settings.credits(), settings));
		if (broken) player.onEquippedItemBroken(source, EquipmentSlot.MAINHAND);
		player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
				SoundSource.PLAYERS, 0.45F, 0.75F);
		player.level().sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1D, player.getZ(),
				8, 0.3D, 0.45D, 0.3D, 0.02D);
		notice(player, "paid", settings.credits(), settings.duration() / 20D);
		return true;
	}

	/**
	 * Takes exactly one point off costs above 1 for any effect but RESTORE while a pact is live;
	 * e.g. cost 3 gets a discount of 1, cost 1 gets none.
	 */
	public static int discount(ServerPlayer player, int cost, SpellFormula formula) {
		return cost > 1 && formula.effect() != SpellFormula.Effect.RESTORE && current(player) != null ? 1 : 0;
	}

	/**
	 * Must follow discount within the same cast: 0 does nothing and 1 consumes a credit. Other
	 * amounts throw, as does a pact that expired between the two calls, and the last credit
	 * removes the pact.
	 */
	public static void spent(ServerPlayer player, int amount) {
		if (amount == 0) return;
		if (amount != 1) throw new IllegalArgumentException("Invalid carmine discount");
		Pact pact = current(player);
		if (pact == null) throw new IllegalStateException("Paid carmine lease disappeared inside server cast");
		if (pact.credits() == 1) {
			PACTS.remove(player);
			notice(player, "spent");
		}
		else PACTS.put(player, new Pact(pact.level(), pact.until(), pact.credits() - 1, pact.config()));
	}

	public static void tick(MinecraftServer server) {
		// Both loops iterate copies because current and the draw checks remove entries while
		// looping.
		for (ServerPlayer player : List.copyOf(PACTS.keySet())) {
			// Players belonging to another server instance are skipped, not removed.
			if (player.level().getServer() != server) continue;
			Pact pact = current(player);
			// Live pacts show a small particle burst once per second.
			if (pact != null && server.getTickCount() % 20 == 0)
				player.level().sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 0.8D, player.getZ(),
						2, 0.15D, 0.3D, 0.15D, 0D);
		}
		for (Map.Entry<ServerPlayer, Draw> entry : List.copyOf(DRAWS.entrySet())) {
			ServerPlayer player = entry.getKey();
			Draw draw = entry.getValue();
			if (player.level().getServer() != server) continue;
			// Draws whose level, context, item use, held stack or 100-tick limit no longer fit are
			// dropped silently; damage stops the item use and shows a notice.
			if (draw.level() != player.level() || !context(player) || !player.isUsingItem()
					|| !ItemStack.matches(player.getMainHandItem(), draw.source())
					|| server.getTickCount() - draw.tick() > 100L) {
				DRAWS.remove(player);
				continue;
			}
			if (interrupted(player, draw)) {
				DRAWS.remove(player);
				player.stopUsingItem();
				notice(player, "interrupted");
			}
		}
	}

	public static void disconnect(ServerPlayer player) {
		PACTS.remove(player);
		DRAWS.remove(player);
		NEXT_DRAW.remove(player);
		NOTICES.remove(player);
	}

	public static void clear(MinecraftServer server) {
		PACTS.keySet().removeIf(player -> player.level().getServer() == server);
		DRAWS.keySet().removeIf(player -> player.level().getServer() == server);
		NEXT_DRAW.keySet().removeIf(player -> player.level().getServer() == server);
		NOTICES.keySet().removeIf(player -> player.level().getServer() == server);
		// The config cache is dropped too, so the next get rereads the file.
		HemomancyConfig.clear(server);
	}

	private Hemomancy() {
	}
}
