/*
 * Runs guided elytra journeys toward a lodestone compass target or an atlas route point that the
 * player holds. start records a Trip, tick samples it every 10 ticks, and wear spends credit
 * earned from distance closed. A trip ends on death, disconnect, dimension change or arrival.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.industry.atlas.AtlasJournal;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class ProfessionFlight {
	private static final class Trip {
		final GlobalPos target;
		final String dimension;
		final Vec3 origin;
		final double initial;
		Vec3 last;
		long tick;
		/**
		 * best is the closest distance reached so far, progress is closing distance not yet turned
		 * into credit, flying counts fall-flying ticks, and wear is the unspent damage credit.
		 */
		double best;
		double progress;
		int flying;
		int wear;

		Trip(ServerPlayer player, GlobalPos target) {
			this.target = target;
			dimension = player.level().dimension().identifier().toString();
			origin = last = player.position();
			initial = best = Math.sqrt(target.pos().distToCenterSqr(origin));
			tick = player.level().getGameTime();
		}
	}

	private static final Map<ServerPlayer, Trip> TRIPS = new WeakHashMap<>();

	public static boolean start(ServerPlayer player) {
		if (!ProfessionWork.safe(player) || TRIPS.containsKey(player))
			return false;
		GlobalPos target = null;
		// The main hand is read before the off hand, so an off-hand target replaces a main-hand
		// one. Within one stack, a followed atlas route wins over a compass.
		for (var stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
			var compass = stack.is(Items.COMPASS) ? stack.get(DataComponents.LODESTONE_TRACKER) : null;
			if (compass != null && compass.target().isPresent())
				target = compass.target().get();
			if (AtlasExpedition.atlas(stack)) {
				var journal = AtlasJournal.read(stack);
				if (journal.following()) {
					var point = journal.point(journal.route().get(journal.next()));
					target = GlobalPos.of(
							ResourceKey.create(Registries.DIMENSION, Identifier.parse(point.dimension())),
							new BlockPos(point.x(), point.y(), point.z()));
				}
			}
		}
		// 262,144 is 512 squared, so a target less than 512 blocks away is refused.
		if (target == null || !target.dimension().equals(player.level().dimension())
				|| target.pos().distToCenterSqr(player.position()) < 262_144) {
			ProfessionWork.tell(player, "flight_target");
			return false;
		}
		TRIPS.put(player, new Trip(player, target));
		player.closeContainer();
		ProfessionWork.tell(player, "flight_started");
		return true;
	}

	public static boolean active(ServerPlayer player) {
		return TRIPS.containsKey(player);
	}

	public static void cancel(ServerPlayer player) {
		TRIPS.remove(player);
	}

	public static void tick(ServerPlayer player) {
		if (player.level().getServer().getTickCount() % 10 != 0)
			return;
		var trip = TRIPS.get(player);
		if (trip == null)
			return;
		if (!player.isAlive() || player.hasDisconnected()
				|| !trip.dimension.equals(player.level().dimension().identifier().toString())
				|| ProfessionWork.invalid(player)) {
			TRIPS.remove(player);
			return;
		}
		var now = player.level().getGameTime();
		var movement = trip.last.distanceTo(player.position());
		var remaining = Math.sqrt(trip.target.pos().distToCenterSqr(player.position()));
		// A sample counts only when exactly 10 game ticks have passed and the player moved less
		// than 32 blocks. Only a new closest distance adds progress: going from best 1000 to 970
		// gives progress 30, which earns 1 credit and keeps 14.
		if (now - trip.tick == 10 && movement < 32) {
			if (player.isFallFlying()) {
				trip.flying += 10;
				if (remaining < trip.best) {
					trip.progress += trip.best - remaining;
					var earned = (int) (trip.progress / 16);
					trip.wear = Math.min(1_000, trip.wear + earned);
					trip.progress -= earned * 16.0;
					trip.best = remaining;
				}
			}
		}
		trip.last = player.position();
		trip.tick = now;
		// Arrival needs the player within 16 blocks, a best distance at least 480 blocks nearer
		// than the start, and 200 counted flying ticks. The reward interval is keyed by the
		// target's 512-block region.
		if (remaining > 16 || trip.initial - trip.best < 480 || trip.flying < 200)
			return;
		TRIPS.remove(player);
		if (ProfessionEvidence.interval(player,
				"air_route:" + trip.dimension + ":" + Math.floorDiv(trip.target.pos().getX(), 512) + ":"
						+ Math.floorDiv(trip.target.pos().getZ(), 512), 86_400_000L))
			ProfessionEvidence.event(player, Profession.AVIATION, "aerial_journey", 24, 1);
		ProfessionWork.tell(player, "flight_done");
	}

	/**
	 * Applies only while fall flying, and offsets at most the incoming damage from the earned
	 * credit.
	 */
	public static void wear(ServerPlayer player, ItemStack elytra, int damage) {
		var trip = TRIPS.get(player);
		if (trip == null || !player.isFallFlying() || trip.wear <= 0 || damage <= 0)
			return;
		var credit = Math.min(trip.wear, damage);
		trip.wear -= credit;
		ProfessionActions.productiveWear(elytra, credit);
	}

	private ProfessionFlight() {}
}
