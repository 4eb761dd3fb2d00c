/*
 * Refuels the furnace minecarts that serve a colony's freight orders with one piece of coal or
 * charcoal, as a fenced entity change committed through ColonyCommit. plan queues a supply_machine
 * job per cart, reserve takes one fuel item from town stock, and deliver builds an EntityChange
 * carrying the expected Transfer. Each cart carries one marker tag with a sequence number. valid
 * requires the cart to be exactly one step behind with no fuel, apply adds the fuel and advances
 * the marker, and applied treats any sequence at or past the change's as done, so replays do
 * nothing. ready and checkpoint require the cart's entity chunk to be loaded and write that chunk
 * to entity storage.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.electric.MinecartSupplyOwner;
import dev.braritec.rpg.industry.rail.FreightRuntime;
import dev.braritec.rpg.industry.rail.FreightState;
import dev.braritec.rpg.settlement.mixin.ColonyEntityLevelAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityManagerAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityStorageAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

public final class ColonyRailFuel {
	private static final String RECIPE = "rail_fuel/";
	private static final String MARKER = "forest.colony.rail_fuel:";

	public interface Access {
		/**
		 * Implemented on the cart to read its current fuel ticks.
		 */
		int forest$colonyFuel();
	}

	/**
	 * Describes one refuel: the fuel ticks before and after, the item used, and the marker
	 * sequence the cart carries afterwards.
	 */
	public record Transfer(int before, int after, ItemStack input, long sequence) {
		public static final Codec<Transfer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.intRange(0, 32000).fieldOf("before").forGetter(Transfer::before),
			Codec.intRange(0, 32000).fieldOf("after").forGetter(Transfer::after),
			ItemStack.CODEC.fieldOf("input").forGetter(Transfer::input),
			Codec.LONG.fieldOf("sequence").forGetter(Transfer::sequence)
		).apply(instance, Transfer::new));

		public Transfer {
			input = input.copy();
			// Accepts only a cart going from 0 to 3,600 ticks using a single ordinary coal or
			// charcoal, with a sequence from 1 to 1,000,000,000; anything else throws. Because the
			// codec also builds through this constructor, every Transfer has this shape.
			if (sequence < 1 || sequence > 1_000_000_000L || before != 0 || after != 3_600 || input.getCount() != 1 || !ColonyTown.ordinary(input) || !input.is(Items.COAL) && !input.is(Items.CHARCOAL))
				throw new IllegalArgumentException("Invalid finite locomotive fuel transfer");
		}

		public ItemStack input() {
			// Returns a copy so callers cannot change the stored stack.
			return input.copy();
		}
	}

	private ColonyRailFuel() {
	}

	public static boolean handles(String recipe) {
		return recipe.startsWith(RECIPE);
	}

	private static boolean authorized(ServerLevel level, ColonyTown town, FreightState.Order order, BlockPos target) {
		if (order == null
			|| town.charter.actor() == null
			|| !order.plan().owner().equals(town.charter.actor())
			|| !town.charter.activities().contains("logistics")
			|| !order.plan().source().dimension().equals(level.dimension())
			|| !ColonyRuntime.permitted(level, town, target, false))
			return false;
		var source = order.plan().source().pos();
		var destination = order.plan().destination().pos();
		// Unlike ColonyRail, either end of the route may be the town's authorized and permitted
		// station, and permission is checked at the cart's position rather than at a loader.
		return ColonyExecution.authorizedStation(town, source) && ColonyRuntime.permitted(level, town, source, false)
			|| ColonyExecution.authorizedStation(town, destination) && ColonyRuntime.permitted(level, town, destination, false);
	}

	private static FreightState.Order order(ServerLevel level, ColonyTown town, ColonyWork work) {
		try {
			var state = FreightRuntime.state(level.getServer());
			// A malformed UUID after the prefix throws IllegalArgumentException, which the catch
			// turns into null.
			var order = state == null ? null : state.at(UUID.fromString(work.recipe().substring(RECIPE.length())));
			return authorized(level, town, order, work.target()) ? order : null;
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}

	public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config, long now, FreightState.Order order) {
		var cart = FreightRuntime.refuelTarget(level, order);
		// The busy key uses the cart UUID, so a cart gets one refuel job even when several orders
		// name it. The recipe carries the order id so the order can be found again later.
		if (cart == null
			|| !authorized(level, town, order, cart.blockPosition())
			|| town.busy(RECIPE + cart.getUUID()))
			return;
		if (town.count(Items.COAL) + town.count(Items.CHARCOAL) == 0) {
			// Asks for at least two charcoal and overwrites rail_blocked with fuel_missing,
			// replacing any stock_missing set earlier in the same pass.
			town.targets.merge("minecraft:charcoal", 2, Math::max);
			town.strings.put("rail_blocked", "fuel_missing");
			return;
		}
		ColonyPlanner.enqueue(town, "supply_machine", ColonyRuntime.depot(town), cart.blockPosition(), RECIPE + order.plan().id(), RECIPE + cart.getUUID(), 1, now, config);
	}

	static ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
		var order = order(level, town, work);
		var cart = order == null ? null : FreightRuntime.refuelTarget(level, order);
		// A distSqr above 1 means the cart is no longer on or face-adjacent to the job's target
		// block, so nothing is reserved.
		if (cart == null || cart.blockPosition().distSqr(work.target()) > 1)
			return null;
		// Coal is used first, and charcoal only when no coal is counted.
		var item = town.count(Items.COAL) > 0 ? Items.COAL : Items.CHARCOAL;
		var paid = town.take(Map.of(item, 1));
		return paid == null ? null : new ArrayList<>(paid);
	}

	static boolean deliver(ServerLevel level, ColonyTown town, ColonyWork work) {
		var order = order(level, town, work);
		var cart = order == null ? null : FreightRuntime.refuelTarget(level, order);
		// A cart that has moved away, or an order that lost authorization, ends the job without
		// error.
		if (cart == null || cart.blockPosition().distSqr(work.target()) > 1) {
			town.work.put(work.id(), work.state("RETURN", 0));
			return true;
		}
		if (work.cargo().size() != 1 || !ColonyRuntime.permitted(level, town, cart.blockPosition(), false))
			return false;
		// The Transfer constructor throws if the cargo is not one ordinary coal or charcoal. The
		// expected sequence is one past the cart's current marker, so marker 4 gives 5.
		var expected = new Transfer(0, 3_600, work.cargo().getFirst(), sequence(cart) + 1);
		var after = ColonyCommit.copy(level, town);
		after.work.put(work.id(), work.cargo(List.of(), work.tool()).state("RETURN", 0));
		// A fresh random stamp identifies this change.
		var change = new ColonyCommit.EntityChange(cart.getUUID(), cart.blockPosition(), "rail_fuel", UUID.randomUUID().toString(), Optional.of(expected));
		return ColonyCommit.begin(level, town, after, List.of(), List.of(), List.of(change));
	}

	public static boolean ready(ServerLevel level, ColonyCommit.EntityChange change) {
		// Finds the entity's chunk by shifting its block coordinates right by 4, then asks the
		// entity manager whether that chunk's entities are loaded.
		return level.getEntity(change.entity()) != null
			&& ((ColonyEntityLevelAccess) level).forest$colonyEntityManager().areEntitiesLoaded(ChunkPos.pack(level.getEntity(change.entity()).blockPosition().getX() >> 4, level.getEntity(change.entity()).blockPosition().getZ() >> 4));
	}

	public static long sequence(MinecartFurnace cart) {
		// Stays 0 when no marker exists, so the first refuel expects sequence 1.
		long result = 0;
		var found = 0;
		for (var tag : cart.entityTags())
			if (tag.startsWith(MARKER)) {
				// More than one marker, a non-numeric suffix or a value outside 1 to 1,000,000,000
				// throws instead of returning a sequence.
				if (++found > 1)
					throw new IllegalStateException("Conflicting native fuel sequence");
				try {
					result = Long.parseLong(tag.substring(MARKER.length()));
				} catch (NumberFormatException invalid) {
					throw new IllegalStateException("Invalid native fuel sequence", invalid);
				}
				if (result < 1 || result > 1_000_000_000L)
					throw new IllegalStateException("Invalid native fuel sequence");
			}
		return result;
	}

	public static boolean applied(ServerLevel level, ColonyCommit.EntityChange change) {
		// Uses greater-or-equal, so a change that is already applied, or overtaken by a later
		// refuel, counts as done.
		return level.getEntity(change.entity()) instanceof MinecartFurnace cart && change.fuel().isPresent() && sequence(cart) >= change.fuel().get().sequence();
	}

	public static boolean valid(ServerLevel level, ColonyTown after, ColonyCommit.EntityChange change) {
		if (applied(level, change))
			return true;
		// The cart must be exactly one behind, so with marker 4 only transfer 5 passes and a
		// repeat of 4 or a jump to 6 fails. Its fuel must also equal before, which Transfer fixes
		// at 0, so only a cart with no fuel is refuelled.
		return level.getEntity(change.entity()) instanceof MinecartFurnace cart
			&& cart.isAlive()
			&& cart instanceof MinecartSupplyOwner owner
			&& Objects.equals(owner.forest$redstoneOwner(), after.charter.actor())
			&& !change.fuel().isEmpty()
			&& sequence(cart) == change.fuel().get().sequence() - 1
			&& ((Access) cart).forest$colonyFuel() == change.fuel().get().before();
	}

	public static void apply(ServerLevel level, ColonyCommit.EntityChange change) {
		var cart = (MinecartFurnace) level.getEntity(change.entity());
		if (applied(level, change))
			return;
		var transfer = change.fuel().orElseThrow();
		// Fuel is checked before and after addFuel; a mismatch or a refused item throws, and the
		// marker is not written.
		if (((Access) cart).forest$colonyFuel() != transfer.before() || !cart.addFuel(cart.position(), transfer.input()) || ((Access) cart).forest$colonyFuel() != transfer.after())
			throw new IllegalStateException("Native locomotive fuel changed during fenced transfer");
		for (var tag : List.copyOf(cart.entityTags()))
			if (tag.startsWith(MARKER))
				cart.removeTag(tag);
		// The marker is written only after the fuel is in, so applied turns true only once the
		// refuel has happened.
		cart.addTag(MARKER + transfer.sequence());
	}

	public static CompletableFuture<Void> checkpoint(ServerLevel level, ColonyCommit.EntityChange change) {
		var manager = ((ColonyEntityLevelAccess) level).forest$colonyEntityManager();
		var access = (ColonyEntityManagerAccess) manager;
		var target = level.getEntity(change.entity()).blockPosition();
		// Stores the cart's entity chunk through the manager with a consumer that does nothing; a
		// false result means the section cannot be stored now and becomes a failed future.
		if (!access.forest$colonyStoreEntityChunk(ChunkPos.pack(target.getX() >> 4, target.getZ() >> 4), entity -> {
		}))
			return CompletableFuture.failedFuture(new IllegalStateException("Native entity section is not ready for its fuel checkpoint"));
		// Then calls synchronize(true) on the region storage and returns that future, so the
		// caller can wait for the write. Entity storage of any other type fails the future
		// instead.
		return access.forest$colonyEntityStorage() instanceof ColonyEntityStorageAccess region
			? region.forest$colonyRegionStorage().synchronize(true)
			: CompletableFuture.failedFuture(new IllegalStateException("Native entity storage does not expose the required checkpoint"));
	}
}
