/*
 * Applies rune enchantments on weapons and shields. Cadence shortens bow draw time and changes
 * crossbow recovery, and Guard Step speeds up a blocking player while energy is paid in pulses.
 * playerTick runs for each player and keeps a movement-speed modifier in step with blocking; clear
 * strips the modifier and the payment times for one server. Energy spending is injected through
 * energy, and until it is set every payment fails, so Guard Step stays off.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.profession.Profession;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Runic combat arts. */
public final class CombatRunes {
	public enum Kind {
		CADENCE("runic_cadence", Profession.ENCHANTING, 30),
		BALLISTIC("runic_ballistic", Profession.WOODWORKING, 30),
		GUARD_STEP("runic_guard_step", Profession.SMITHING, 30),
		MEASURED_FUSE("runic_measured_fuse", Profession.PYROTECHNICS, 30);
		/**
		 * teacher is the profession that forProfession groups the rune under.
		 */
		public final String id; public final Profession teacher; public final int level;
		Kind(String id, Profession teacher, int level) { this.id = id; this.teacher = teacher; this.level = level; }
	}
	private static final Identifier GUARD = IndustryCatalog.id("guard_step_mobility");
	/**
	 * Game time at which each player's next Guard Step pulse is due; the weak keys let players
	 * that are no longer referenced drop out.
	 */
	private static final Map<ServerPlayer, Long> PAID = new WeakHashMap<>();
	private static BiPredicate<ServerPlayer, Integer> ENERGY = (p, cost) -> false;

	public static void energy(BiPredicate<ServerPlayer, Integer> value) { ENERGY = Objects.requireNonNull(value); }
	public static boolean has(ItemStack stack, Kind kind) {
		if (stack == null || stack.isEmpty()) return false;
		ItemEnchantments e = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
		// A rune counts only when an enchantment with the kind's id has a level above zero.
		return e.keySet().stream().anyMatch(key -> key.is(IndustryCatalog.id(kind.id)) && e.getLevel(key) > 0);
	}
	public static int draw(ItemStack bow, int base) {
		// Draw time shrinks by the configured ticks but never goes below 8: base 20 with a
		// reduction of 5 gives 15, and base 10 gives 8.
		return has(bow, Kind.CADENCE) ? Math.max(8, base - RunicArtRules.get().cadenceDrawTicks()) : base;
	}
	public static int recovery(ItemStack crossbow, int base) {
		return has(crossbow, Kind.CADENCE) ? base + RunicArtRules.get().cadenceRecoveryTicks() : base;
	}
	public static List<Kind> forProfession(Profession profession) {
		return Arrays.stream(Kind.values()).filter(rune -> rune.teacher == profession).toList();
	}
	public static void playerTick(ServerPlayer player) {
		AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED); if (attr == null) return;
		ItemStack shield = player.isBlocking() ? player.getItemBlockingWith() : null;
		boolean active = WorkRunes.ready(player) && has(shield, Kind.GUARD_STEP);
		// Overworld time is used so due times compare the same way in every dimension.
		long now = player.level().getServer().overworld().getGameTime();
		// A missing entry reads as 0, so the first active tick always pays. A successful payment
		// pushes the due time forward by the pulse length; a failed one switches the rune off for
		// this tick.
		if (active && PAID.getOrDefault(player, 0L) <= now) {
			if (ENERGY.test(player, RunicArtRules.get().guardPulseCost())) PAID.put(player, now + RunicArtRules.get().guardPulseTicks());
			else active = false;
		}
		// The modifier is added only when absent, so repeated ticks never stack it; it multiplies
		// total speed and is removed as soon as blocking, readiness or payment stops.
		if (active) { if (!attr.hasModifier(GUARD)) attr.addTransientModifier(new AttributeModifier(GUARD, RunicArtRules.get().guardAdditionalSpeed(),
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
		else attr.removeModifier(GUARD);
	}
	public static void clear(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			AttributeInstance attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
			if (attr != null) attr.removeModifier(GUARD);
		}
		// Only entries for this server's players are dropped.
		PAID.keySet().removeIf(player -> player.level().getServer() == server);
	}
	private CombatRunes() {}
}
