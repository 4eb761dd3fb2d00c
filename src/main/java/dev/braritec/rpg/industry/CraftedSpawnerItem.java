/*
 * Places the vanilla spawner block from a per-cage item, then rewrites the new block entity's
 * spawner settings. place lets normal block placement run first. Only when that placement consumed
 * the action on the server does configure build a spawner tag from parameters and the cage's
 * entity id, then load it into the block entity's spawner. configure can also be called on its
 * own, but only for a block entity already attached to a level.
 */
package dev.braritec.rpg.industry;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * A spawner cage placed as the vanilla spawner block; the catalogued mob, delays
 * and ranges are written onto the block entity at place time.
 */
public final class CraftedSpawnerItem extends BlockItem {
	/**
	 * Spawn timing and limits in the vanilla spawner's units; the delays are in ticks, so 2_400 is
	 * two minutes at 20 ticks per second.
	 */
	public record Parameters(
			int minDelay,
			int maxDelay,
			int attempts,
			int nearby,
			int playerRange,
			int range
	) {}

	public static Parameters parameters(IndustryCatalog.Cage cage) {
		// Rare cages make one spawn attempt every 2,400 to 4,800 ticks with at most 2 nearby;
		// common cages make two every 400 to 800 ticks with at most 4 nearby.
		return cage.rare()
				? new Parameters(2_400, 4_800, 1, 2, 16, 3)
				: new Parameters(400, 800, 2, 4, 16, 3);
	}

	public final IndustryCatalog.Cage cage;

	public CraftedSpawnerItem(IndustryCatalog.Cage cage) {
		super(
				Blocks.SPAWNER,
				IndustryCatalog.properties(cage.id()).stacksTo(16)
		);

		this.cage = cage;
	}

	@Override
	public void registerBlocks(Map<Block, Item> blocks, Item self) {
		// Leaves the vanilla spawner's block-to-item mapping untouched.
	}

	@Override
	public InteractionResult place(BlockPlaceContext context) {
		// Read before super.place, which is where the block actually gets set.
		final var pos = context.getClickedPos();
		final var result = super.place(context);

		// On the server, configure the placed spawner for this cage's mob.
		if (
				result.consumesAction()
						&& !context.getLevel().isClientSide()
						&& context.getLevel().getBlockEntity(pos) instanceof SpawnerBlockEntity be
		) {
			configure(be, cage);
		}

		return result;
	}

	public static void configure(SpawnerBlockEntity be, IndustryCatalog.Cage cage) {
		final Level level = be.getLevel();

		if (level == null) {
			throw new IllegalStateException("Unattached spawner");
		}

		final var params = parameters(cage);

		final var tag = new CompoundTag();
		// The starting Delay equals minDelay, so the first spawn waits one minimum delay; the
		// short casts hold because every value here is at most 4,800.
		tag.putShort("Delay", (short) params.minDelay());
		tag.putShort("MinSpawnDelay", (short) params.minDelay());
		tag.putShort("MaxSpawnDelay", (short) params.maxDelay());
		tag.putShort("SpawnCount", (short) params.attempts());
		tag.putShort("MaxNearbyEntities", (short) params.nearby());
		tag.putShort("RequiredPlayerRange", (short) params.playerRange());
		tag.putShort("SpawnRange", (short) params.range());
		tag.putBoolean("ForestCraftedSpawner", true);

		final var entity = new CompoundTag();
		entity.putString("id", cage.entity());

		final var limits = new CompoundTag();
		limits.putInt("min_inclusive", 0);
		// A range of 0 to 15 covers every light level, so light never blocks spawning.
		limits.putInt("max_inclusive", 15);

		final var rules = new CompoundTag();
		rules.put("block_light_limit", limits);
		// The copy keeps the two rules from sharing one tag instance.
		rules.put("sky_light_limit", limits.copy());

		final var spawn = new CompoundTag();
		spawn.put("entity", entity);
		spawn.put("custom_spawn_rules", rules);
		tag.put("SpawnData", spawn);

		be.getSpawner().load(
				level,
				be.getBlockPos(),
				TagValueInput.create(
						ProblemReporter.DISCARDING,
						level.registryAccess(),
						tag
				)
		);
		// setChanged marks the block entity for saving; the block update that follows sends the
		// new state to clients.
		be.setChanged();

		level.sendBlockUpdated(be.getBlockPos(), be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
	}
}
