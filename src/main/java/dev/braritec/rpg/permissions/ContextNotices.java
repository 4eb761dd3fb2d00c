/*
 * Builds each player's action-bar line from a red risk summary (combat, wounds, rescue, base
 * protection about to expire) and at most one timed feedback notice, and keeps that line current.
 * decorate wraps overlay text sent from elsewhere so it shows under the risk line. tick runs every
 * 10 ticks, refreshes the base and loot notices every 20 ticks through context, and sends the line
 * when it changes. Per-player State holds the current feedback, the tick it expires, and the
 * fields used to detect changes.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.season.SeasonRewards;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ContextNotices {
	public static final String KEY = "notice.braritec_rpg.context";
	/**
	 * Entries go away when a player object is no longer referenced, and tick also removes them
	 * when the player disconnects.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

	private static final class State {
		Component feedback = Component.empty();
		Component last = Component.empty();
		/**
		 * These negative starting values make the first check pass: for any tick count of zero or
		 * more, now minus -12_000 is at least 12_000, so the first base and loot notices are not
		 * held back.
		 */
		long until, lastSent = -100, baseNotice = -12_000, lootNotice = -1_200;
		boolean emitting, owned;
		String feedbackKey = "", baseKey = "";
		/**
		 * -1 means nothing has been seen yet, so the first real band or count always counts as a
		 * change.
		 */
		int baseBand = -1, lootCount = -1;
		BasePlatform.View base;
		ServerLevel baseLevel;
		CompoundTag lootTag;
		int cachedLoot;
	}

	private static State state(ServerPlayer p) { return STATES.computeIfAbsent(p, key -> new State()); }
	private static long nowTick(ServerPlayer p) { return p.level().getServer().getTickCount(); }

	public static boolean marked(Component c) {
		// Lets decorate pass lines already built by envelope through unchanged instead of wrapping
		// them a second time.
		return c != null && c.getContents() instanceof TranslatableContents t && t.getKey().equals(KEY);
	}

	public static Component envelope(Component risk, Component detail) {
		return Component.translatableWithFallback(KEY, "%s\n%s", risk, detail);
	}

	public static Component decorate(ServerPlayer p, Component incoming) {
		// State is only read or written on the server thread, so calls from any other thread get
		// the text back unchanged.
		if (!p.level().getServer().isSameThread() || marked(incoming)) return incoming;
		State s = state(p);
		// While tick is sending its own line, that line must not be stored as feedback.
		if (s.emitting) return incoming;
		if (!incoming.getString().isBlank()) {
			s.feedbackKey = "";
			s.feedback = incoming.copy();
			// Outside feedback shows for 80 ticks. Clearing feedbackKey means neither the "base"
			// nor the "loot" notice can replace it before it expires.
			s.until = nowTick(p) + 80;
		} else {
			s.feedback = Component.empty();
			s.until = 0;
		}
		Component result = compose(p, s);
		s.last = result;
		s.lastSent = nowTick(p);
		// Marks the action bar as showing this class's line, so tick may later send an empty line
		// to clear it.
		s.owned = true;
		return result;
	}

	public static void brief(ServerPlayer p, String text) { brief(p, Component.literal(text)); }
	public static void brief(ServerPlayer p, Component text) { p.sendOverlayMessage(text); }

	public static int pendingCount(ServerPlayer p) {
		State s = state(p);
		CompoundTag tag = ((SeasonRewards) p).forestSeasonRewards();
		// The cache is keyed on the tag object's identity, so the count is recomputed only when
		// forestSeasonRewards returns a different instance.
		if (s.lootTag != tag) {
			s.lootTag = tag;
			s.cachedLoot = SeasonService.pendingItemCount(p);
		}
		return s.cachedLoot;
	}

	public static String lootText(int count) {
		return "Botín pendiente: " + count + (count == 1 ? " objeto" : " objetos") + " · /temporada cobrar en el lobby";
	}

	public static String time(long millis) {
		// Rounds up to whole seconds, so 1 ms gives "1 s" and values of zero or below give "0 s".
		// For example, 90_061_000 ms becomes 90_061 s, then 1_501 min, then 25 h, and prints "1 d
		// 1 h".
		long seconds = Math.max(0, (millis + 999) / 1_000);
		if (seconds < 60) return seconds + " s";
		long minutes = seconds / 60;
		if (minutes < 60) return minutes + " min";
		long hours = minutes / 60;
		if (hours < 24) return hours + " h";
		return hours / 24 + " d" + (hours % 24 == 0 ? "" : " " + hours % 24 + " h");
	}

	/**
	 * Moving into another band triggers a new base notice. The limits are 1 min, 5 min, 15 min, 1
	 * h, 6 h and 1 day; band 0 means inactive or expired.
	 */
	private static int band(long millis, boolean active) {
		if (!active || millis <= 0) return 0;
		if (millis <= 60_000) return 1;
		if (millis <= 300_000) return 2;
		if (millis <= 900_000) return 3;
		if (millis <= 3_600_000) return 4;
		if (millis <= 21_600_000) return 5;
		if (millis <= 86_400_000) return 6;
		return 7;
	}

	private static void offer(State s, String key, Component text, long now) {
		// A notice may take the feedback slot only after the current feedback expires, or when it
		// refreshes its own key. Each accepted offer lasts 100 ticks.
		if (now >= s.until || s.feedbackKey.equals(key)) {
			s.feedbackKey = key;
			s.feedback = text;
			s.until = now + 100;
		}
	}

	private static void discard(State s, String key) {
		// Clears the slot only when it holds this key, so outside text and the other notice are
		// left alone.
		if (s.feedbackKey.equals(key)) {
			s.feedbackKey = "";
			s.feedback = Component.empty();
			s.until = 0;
		}
	}

	private static void context(ServerPlayer p, State s) {
		long now = nowTick(p);
		long wall = System.currentTimeMillis();
		// While the client is loading, the player is changing dimension, or the arena has locked
		// activity, context notices are dropped and tracking is reset, so they show again
		// afterwards.
		if (!p.connection.hasClientLoaded() || p.isChangingDimension() || ClassArena.activityLocked(p)) {
			s.base = null;
			s.baseKey = "";
			s.lootCount = -1;
			discard(s, "base");
			discard(s, "loot");
			return;
		}
		BasePlatform.View v = BasePlatform.get() == null
			? null
			: BasePlatform.get().territory(p.level(), p.blockPosition());
		// A base notice needs a territory at the player's position, a nonzero mask for this
		// player, and the position inside that territory.
		if (v == null || v.mask(p.getUUID()) == 0 || !v.contains(p.blockPosition())) {
			s.base = null;
			s.baseKey = "";
			discard(s, "base");
		} else {
			s.base = v;
			s.baseLevel = p.level();
			String key = p.level().dimension().identifier() + ":" + v.beacon();
			int b = band(v.expires() - wall, v.active());
			// The second condition repeats offer's own test, so baseKey, baseBand and baseNotice
			// are only recorded when the offer is actually accepted.
			if ((!key.equals(s.baseKey) || b != s.baseBand || now - s.baseNotice >= 12_000)
					&& (now >= s.until || s.feedbackKey.equals("base"))) {
				offer(s, "base", Component.literal(b == 0 ? "Protección de base inactiva · Revisa el faro"
					: MechanicalRules.PROTECTION.message(time(v.expires() - wall)))
					.withStyle(b <= 3 ? ChatFormatting.YELLOW : ChatFormatting.AQUA), now);
				s.baseKey = key;
				s.baseBand = b;
				s.baseNotice = now;
			}
		}
		if (ClassArena.lobby(p) && !SeasonService.borrowed(p)) {
			int count = pendingCount(p);
			// The loot notice repeats when the count changes or every 1_200 ticks, but only in the
			// lobby and when SeasonService.borrowed is false.
			if (count > 0 && (count != s.lootCount || now - s.lootNotice >= 1_200)
					&& (now >= s.until || s.feedbackKey.equals("loot"))) {
				offer(s, "loot", Component.literal(lootText(count)).withStyle(ChatFormatting.GOLD), now);
				s.lootCount = count;
				s.lootNotice = now;
			}
			if (count == 0) {
				// Once the pending count reaches zero, a loot notice shown earlier is cleared.
				if (s.lootCount > 0) discard(s, "loot");
				s.lootCount = 0;
			}
		} else {
			s.lootCount = -1;
			discard(s, "loot");
		}
	}

	public static Component risk(ServerPlayer p) {
		// A dead or spectating player gets an empty risk line.
		if (!p.isAlive() || p.isSpectator()) return Component.empty();
		int combat = SurvivalCombat.seconds(p);
		int wound = WoundedService.seconds(p);
		int rescue = WoundedService.rescueSeconds(p);
		ArrayList<String> parts = new ArrayList<>();
		if (MechanicalRules.WOUNDED.matches(wound)) parts.add(MechanicalRules.WOUNDED.message(wound));
		if (MechanicalRules.COMBAT.matches(combat)) parts.add(MechanicalRules.COMBAT.message(combat));
		if (rescue > 0) parts.add("Rescate: " + rescue + " s");
		// The disconnect warning takes priority. The teammate hint shows only when the player is
		// wounded and no rescue timer is running.
		if (combat > 0) parts.add("Desconectarte causa muerte");
		else if (wound > 0 && rescue == 0) parts.add("Un compañero puede ayudarte");
		// Uses get rather than state so this method never creates an entry. The View cached by
		// context is checked again against the current level, position and mask, so a stale base
		// is ignored.
		State s = STATES.get(p);
		if (s != null && s.base != null && s.baseLevel == p.level()
				&& s.base.contains(p.blockPosition()) && s.base.mask(p.getUUID()) != 0) {
			long ms = s.base.expires() - System.currentTimeMillis();
			// Only the last minute of protection appears here; longer times are left to the base
			// notice.
			if (!s.base.active() || ms <= 0) parts.add("Base sin protección");
			else if (ms <= 60_000) parts.add("Base: " + time(ms));
		}
		return Component.literal(String.join(" · ", parts)).withStyle(ChatFormatting.RED);
	}

	private static Component compose(ServerPlayer p, State s) {
		Component risk = risk(p);
		Component detail = nowTick(p) < s.until ? s.feedback : Component.empty();
		// Returning empty when both parts are blank lets tick recognise that there is nothing to
		// show.
		if (risk.getString().isEmpty() && detail.getString().isEmpty()) return Component.empty();
		return envelope(risk, detail);
	}

	public static void tick(ServerPlayer p) {
		if (p.tickCount % 10 != 0) return;
		State s = state(p);
		if (p.hasDisconnected()) {
			STATES.remove(p);
			return;
		}
		if (p.tickCount % 20 == 0) context(p, s);
		Component next = compose(p, s);
		long now = nowTick(p);
		// An unchanged non-empty line is sent again once 20 ticks have passed since the last send;
		// an unchanged empty line is never sent again.
		if (next.equals(s.last) && (next.getString().isEmpty() || now - s.lastSent < 20)) return;
		// An empty line is sent only to clear a line this class put there.
		if (next.getString().isEmpty() && !s.owned) return;
		// If decorate is reached during this send it returns the line unchanged; finally resets
		// the flag even if the send throws.
		s.emitting = true;
		try {
			p.sendOverlayMessage(next);
		} finally {
			s.emitting = false;
		}
		s.last = next;
		s.lastSent = now;
		s.owned = !next.getString().isEmpty();
	}

	private ContextNotices() {}
}
