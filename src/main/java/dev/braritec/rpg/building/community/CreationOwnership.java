/*
 * Claims the block entities of a placed creation cell for a player. compatible() decides whether
 * the entity at a position is free to claim: not custom-named, idle, and either unowned or owned
 * by the same player. initialize() repeats that check, records the position with
 * ProfessionWorldLedger, and then fills in the owner on each supported machine type that has none.
 * It reads the block entity already in the level, so it runs after the block is placed.
 */
package dev.braritec.rpg.building.community;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.ferment.FermentEntity;
import dev.braritec.rpg.industry.linked.LinkedMachineEntity;
import dev.braritec.rpg.profession.ProfessionWorldLedger;
import dev.braritec.rpg.redstone.WorkshopMachineBlockEntity;
import dev.braritec.rpg.settlement.colony.ColonyDepotEntity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Runtime block-entity claim for a placed creation cell. */
public final class CreationOwnership {
	public static void initialize(ServerLevel level, BlockPos at, UUID owner, UUID operation) {
		BlockEntity be = level.getBlockEntity(at);
		// Repeating the check stops the ledger and owner writes if the entity changed since
		// placement was approved.
		if (!compatible(level, at, owner)) throw new IllegalStateException("Placement ownership or contents changed");
		ProfessionWorldLedger.get(level.getServer()).manufactured(level, at);
		if (be instanceof ElectricBlockEntity electric) {
			// Uses a name-based UUID built from the operation id and the packed position, so the
			// same operation and position always give the same placement id.
			UUID expected = UUID.nameUUIDFromBytes(("forest-placement/" + operation + "/" + at.asLong()).getBytes(StandardCharsets.UTF_8));
			if (!electric.initializePlacement(expected, owner)) throw new IllegalStateException("Electrical placement authority unavailable");
		}
		// Owners are filled in only when absent; an existing owner was already matched by
		// compatible().
		if (be instanceof LinkedMachineEntity linked && linked.owner == null) { linked.owner = owner; linked.setChanged(); }
		if (be instanceof FermentEntity ferment && ferment.owner == null) { ferment.owner = owner; ferment.setChanged(); }
		// The depot stores its owner as a string, with an empty string meaning unowned.
		if (be instanceof ColonyDepotEntity depot && depot.owner.isEmpty()) { depot.owner = owner.toString(); depot.setChanged(); }
		if (be instanceof WorkshopMachineBlockEntity machine && machine.owner() == null) machine.setOwner(owner);
	}

	/** Whether the block entity at the position is unnamed, idle and unowned or already owned by the given owner. */
	public static boolean compatible(ServerLevel level, BlockPos at, UUID owner) {
		BlockEntity be = level.getBlockEntity(at);
		// Any container with a custom name is refused, whatever its owner.
		if (be instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity named && named.getCustomName() != null) return false;
		// Refuses machines owned by someone else, in progress, holding water or a batch, or
		// flagged natural.
		if (be instanceof LinkedMachineEntity machine && ((machine.owner != null && !machine.owner.equals(owner)) || machine.progress > 0 || machine.water > 0 || !machine.batch.isEmpty() || machine.natural)) return false;
		if (be instanceof FermentEntity ferment && ((ferment.owner != null && !ferment.owner.equals(owner)) || ferment.progress > 0 || !ferment.recipe.isEmpty() || !ferment.receipt.isEmpty())) return false;
		if (be instanceof ColonyDepotEntity depot && (!depot.owner.isEmpty() && !depot.owner.equals(owner.toString()))) return false;
		if (be instanceof WorkshopMachineBlockEntity workshop && ((workshop.owner() != null && !workshop.owner().equals(owner)) || workshop.busy())) return false;
		// An electric entity with no node passes; otherwise the node must belong to the owner and
		// have no stored energy, reserve, mill progress or burn time.
		if (be instanceof ElectricBlockEntity electric) { ElectricNode node = electric.node(); if (node != null && (!node.owner.equals(owner) || node.number("stored") > 0 || node.number("reserve") > 0 || node.number("mill_progress") > 0 || node.number("burn_seconds") > 0)) return false; }
		return true;
	}
	private CreationOwnership() {}
}
