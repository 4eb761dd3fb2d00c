/*
 * Handles server-side brush use on ancient plants, their trace blocks and sniffer-diggable ground,
 * and shares a permission check and an inventory-or-drop helper with the sniffer code. Brushing a
 * mature plant stores pollen on the brush. Brushing a second mature plant in range with bone meal
 * in the offhand then uses up that pollen, resets both plants to stage 1 and gives a hybrid item.
 * Pollen lives only in the brush's custom data, so sample and clear must write the component back
 * after editing the copied tag. A null result means the brush use was not handled here.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class BotanyInteractions {
	/**
	 * Every condition must hold, covering player state, the account, economy and arena locks,
	 * chunk loading, and the level, fortification and territory rules for building at pos.
	 * Short-circuit order matters, because FortificationHooks.get() is reached only after ready()
	 * returns true.
	 */
	public static boolean allowed(ServerPlayer p, BlockPos pos) {
		return p.isAlive() && !p.isSpectator() && !AccountRuntime.blocked(p)
				&& !EconomyJournal.locked(p)
				&& p.mayBuild() && !ClassArena.activityLocked(p)
				&& p.level().hasChunkAt(pos) && p.level().mayInteract(p, pos)
				&& FortificationHooks.ready() && FortificationHooks.get().use(p, pos)
				&& TerritoryCompatibility.allows(p.level(), pos, p.getUUID(),
				TerritoryCompatibility.Action.BUILD);
	}

	/**
	 * When the inventory reports it could not take the stack, the stack is dropped at the player's
	 * position instead.
	 */
	public static void give(ServerPlayer player, ItemStack stack) {
		if (!player.getInventory().add(stack)) {
			player.drop(stack, false, Prediction.SERVER_ONLY);
		}
	}

	/**
	 * Returns null for items other than a brush and for blocks this method does not handle. It
	 * returns FAIL when permission is denied or pollen is lost, and SUCCESS otherwise, even when
	 * only a message was sent.
	 */
	public static InteractionResult brush(ServerPlayer player, ItemStack brush, BlockHitResult hit) {
		if (!brush.is(Items.BRUSH)) return null;
		ServerLevel level = player.level();
		BlockPos pos = hit.getBlockPos();
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof AncientPlantBlock plant) {
			if (!allowed(player, pos)) return InteractionResult.FAIL;
			// An immature plant only reports its species, its age and the environment text from
			// BotanyEnvironment.missing, and nothing changes.
			if (!plant.isMaxAge(state)) {
				player.sendSystemMessage(AncientBotany.text("growing", plant.species.name(),
						plant.getAge(state), AncientBotany.text(
								BotanyEnvironment.missing(level, pos, plant.species))), true);
				return InteractionResult.SUCCESS;
			} else if (player.isShiftKeyDown()) {
				if (!BotanyState.get(level.getServer())
						.entry(player.getUUID()).complete()) {
					player.sendSystemMessage(AncientBotany.text("form_locked"), true);
				} else {
					// FORM cycles 0, 1, 2 and back to 0. For example, form 2 becomes (2 + 1) % 3 =
					// 0.
					int form = (state.getValue(AncientPlantBlock.FORM) + 1) % 3;
					level.setBlock(pos, state.setValue(AncientPlantBlock.FORM, form), Block.UPDATE_ALL);
					player.sendSystemMessage(AncientBotany.text("form." + form), true);
				}
				return InteractionResult.SUCCESS;
			}

			// Pollen carried on the brush from a previously sampled plant
			CompoundTag data = brush.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
					.copyTag();
			CompoundTag pollen = data.getCompound("ForestAncientPollen").orElse(null);
			// Pollen counts only if it has not expired, comes from this dimension, belongs to this
			// player and was taken from a different block. A missing source defaults to pos and so
			// fails the last test.
			if (pollen != null && pollen.getLongOr("expires", -1L) >= level.getGameTime()
					&& pollen.getStringOr("dimension", "").equals(
							level.dimension().identifier().toString())
					&& pollen.getStringOr("owner", "").equals(player.getStringUUID())
					&& pollen.getLongOr("source", pos.asLong()) != pos.asLong()) {
				BlockPos source = BlockPos.of(pollen.getLongOr("source", pos.asLong()));
				// A distSqr of at most 16 keeps the source within 4 blocks. For example, an offset
				// of (3,0,2) gives 13 and passes, while (4,0,1) gives 17 and fails.
				if (source.distSqr(pos) <= 16 && level.hasChunkAt(source)
						&& allowed(player, source)) {
					BlockState first = level.getBlockState(source);
					// The source must still be a mature ancient plant of the species recorded in
					// the pollen, otherwise the pollen is wiped.
					if (!(first.getBlock() instanceof AncientPlantBlock original)
							|| !original.isMaxAge(first)
							|| original.species.index() != pollen.getIntOr("species", -1)) {
						clear(brush, data);
						player.sendSystemMessage(AncientBotany.text("pollen_lost"), true);
						return InteractionResult.FAIL;
					} else {
						var hybrid = AncientBotany.cross(
								original.species.index(), plant.species.index());
						// An incompatible pair keeps the pollen, so the player can still try it on
						// another plant.
						if (hybrid == null) {
							player.sendSystemMessage(AncientBotany.text("incompatible"), true);
							return InteractionResult.SUCCESS;
						} else if (!BotanyEnvironment.greenhouse(level, source)
								|| !BotanyEnvironment.greenhouse(level, pos)
								|| !BotanyEnvironment.missing(
								level, source, original.species).equals("ready")
								|| !BotanyEnvironment.missing(
								level, pos, plant.species).equals("ready")) {
							// Reached when either plant is outside a greenhouse or missing reports
							// anything other than the exact string ready for it. The pollen is
							// kept.
							player.sendSystemMessage(AncientBotany.text("cross_garden"), true);
							return InteractionResult.SUCCESS;
						} else {
							ItemStack offhand = player.getOffhandItem();
							// Without bone meal in the offhand, only a hint is sent and the pollen
							// stays on the brush.
							if (!offhand.is(Items.BONE_MEAL)) {
								player.sendSystemMessage(AncientBotany.text("cross_feed"), true);
							} else {
								// Uses one bone meal and resets both parents to STAGE 1, then
								// clears the pollen and gives the hybrid. The hybrid is recorded
								// as found, not as grown.
								offhand.consume(1, player);
								level.setBlock(source, first.setValue(
										AncientPlantBlock.STAGE, 1), Block.UPDATE_ALL);
								level.setBlock(pos, state.setValue(
										AncientPlantBlock.STAGE, 1), Block.UPDATE_ALL);
								clear(brush, data);
								give(player, new ItemStack(hybrid.item()));
								BotanyState.get(level.getServer())
										.record(player.getUUID(), hybrid.index(), false);
								ProfessionEvidence.event(
										player, Profession.BOTANY,
										"ancient_hybrid:" + hybrid.index(), 12, 1);
								player.sendSystemMessage(AncientBotany.text(
										"crossed", hybrid.name()));
							}
							return InteractionResult.SUCCESS;
						}
					}
				}
				// Reached when the source is out of range, unloaded or not permitted, and the
				// pollen is discarded.
				clear(brush, data);
				player.sendSystemMessage(AncientBotany.text("pollen_lost"), true);
				return InteractionResult.FAIL;
			}
			// With no valid pollen, this plant becomes the new source and overwrites any expired
			// or foreign pollen.
			sample(player, brush, pos, plant.species, data);
			return InteractionResult.SUCCESS;
		}
		// Brushing a trace records its species as found and logs a discovery, and the trace block
		// itself is left in place.
		if (state.getBlock() instanceof AncientTraceBlock) {
			if (!allowed(player, pos)) return InteractionResult.FAIL;
			var species = AncientBotany.ALL.get(state.getValue(AncientTraceBlock.SPECIES));
			BotanyState.get(level.getServer())
					.record(player.getUUID(), species.index(), false);
			ProfessionEvidence.discovery(player, Profession.BOTANY,
					"ancient_specimen", String.valueOf(species.index()));
			player.sendSystemMessage(AncientBotany.text(
					"trace", species.name(), species.habitat()));
			return InteractionResult.SUCCESS;
		}
		// Sneak-brushing sniffer-diggable ground reports the habitat of a species found there. If
		// none is found, it reports the habitat of the species indexed by the local climate value.
		if (player.isShiftKeyDown() && state.is(BlockTags.SNIFFER_DIGGABLE_BLOCK)) {
			if (!allowed(player, pos)) return InteractionResult.FAIL;
			var species = BotanyEnvironment.find(level, pos);
			player.sendSystemMessage(species == null
					? AncientBotany.text("no_trace", AncientBotany.ALL.get(
							BotanyEnvironment.climate(level, pos)).habitat())
					: AncientBotany.text("field_trace", species.habitat()));
			return InteractionResult.SUCCESS;
		}
		return null;
	}

	private static void sample(ServerPlayer p, ItemStack brush, BlockPos pos,
			AncientBotany.Species species, CompoundTag data) {
		CompoundTag pollen = new CompoundTag();
		pollen.putLong("source", pos.asLong());
		pollen.putString("dimension", p.level().dimension().identifier().toString());
		// The pollen expires 1800 game ticks after sampling. The source is stored as a packed long
		// and the species by index so the later checks can compare both.
		pollen.putLong("expires", p.level().getGameTime() + 1_800L);
		pollen.putString("owner", p.getStringUUID());
		pollen.putInt("species", species.index());
		data.put("ForestAncientPollen", pollen);
		brush.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		p.sendSystemMessage(AncientBotany.text("pollen", species.name()), true);
	}

	/**
	 * Rewrites the component from the edited copy, and any other custom data on the brush
	 * survives.
	 */
	private static void clear(ItemStack brush, CompoundTag data) {
		data.remove("ForestAncientPollen");
		brush.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
	}

	private BotanyInteractions() {
	}
}
