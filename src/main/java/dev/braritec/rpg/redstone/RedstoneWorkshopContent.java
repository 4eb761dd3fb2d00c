/*
 * Registers the workshop machine blocks and items, their shared block entity type and menu, and
 * the insulated conductor, and adds them to the vanilla redstone creative tab. It also installs
 * the rule that decides who may use a workshop machine at a position. The machine blocks must be
 * registered before the block entity type, because the type is built from the set of those blocks.
 */
package dev.braritec.rpg.redstone;

import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.CodeLockModuleState;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class RedstoneWorkshopContent {
	private RedstoneWorkshopContent() {
	}

	public static void initialize() {
		// Access needs all four checks to pass: no code lock recorded for this dimension and
		// position, no active beacon claim or an owner the claim authorizes, and territory rules
		// allowing both building and automation. A null claim means the claim check passes.
		WorkshopMachineAccess.install((level, pos, owner) -> {
			BeaconClaim claim = BeaconClaimService.activeClaim(level, pos);
			return CodeLockModuleState.get(level.getServer())
					.at(level.dimension().identifier().toString(), pos) == null
					&& (claim == null || claim.isAuthorized(owner))
					&& TerritoryCompatibility.allows(level, pos, owner, TerritoryCompatibility.Action.BUILD)
					&& TerritoryCompatibility.allows(level, pos, owner, TerritoryCompatibility.Action.AUTOMATION);
		});

		// Collects every machine block so that one block entity type serves all kinds.
		Set<Block> machines = new HashSet<>();
		for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
			Identifier machineId = Identifier.fromNamespaceAndPath("braritec_rpg", kind.id());
			ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, machineId);
			// Each kind gets its own block and block item, both under the id built from kind.id().
			Block machine = Registry.register(BuiltInRegistries.BLOCK, blockKey,
					new WorkshopMachineBlock(kind, BlockBehaviour.Properties.ofFullCopy(Blocks.DROPPER)
							.setId(blockKey).strength(3.5F)));
			machines.add(machine);
			Registry.register(BuiltInRegistries.ITEM, machineId,
					new BlockItem(machine, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, machineId)).useBlockDescriptionPrefix()));
		}
		// Must follow the loop: the set passed here is the full list of blocks this block entity
		// type accepts.
		Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, WorkshopMachineBlockEntity.TYPE_ID,
				new BlockEntityType<>(WorkshopMachineBlockEntity::new, machines));
		Registry.register(BuiltInRegistries.MENU, WorkshopMachineMenu.ID,
				new MenuType<>(WorkshopMachineMenu::new, FeatureFlags.VANILLA_SET));

		Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", "insulated_conductor");
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
		Block block = Registry.register(BuiltInRegistries.BLOCK, key,
				new InsulatedConductorBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.TERRACOTTA).setId(key).strength(1.5F)));
		Registry.register(BuiltInRegistries.ITEM, id,
				new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
		CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(
				Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("redstone_blocks")))
				.register(entries -> {
					entries.accept(block);
					// Looking machines up by id in enum order gives a fixed tab order, which
					// iterating the HashSet would not.
					for (WorkshopMachineKind kind : WorkshopMachineKind.values())
						entries.accept((ItemLike) BuiltInRegistries.BLOCK.getValue(
								Identifier.fromNamespaceAndPath("braritec_rpg", kind.id())));
				});
	}
}
